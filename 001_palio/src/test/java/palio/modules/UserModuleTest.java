/*
 * Tests the user module from Groovy page code on a running server, where u is the module in every
 * snippet. The client keeps its cookies between run calls, so a session opened in one call stays
 * current in the next until killSession or clearCookies. Each test uses logins, roles, privileges
 * and regions that no other test in the class uses. Several results are printed in one page,
 * joined with '|', and compared as one string.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import palio.ServerTestSupport;

/**
 * The user module called from page code on a running server: sessions, users, roles, privileges,
 * regions, access checks and the deprecated login forms.
 */
public class UserModuleTest extends ServerTestSupport {

    /** "open" when the user's login opens a session, "refused" when it throws. */
    private static String login(String user) throws Exception {
        // Only a PalioException counts as a refusal; any other exception fails the test.
        return run("<% try { u.createSession('" + user + "'); out.print('open') } catch (palio.PalioException e) { out.print('refused') } %>");
    }

    @Test
    public void sessionCookieBringsTheSessionBackUntilKilled() throws Exception {
        // One page adds sam, opens his session and prints its id and key, which are then split
        // apart.
        String[] session = run("<% u.addUser('sam', 'pw') %>${u.createSession('sam')}|${u.sessionKey()}").split("\\|");
        // The next page sees the same session through the cookie: the same id and user name.
        assertEquals(session[0] + "|sam", run("<% u.setSessionParam('cart', 'three') %>${u.sessionID()}|${u.userName()}"));
        // Checks the given id and key pair. The L suffix makes the id a Groovy long.
        String active = "${u.isSessionActive(" + session[0] + "L, '" + session[1] + "')}";
        assertEquals("three|true", run("${u.getSessionParam('cart')}|" + active));
        run("<% u.killSession() %>");
        // After killSession the cookie leads to no session, and the pair is no longer active.
        assertEquals("null|false", run("${u.sessionID()}|" + active));
    }

    @Test
    public void usersAndPasswords() throws Exception {
        assertEquals("3", run("${u.changePassword('old', 'new')}")); // no session
        String id = run("${u.addUser('ann', 'old')}");
        assertTrue(id, id.matches("\\d+"));
        assertEquals("null", run("${u.addUser('ann', 'other')}"));
        // In ann's session the calls give, in order: 1 for the wrong old password 'bad', 2 for a
        // null new password, 0 when the change succeeds, and 1 again because the old password is
        // now 'new'.
        assertEquals("1|2|0|1", run("<% u.createSession('ann') %>${u.changePassword('bad', 'x')}|${u.changePassword('old', null)}"
                + "|${u.changePassword('old', 'new')}|${u.changePassword('old', 'new')}"));
        // A locked user shows status L and cannot log in until unlocked.
        assertEquals("L", run("<% u.lockUser(" + id + "L) %>${u.getStatus(" + id + "L)}"));
        assertEquals("refused", login("ann"));
        run("<% u.unlockUser(" + id + "L) %>");
        assertEquals("open", login("ann"));
    }

    @Test
    public void rolesPrivilegesAndRegionsChangeWhatTheUserMay() throws Exception {
        // The first hasPriv runs before the privilege is added to the role and the role is given
        // to rob in north, so it prints false. The later checks in the same page print true.
        assertEquals("false|true|true", run("<% def id = u.addUser('rob', 'pw'); def role = u.createRole('editor', 'Editor', null);"
                + " def priv = u.createPriv(1L, 'Edit news', 'news.edit', null); def north = u.createRegion('north', 'North', null);"
                + " u.createSession('rob') %>${u.hasPriv('news.edit')}<% u.addPrivToRole(role, priv); u.addRole(id, 'editor', north) %>"
                + "|${u.hasPriv('news.edit')}|${u.hasRole('editor', 'north')}"));
        // Taking the privilege off the role removes it from rob, while the role itself stays.
        run("<% u.remPrivFromRole(u.getRole('editor'), u.getPriv('news.edit')) %>");
        assertEquals("false|true", run("${u.hasPriv('news.edit')}|${u.hasRole('editor', 'north')}"));
    }

