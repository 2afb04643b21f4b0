package palio.modules.usersecurity;

import palio.PalioException;

/**
 * A call of the userSecurity module that cannot be served (no user, rules that cannot be met).
 */
public class UserSecurityException extends PalioException {

	public UserSecurityException(String message) {
		super(message);
	}
}
