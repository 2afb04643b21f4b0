package palio.modules.hetman.exceptions;

import palio.PalioException;

/**
 * Error of a process definition or of its use: no such process, state, transition or subprocess.
 */
public class ProcessException extends PalioException {

	private static final long serialVersionUID = 1L;

	public ProcessException(String message) {
		super(message);
	}

	public ProcessException(String message, Throwable cause) {
		super(message, cause);
	}
}