    @Test
    public void accessChecksWithAndWithoutHierarchies() throws Exception {
        // Expected values in order: boss is held in eu; clerk in eu is false without the role
        // hierarchy and true with it, because clerk sits below boss; boss in pl is true with the
        // region hierarchy, because pl lies under eu; sign by names in eu is true; sign in pl is
        // false with the role hierarchy only and true with both; one matching name is enough; the
        // user-id form agrees; the lists show the held role and the reachable privilege.
        assertEquals("true|false|true|true|true|false|true|true|true|[boss]|[sign]|1", run("<% def id = u.addUser('cat', 'pw');"
                + " def boss = u.createRole('boss', null, null); def clerk = u.createRole('clerk', null, null, boss);"
                + " def sign = u.createPriv(1L, 'Sign', 'sign', null); u.addPrivToRole(clerk, sign);"
                + " def eu = u.createRegion('eu', null, null); def pl = u.createRegion('pl', null, eu);"
                + " u.addRole(id, boss, eu); u.createSession('cat') %>"
                + "${u.hasRole('boss', 'eu')}|${u.hasRole(clerk, eu)}|${u.hasRole(clerk, eu, true, false)}|${u.hasRole(boss, pl, false, true)}"
                + "|${u.hasPriv('sign', 'eu')}|${u.hasPriv(sign, pl, true, false)}|${u.hasPriv(sign, pl, true, true)}"
                + "|${u.hasOneOfPrivsNames(['none', 'sign'] as Object[])}|${u.hasPriv(id, sign, eu)}"
                + "|${u.userRoles()}|${u.userPrivs()}|${u.getUsersInRegion(eu).size()}"));
    }

    @Test
    public void deprecatedLoginUrlKeepsTheSessionAndLogoutUrlEndsIt() throws Exception {
        // target is the id of a page that prints the current session id.
        long target = page(null, USER + "${u.sessionID()}", false);
        // makeSession opens a session without a user; login and logout give addresses of the
        // target page for that session.
        String[] out = run("<% u.makeSession() %>${u.sessionID()} ${u.login(" + target + ")} ${u.logout(" + target + ")}").split(" ");
        clearCookies(); // the addresses alone carry the session
        // Without cookies, the login address still brings back the same session. Once the logout
        // address is opened, the login address shows no session either.
        assertEquals(out[0], open(out[1]));
        assertEquals("null", open(out[2]));
        assertEquals("null", open(out[1]));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void loginIsRefusedForExpiredUsedUpOrBusyAccounts() throws Exception {
        // late expires at the epoch, spent has zero sessions left, and busy may hold one session
        // at a time.
        run("<% u.addUser('late', 'pw', new Date(0), null, null); u.addUser('spent', 'pw', null, 0L, null);"
                + " u.addUser('busy', 'pw', null, null, 1L) %>");
        assertEquals("refused", login("late"));
        assertEquals("refused", login("spent"));
        // busy's first session stays open on the server after the client drops its cookie, so the
        // second login is over the limit.
        assertEquals("open", login("busy"));
        clearCookies();
        assertEquals("refused", login("busy"));
    }

    @Test
    public void hierarchiesReachDownOnly() throws Exception {
        // one holds top in world, and deep sits on low, two levels below top. low in poland counts
        // only with both hierarchies on. two holds mid in europe: top lies above mid and world
        // lies above europe, so neither is reached, because hierarchies only reach downward.
        assertEquals("true|false|false|true|false|false", run("<% def top = u.createRole('top', null, null);"
                + " def mid = u.createRole('mid', null, null, top); def low = u.createRole('low', null, null, mid);"
                + " def world = u.createRegion('world', null, null); def europe = u.createRegion('europe', null, world);"
                + " def poland = u.createRegion('poland', null, europe); def deep = u.createPriv(1L, 'Deep', 'deep', null);"
                + " u.addPrivToRole(low, deep); def one = u.addUser('one', 'pw'); u.addRole(one, top, world);"
                + " def two = u.addUser('two', 'pw'); u.addRole(two, mid, europe) %>"
                + "${u.hasRole(one, low, poland, true, true)}|${u.hasRole(one, low, poland, true, false)}|${u.hasRole(one, low, poland, false, true)}"
                + "|${u.hasPriv(one, deep, poland, true, true)}|${u.hasRole(two, top, europe, true, true)}|${u.hasRole(two, mid, world, true, true)}"));
    }

    @Test
    public void expiredAssignmentsAndRegionsAreFiltered() throws Exception {
        // The assignment in old expired a minute ago; the one in cur lasts another hour.
        // getPrivRegions keeps only cur, while getPrivRegionsAll still lists both. hasRole and the
        // user listings skip old.
        assertEquals("true|true|false|true|0|1", run("<% def id = u.addUser('eve', 'pw'); def reader = u.createRole('reader', null, null);"
                + " def read = u.createPriv(1L, 'Read', 'read', null); u.addPrivToRole(reader, read);"
                + " def old = u.createRegion('old', null, null); def cur = u.createRegion('cur', null, null);"
                + " u.addRole(id, 'reader', old, new Date(System.currentTimeMillis() - 60000));"
                + " u.addRole(id, 'reader', cur, new Date(System.currentTimeMillis() + 3600000)); u.createSession('eve') %>"
                + "${u.getPrivRegions('read') == [cur]}|${u.getPrivRegionsAll('read').keySet() == ([old, cur] as Set)}"
                + "|${u.hasRole('reader', 'old')}|${u.hasRole('reader', 'cur')}|${u.getUsersInRegion(old).size()}"
                + "|${u.getUsersWithRoleInRegion(reader, cur).size()}"));
    }
}
