package palio.modules.hetman;

/**
 * Outcome of a condition or a transition: success, and optional message and error message for the
 * state view.
 */
public class Result {

	private final boolean successful;
	private final String message;
	private final String errorMessage;

	public Result(Boolean successful) {
		this(successful, null, null);
	}

	public Result(Boolean successful, String message) {
		this(successful, message, null);
	}

	public Result(Boolean successful, String message, String errorMessage) {
		this.successful = Boolean.TRUE.equals(successful);
		this.message = message;
		this.errorMessage = errorMessage;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public String getMessage() {
		return message;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
