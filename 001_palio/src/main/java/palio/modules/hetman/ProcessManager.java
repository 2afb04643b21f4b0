package palio.modules.hetman;

import java.util.Map;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLTransaction;
import palio.resources.PResources;

/**
 * Keeps the current states of a process's instances (h_process_instances, one row per instance and
 * line: the main line is stored under the subprocess name "-") and runs transitions. A process
 * names its manager class in its manager attribute; the class needs a constructor (Process,
 * Instance).
 */
public class ProcessManager {

	private static final String MAIN_LINE = "-";

	/** The process whose manager was handed out last on this thread (see createProcessExecutionContext). */
	private static final ThreadLocal<Process> SELECTED = new ThreadLocal<Process>();

	private final Process process;
	private final Instance instance;

	public ProcessManager(Process process, Instance instance) {
		this.process = process;
		this.instance = instance;
	}

	static void selected(Process process) {
		SELECTED.set(process);
	}

	/**
	 * Makes an execution context for the instance, in its current state, the thread's context. Being
	 * static, it works for the process whose manager the caller reached it through
	 * ({@code process.getProcessManager().createProcessExecutionContext(...)}).
	 */
	public static void createProcessExecutionContext(Object instanceId, Map<String, Object> contextParams) throws PalioException {
		Process process = SELECTED.get();
		ProcessDispatcher.createProcessExecutionContext(process, instanceId, contextParams);
		ProcessDispatcher.getProcessExecutionContext().setCurrentState(process.getProcessManager().getInstanceState(instanceId));
	}

	/** Ends the thread's execution context: a request's context ends with it. */
	public static void endProcessExecutionContext() {
		SELECTED.remove();
		ProcessDispatcher.setProcessExecutionContext(null);
	}

	/** The instance's state in the main line. */
	public State getInstanceState(Object instanceId) throws PalioException {
		return getInstanceState(instanceId, null);
	}

	/** The instance's state in the subprocess (null: the main line); its initial state when none is stored. */
	public State getInstanceState(Object instanceId, Subprocess subprocess) throws PalioException {
		Object[] row = connector().readLine("select STATE_ID from H_PROCESS_INSTANCES where PROCESS_NAME = ? and INSTANCE_ID = ? and SUBPROCESS_NAME = ?",
				new Object[] {process.getName(), instanceId.toString(), subprocess != null ? subprocess.getName() : MAIN_LINE});
		return process.getState(row != null ? (String) row[0] : subprocess != null ? subprocess.getInitial() : process.getInitial());
	}

	public Boolean isSubprocessFinished(Long instanceId, Subprocess subprocess) throws PalioException {
		return getInstanceState(instanceId, subprocess).isLast();
	}

	public Boolean isSubprocessFinishedSuccessfully(Long instanceId, Subprocess subprocess) throws PalioException {
		State state = getInstanceState(instanceId, subprocess);
		return state.isLast() && state.isSuccess();
	}

	/**
	 * Takes the transition from the instance's current state (in the destination's line) to the
	 * destination, in an execution context of its own with the given parameters.
	 */
	public Result executeTransition(Object instanceId, State destination, Map<String, Object> contextParams, Boolean createOwnTransaction) throws PalioException {
		State source = getInstanceState(instanceId, process.getSubprocess(destination.getSubprocess()));
		ProcessExecutionContext old = ProcessDispatcher.getProcessExecutionContext();
		try {
			ProcessDispatcher.createProcessExecutionContext(process, instanceId, contextParams);
			ProcessDispatcher.getProcessExecutionContext().setCurrentState(source);
			return executeTransition(instanceId, source.getTransition(destination.getId()), createOwnTransaction);
		} finally {
			ProcessDispatcher.setProcessExecutionContext(old);
		}
	}

	/**
	 * Takes the transition from the context's current state, then each automatic transition set on
	 * the way: for each the privilege, the condition and the code must pass, then the new state is
	 * stored. The context ends at the last transition taken. In a transaction of its own (when asked
	 * and none is open) it commits each transition that succeeds.
	 */
	public Result executeTransition(Object instanceId, Transition transition, Boolean createOwnTransaction) throws PalioException {
		boolean own = Boolean.TRUE.equals(createOwnTransaction) && SQLTransaction.get() == null;
		try {
			if (own) {
				SQLTransaction.start().add(connector());
				SQLTransaction.get().add(instance.getDataConnector());
			}
			ProcessExecutionContext context = ProcessDispatcher.getProcessExecutionContext();
			Result rslt = null;
			for (Transition t = transition; t != null; t = context.getAutoTransition()) {
				if (!process.getSecurity().hasPriv(t.getPrivs())) {
					return new Result(false, null, PResources.get("Module.Hetman.Error.TransitionNotAllowed") + ": " + t.getDestination().getId());
				}
				context.setCurrentTransition(t);
				context.setAutoTransition(null);
				if (!(rslt = t.getCondition().execute(instanceId)).isSuccessful() || !(rslt = t.getCode().execute(instanceId)).isSuccessful()) {
					return rslt;
				}
				setInstanceState(instanceId, t.getSource().getSubprocess(), t.getDestination());
				context.setCurrentState(t.getDestination());
				if (own) {
					SQLTransaction.get().commit();
				}
			}
			return rslt;
		} finally {
			if (own) {
				SQLTransaction.stop();
			}
		}
	}

	private void setInstanceState(Object instanceId, String subprocess, State state) throws PalioException {
		Object[] key = {process.getName(), instanceId.toString(), subprocess != null ? subprocess : MAIN_LINE};
		connector().write("delete from H_PROCESS_INSTANCES where PROCESS_NAME = ? and INSTANCE_ID = ? and SUBPROCESS_NAME = ?", key);
		connector().write("insert into H_PROCESS_INSTANCES (PROCESS_NAME, INSTANCE_ID, SUBPROCESS_NAME, STATE_ID) values (?, ?, ?, ?)",
				new Object[] {key[0], key[1], key[2], state.getId()});
	}

	private SQLConnectable connector() {
		return instance.getPalioConnector();
	}
}
