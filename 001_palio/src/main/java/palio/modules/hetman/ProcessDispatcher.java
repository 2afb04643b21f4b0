package palio.modules.hetman;

import java.util.Map;

import palio.Instance;
import palio.PalioException;
import palio.modules.Page;
import palio.modules.Palio;
import palio.modules.hetman.exceptions.BussinessException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.ProcessException;
import palio.resources.PResources;

/**
 * Handles one request for a process instance: loads its state, runs at most one transition, then
 * renders the break view, a redirect, or the state view.
 */
public class ProcessDispatcher {

	/**
	 * Nazwa parametru okreslajacego przejscie, ktore ma zostac wykonane.
	 */
	public static final String TRANSITION_PARAMETER = "HTransition";

	/**
	 * Nazwa parametru okreslajacego podproces.
	 */
	public static final String SUBPROCESS_PARAMETER = "HSubprocess";

	/**
	 * The process.
	 */
	private final Process process;

	/**
	 * Creates new process dispatcher.
	 * @param process Process.
	 */
	public ProcessDispatcher(Process process) {
		this.process = process;
	}
	
	/**
	 * One context per thread, so nested or concurrent process executions do not see each other's
	 * context.
	 */
	private static ThreadLocal<ProcessExecutionContext> processExecutionContexts = new ThreadLocal<ProcessExecutionContext>();
	
	public static ProcessExecutionContext getProcessExecutionContext() throws HetmanException {
		return processExecutionContexts.get();
	}
	
	static void setProcessExecutionContext(ProcessExecutionContext processExecutionContext){
		processExecutionContexts.set(processExecutionContext);
	}
	
	static void createProcessExecutionContext(Process process, Object instanceId, Map<String, Object> contextParams) {
		ProcessExecutionContext processExecutionContext = new ProcessExecutionContext(process, instanceId, contextParams);
		setProcessExecutionContext(processExecutionContext);
	}

	/**
	 * Executes process.
	 * @param instanceId Instance ID.
	 * @param contextParams Context parameters.
	 */
	void executeProcess(Object instanceId, Map<String, Object> contextParams) throws HetmanException {
		// Saved so the finally block can restore it; this lets a process executed inside another
		// process return the outer context.
		ProcessExecutionContext oldContext = getProcessExecutionContext();
		try {
			if (instanceId == null)
				throw new HetmanException(PResources.get("Module.Hetman.Error.NoProcessInstanceId"));

			ProcessExecutionContext context = new ProcessExecutionContext(process, instanceId, contextParams);
			setProcessExecutionContext(context);

			// get state...
			State state;
			// With subprocesses enabled, the state lookup also takes the subprocess named by the
			// HSubprocess request parameter.
			if (!process.subprcessesEnabled()) {
				// no substates
				state = process.getProcessManager().getInstanceState(instanceId);
			} else {
				// substates enabled, get substate if any...
				state = process.getProcessManager().getInstanceState(instanceId, detectSubprocess());
			}
			if (state == null)
				throw new HetmanException(PResources.get("Module.Hetman.Error.NoInstanceCurrentState"));
			context.setCurrentState(state);

			// dispach transition/view...
			Transition transition = detectTransition(state);

			// execute view/transition
			Result rslt = null;
			// executeTransition runs only when a transition was detected; rslt stays null
			// otherwise, which the state view call below allows for.
			if ((transition != null) && (rslt = process.getProcessManager().executeTransition(instanceId, transition, Boolean.TRUE)).isSuccessful()) {
				// transition processed...
				Transition lastTransition = context.getCurrentTransition();
				if (lastTransition != null) {
					// if break after transition...
					if (lastTransition.isBreakAfterTransition()) {
						process.getBreakView().execute(instanceId, rslt.getMessage());
						return;
					}

					// if redirect after transition...
					if (lastTransition.getRedirectAfterTransitionURL() != null) {
						// The redirect URL is trimmed and run through Palio.executeToBuffer before
						// redirecting, so it may contain Palio code.
						String url = Palio.executeToBuffer(lastTransition.getRedirectAfterTransitionURL().trim());
						Page.redirectObject(url);
						return;
					}
				}
			}

			// no transition executed, failed transition or no break/redirect after transition
			process.getStateView().execute(instanceId, rslt != null ? rslt.getMessage() : null, rslt != null ? rslt.getErrorMessage() : null);

		} catch (PalioException ex) {
			// A business exception wrapped in PalioException is shown in the state view as an
			// error message instead of the error view.
			if (ex.getCause() instanceof BussinessException) {
				try {
					process.getStateView().execute(instanceId, null, ex.getCause().getMessage());
				} catch (HetmanException ex1) {
					// HetmanException from the view is rethrown; any other failure while rendering
					// goes to the error view.
					throw ex1;
				} catch (Exception e) {
					executeErrorView(instanceId, e);
				}

			} else {
				executeErrorView(instanceId, ex.getCause() != null ? ex.getCause() : ex);
			}

		} catch (Exception ex) {
			executeErrorView(instanceId, ex);

		} finally {
			processExecutionContexts.set(oldContext);
		}
	}

	private void executeErrorView(Object instanceId, Throwable ex) throws HetmanException {
		try {
			process.getErrorView().execute(instanceId, ex);

		} catch (HetmanException ex1) {
			throw ex1;

		} catch (Exception e) {
			HetmanException error = new HetmanException(String.valueOf(ex.getMessage()), ex);
			error.addSuppressed(e);
			throw error;
		}
	}

	/**
	 * Detects transition to execute.
	 * @param s State.
	 * @return Detected transition or null.
	 */
	private Transition detectTransition(State s) throws ProcessException {
		Object dest;
		// Order of detection: explicit HTransition value, then an HTransition_<name> parameter for
		// a known transition, then any HTransition_ prefixed key.
		if ((dest = Palio.getParam(TRANSITION_PARAMETER)) != null) {
			return s.getTransition(dest.toString());

		} else {
			// detect short transitions...
			for (String t : s.getTransitions().keySet()) {
				if ((dest = Palio.getParam(TRANSITION_PARAMETER + "_" + t)) != null) {
					return s.getTransition(t);
				}
			}

			// detect short transitions bis...
			if ((dest = detectTransitionParameter()) != null) {
				return s.getTransition(dest.toString());
			}
		}
		return null;
	}

	/**
	 * Detecs transition parameter.
	 * @return Detected transition or null.
	 */
	private String detectTransitionParameter() {
		// Returns the first matching key in the parameter map's iteration order; for example, key
		// "HTransition_save" yields "save".
		for (String key : (Instance.getCurrent().getParams().keySet())) {
			if (key.startsWith(TRANSITION_PARAMETER + "_")) {
				return key.replace(TRANSITION_PARAMETER + "_", "");
			}
		}

		return null;
	}

	private Subprocess detectSubprocess() throws ProcessException {
		// A missing parameter passes null to getSubprocess.
		String subprocessName = (String) Palio.getParam(SUBPROCESS_PARAMETER);
		return process.getSubprocess(subprocessName);
	}

}
