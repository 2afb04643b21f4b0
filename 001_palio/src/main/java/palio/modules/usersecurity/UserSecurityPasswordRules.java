package palio.modules.usersecurity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import palio.pelements.PUser;

/**
 * The password rules of an instance: one rule per role that has its own, and the default rule for
 * a user none of whose roles has one. A password must keep the rule of each of the user's roles.
 */
public class UserSecurityPasswordRules {

	/** Characters of generated passwords: digits, lower case, upper case, special. */
	private static final String[] CLASSES = {"23456789", "abcdefghijkmnpqrstuvwxyz", "ABCDEFGHJKLMNPQRSTUVWXYZ", "!@#$%&*-_+=?"};

	private static final int GENERATED_LENGTH = 8;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final UserSecurityPasswordRule defaultRule;

	private final Map<Long, UserSecurityPasswordRule> roleRules;

	public UserSecurityPasswordRules(UserSecurityPasswordRule defaultRule, Map<Long, UserSecurityPasswordRule> roleRules) {
		this.defaultRule = defaultRule;
		this.roleRules = roleRules;
	}

	private List<UserSecurityPasswordRule> rulesFor(Set<Long> roleIds) {
		List<UserSecurityPasswordRule> rules = new ArrayList<UserSecurityPasswordRule>();
		if (roleIds != null) {
			for (Long roleId : roleIds) {
				UserSecurityPasswordRule rule = roleRules.get(roleId);
				if (rule != null) {
					rules.add(rule);
				}
			}
		}
		if (rules.isEmpty()) {
			rules.add(defaultRule);
		}
		return rules;
	}

	public boolean testPasswordRules(String password, Set<Long> roleIds) {
		for (UserSecurityPasswordRule rule : rulesFor(roleIds)) {
			if (!rule.test(password)) {
				return false;
			}
		}
		return true;
	}

	/** Whether the user's password is young enough on the date (null: now). */
	public boolean testUserPasswordAge(PUser user, Date date) {
		for (UserSecurityPasswordRule rule : rulesFor(user.getAllRoles())) {
			if (!rule.testAge(user.getPasswordChanged(), date != null ? date : new Date())) {
				return false;
			}
		}
		return true;
	}

	/** A random password that keeps the rules of all the roles. */
	public String generatePasswordForRoles(Set<Long> roleIds) throws UserSecurityException {
		int[] mins = new int[4];
		int minLength = 0, maxLength = Integer.MAX_VALUE;
		for (UserSecurityPasswordRule rule : rulesFor(roleIds)) {
			mins[0] = Math.max(mins[0], rule.minDigits);
			mins[1] = Math.max(mins[1], rule.minLowerCase);
			mins[2] = Math.max(mins[2], rule.minUpperCase);
			mins[3] = Math.max(mins[3], rule.minSpecial);
			minLength = Math.max(minLength, rule.minLength);
			if (rule.maxLength > 0) {
				maxLength = Math.min(maxLength, rule.maxLength);
			}
		}
		int needed = Math.max(minLength, mins[0] + mins[1] + mins[2] + mins[3]);
		if (needed > maxLength) {
			throw new UserSecurityException("Password rules of roles " + roleIds + " cannot be met");
		}
		int length = Math.min(Math.max(needed, GENERATED_LENGTH), maxLength);
		List<Character> chars = new ArrayList<Character>();
		for (int i = 0; i < CLASSES.length; i++) {
			for (int n = 0; n < mins[i]; n++) {
				chars.add(randomChar(CLASSES[i]));
			}
		}
		String all = CLASSES[0] + CLASSES[1] + CLASSES[2] + CLASSES[3];
		while (chars.size() < length) {
			chars.add(randomChar(all));
		}
		Collections.shuffle(chars, RANDOM);
		StringBuilder password = new StringBuilder();
		for (Character c : chars) {
			password.append(c);
		}
		return password.toString();
	}

	private static char randomChar(String chars) {
		return chars.charAt(RANDOM.nextInt(chars.length()));
	}
}
