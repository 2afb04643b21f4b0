package palio.modules.hetman;

import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;

/**
 * A view of a process (state, break, error) or a state's own view: code with instanceId, message,
 * errorMessage and exception bound. Without code a view shows nothing, and the error view hands
 * the error on as a {@link HetmanException}.
 */
public class View {

	private final String code;

	View(String code) {
		this.code = code;
	}

	public void execute(Object instanceId) throws PalioException {
		execute(instanceId, null, null);
	}

	public void execute(Object instanceId, String message) throws PalioException {
		execute(instanceId, message, null);
	}

	public void execute(Object instanceId, String message, String errorMessage) throws PalioException {
		if (code != null) {
			ConfigUtils.execute(code, instanceId, "message", message, "errorMessage", errorMessage, "exception", null);
		}
	}

	public void execute(Object instanceId, Throwable exception) throws PalioException {
		if (code == null) {
			throw new HetmanException(String.valueOf(exception.getMessage()), exception);
		}
		ConfigUtils.execute(code, instanceId, "message", null, "errorMessage", exception.getMessage(), "exception", exception);
	}
}
