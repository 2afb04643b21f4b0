package palio.modules.hetman;

import java.util.Map;

/**
 * What one execution of a process knows: the process, the instance id, the context parameters, the
 * current state and transition, and the transition to take automatically after the current one.
 */
public class ProcessExecutionContext {

	private final Process process;
	private final Object instanceId;
	private final Map<String, Object> params;
	private State currentState;
	private Transition currentTransition;
	private Transition autoTransition;

	public ProcessExecutionContext(Process process, Object instanceId, Map<String, Object> params) {
		this.process = process;
		this.instanceId = instanceId;
		this.params = params;
	}

	public Process getProcess() {
		return process;
	}

	public Object getInstanceId() {
		return instanceId;
	}

	/** The context parameter, null when there is none. */
	public Object getParam(String name) {
		return params != null ? params.get(name) : null;
	}

	public State getCurrentState() {
		return currentState;
	}

	public void setCurrentState(State currentState) {
		this.currentState = currentState;
	}

	public Transition getCurrentTransition() {
		return currentTransition;
	}

	public void setCurrentTransition(Transition currentTransition) {
		this.currentTransition = currentTransition;
	}

	Transition getAutoTransition() {
		return autoTransition;
	}

	public void setAutoTransition(Transition autoTransition) {
		this.autoTransition = autoTransition;
	}
}
