package palio.modules.hetman.exceptions;

import palio.PalioException;

/**
 * Thrown by the code of a process (condition, transition, view) to refuse on business grounds: the
 * process shows its message in the state view as an error instead of running the error view.
 */
public class BussinessException extends PalioException {

	private static final long serialVersionUID = 1L;

	public BussinessException(String message) {
		super(message);
	}
}
