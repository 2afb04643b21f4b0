package palio.modules.hetman.exceptions;

import palio.PalioException;

/**
 * Error of the process module: no execution context, no instance id or state, a bad definition.
 */
public class HetmanException extends PalioException {

	private static final long serialVersionUID = 1L;

	public HetmanException(String message) {
		super(message);
	}

	public HetmanException(String message, Throwable cause) {
		super(message, cause);
	}
}
