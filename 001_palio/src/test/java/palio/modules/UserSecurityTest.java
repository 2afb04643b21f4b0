/*
 * Tests the userSecurity module configured to read password rules from an XML object stored in
 * p_objects. The server is started with two module configurations, the second with objectListener
 * false. The last test compares run and run2 to show that one picks up changed rules on a designer
 * notice while the other waits for reloadConfig. Role ids 1000 and 1001 are inserted to match the
 * role names used in the rules.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.ServerTestSupport;

/**
 * The userSecurity module called from page code: password rules per role read from the XML of a
 * configuration object (read anew on the designer's notice, or on reload where the object listener
 * is off), generated passwords, password age.
 */
public class UserSecurityTest extends ServerTestSupport {

	/**
	 * The default rule needs at least 6 characters, one digit and a password under 30 days old.
	 * admin needs 10 to 12 characters with an upper-case and a special character. clerk allows at
	 * most 8, so no password can satisfy both admin and clerk.
	 */
	private static final String RULES = "<passwordRules><rule minLength='6' minDigits='1' maxAge='30'/>"
			+ "<rule role='admin' minLength='10' maxLength='12' minUpperCase='1' minSpecial='1'/><rule role='clerk' maxLength='8'/></passwordRules>";

	private static final String US = "<% def us = palio.Groovy.module('userSecurity') %>";

	@BeforeClass
	public static void startServer() throws Exception {
		String module = "<module name='userSecurity' class='palio.modules.UserSecurity'><param name='source'>xmlObject</param></module>";
		startServer(module, module.replace("</module>", "<param name='objectListener'>false</param></module>"));
		sql("insert into p_roles (id, name) values (1000, 'admin'), (1001, 'clerk')");
		// The rules are stored under the code that getConfigurationObjectCode reports in the last
		// test.
		sql("insert into p_objects (id, code, tag) values (1000, 'evvotix.configuration.usersecurity', ?)", RULES);
	}

	@Test
	public void passwordsAreTestedAgainstTheRulesOfTheRoles() throws Exception {
		// Expected values in order: abc123 passes the default rule; abc12 is too short; abcdef has
		// no digit; abc123 is too short for admin; Abcdefgh1! passes admin; the same password
		// fails admin and clerk together, being longer than 8.
		assertEquals("true|false|false|false|true|false", run(US + "${us.testRolePassword('abc123', null)}|${us.testRolePassword('abc12', null)}"
				+ "|${us.testRolePassword('abcdef', null)}|${us.testRolePassword('abc123', 1000L)}|${us.testRolePassword('Abcdefgh1!', 1000L)}"
				+ "|${us.testRolesPassword('Abcdefgh1!', [1000L, 1001L] as Set)}"));
	}

	@Test
	public void generatedPasswordsKeepTheRules() throws Exception {
		// Generated passwords, one for an admin user and one for no role, are checked against the
		// same rules they were made for.
		String out = run(US + "<% def id = u.addUser('gen', 'pw'); u.addRole(id, 'admin', null); def p = us.generatePasswordForUser(id);"
				+ " def q = us.generatePasswordForRole(null) %>${us.testUserPassword(p, id)}|${us.testRolePassword(q, null)}|${p}");
		assertTrue(out, out.startsWith("true|true|"));
		// admin's minimum of 10 and clerk's maximum of 8 cannot both be met, so generation throws.
		assertEquals("refused", run(US + "<% try { us.generatePasswordForRoles([1000L, 1001L] as Set); out.print('made') }"
				+ " catch (palio.modules.usersecurity.UserSecurityException e) { out.print('refused') } %>"));
	}

	@Test
	public void passwordAgeCountsFromTheLastChange() throws Exception {
		// A user inserted straight into p_users, bypassing addUser.
		sql("insert into p_users (id, login) values (1002, 'unknownAge')");
		// Expected values in order: a fresh password is within age; 31 days ahead is past the
		// 30-day limit; unknownAge gives false; an unknown login throws.
		assertEquals("true|false|false|refused", run(US + "<% def id = u.addUser('old', 'pw') %>${us.testUserPasswordAge(id)}"
				+ "|${us.testUserPasswordAge('old', palio.modules.Time.addDays(new Date(), 31L))}|${us.testUserPasswordAge('unknownAge')}"
				+ "<% try { us.testUserPasswordAge('nobody') } catch (palio.modules.usersecurity.UserSecurityException e) { out.print('|refused') } %>"));
	}

	@Test
	public void rulesChangeWithTheObjectOnItsNoticeWhereListenedElseOnReload() throws Exception {
		String check = "${us.testRolesPassword('abc123', [] as Set)}";
		// Sends a designer transaction notice for object 1000 and confirms its delivery.
		String notice = "<% palio.services.designer.DesignerServices.getPalioDesignerServer(instance).createExternalTransactionNotice(null, "
				+ "[palio.services.designer.PalioMetaData.objects().getObjectId(1000L)], null).confirmNoticeDelivered() %>";
		// abc123 with an empty role set is checked by the default rule and passes on both servers.
		assertEquals("true|true", run(US + check) + "|" + run2(US + check));
		// Raising the minimum to 7 makes abc123 fail once the rules are read again.
		sql("update p_objects set tag = ? where id = 1000", RULES.replace("minLength='6'", "minLength='7'"));
		try {
			// On the first server the result turns false right after the notice. On the second it
			// stays true until reloadConfig, then turns false.
			assertEquals("true|false|true|false|evvotix.configuration.usersecurity", run(US + check + notice + "|" + check) + "|"
					+ run2(US + check + "<% us.reloadConfig() %>|" + check + "|${us.getConfigurationObjectCode()}"));
		} finally {
			// Restores the rules and sends the notice again, so the first server reads the
			// original rules before later tests.
			sql("update p_objects set tag = ? where id = 1000", RULES);
			run(US + notice);
		}
	}
}
