package palio.modules.usersecurity;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * What a password must hold: its length, at least so many characters of each class (digits,
 * lower case, upper case, special = neither letter nor digit) and its greatest age in days. A new
 * rule asks for 8 characters and nothing else; 0 means no limit for maxLength and maxAge.
 */
public class UserSecurityPasswordRule {

	private static final long DAY = 24L * 60 * 60 * 1000;

	final Logger logger;

	int minLength = 8;
	int maxLength;
	int minDigits;
	int minLowerCase;
	int minUpperCase;
	int minSpecial;
	int maxAge;

	public UserSecurityPasswordRule(Logger logger) {
		this.logger = logger;
	}

	/** Whether the password keeps the rule; the reason of a refusal is logged. */
	boolean test(String password) {
		String fault = null;
		if (password == null) {
			fault = "no password";
		} else {
			int digits = 0, lower = 0, upper = 0, special = 0;
			for (char c : password.toCharArray()) {
				if (Character.isDigit(c)) {
					digits++;
				} else if (Character.isLowerCase(c)) {
					lower++;
				} else if (Character.isUpperCase(c)) {
					upper++;
				} else if (!Character.isLetter(c)) {
					special++;
				}
			}
			if (password.length() < minLength) {
				fault = "shorter than " + minLength;
			} else if (maxLength > 0 && password.length() > maxLength) {
				fault = "longer than " + maxLength;
			} else if (digits < minDigits || lower < minLowerCase || upper < minUpperCase || special < minSpecial) {
				fault = "too few digits, lower case, upper case or special characters";
			}
		}
		if (fault != null) {
			logger.debug("Password refused: " + fault);
		}
		return fault == null;
	}

	/** Whether a password changed then is not older than maxAge days on the date; no date fails. */
	boolean testAge(Date changed, Date date) {
		if (maxAge <= 0) {
			return true;
		}
		boolean young = changed != null && date.getTime() - changed.getTime() <= maxAge * DAY;
		if (!young) {
			logger.debug("Password older than " + maxAge + " days, changed " + changed);
		}
		return young;
	}
}
