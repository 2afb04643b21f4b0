/*
 * Tests the User module and the PUser and PSession elements directly against an Instance built
 * from an XML snippet, without a web server. Each test gets a new in-memory H2 database loaded
 * from schema.sql, so no user, role or session survives into another test. Users are added through
 * the module and then fetched as PUser from the instance. Checks go both through module methods
 * that take ids and through the elements themselves.
 */
package palio.pelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;

import palio.Instance;
import palio.PalioException;
import palio.modules.User;

/**
 * Users, roles, privileges, regions and sessions through the user module and the elements, on an
 * in-memory H2 database with the server's schema.
 */
public class SecurityTest {

    /**
     * An expiry one minute before the class was loaded, so it has already passed when the tests
     * run.
     */
    private static final Date PAST = new Date(System.currentTimeMillis() - 60000);
    private static int databases;

    private Instance instance;
    private User module;

    @Before
    public void setUp() throws Exception {
        // The static counter gives each test its own database name. DB_CLOSE_DELAY=-1 keeps the
        // database alive while no connection is open.
        String url = "jdbc:h2:mem:security" + databases++ + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
        instance = new Instance(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<instance name=\"t\"><connector name=\"palio\" url=\"" + url + "\" user=\"sa\" password=\"\"/></instance>")))
                .getDocumentElement());
        // Loads the server's schema into the new database through the palio connector.
        instance.getPalioConnector().write("runscript from 'classpath:schema.sql'", null);
        module = new User(instance, new Properties());
    }

    /**
     * Adds a user with the password "secret" and returns the PUser the instance holds for the new
     * id.
     */
    private PUser user(String login) throws PalioException {
        return instance.getUser(module.addUser(login, "secret"));
    }

    /**
     * Fails unless login throws PalioException.
     */
    private static void assertRefused(PUser user) {
        try {
            user.login("127.0.0.1", null, null, null);
            fail("login accepted");
        } catch (PalioException expected) {
            // refused
        }
    }

    @Test
    public void userModuleManagesRolesPrivilegesAndRegions() throws Exception {
        PUser ann = user("ann");
        assertNull(module.addUser("ann", "other")); // a login is used once
        // The lookup by login gives the very object found by id.
        assertSame(ann, instance.getUser("ann"));
        Long admin = module.createRole("admin", "Admin", null);
        Long editor = module.createRole("editor", "Editor", null, admin);
        Long edit = module.createPriv(1L, "Edit", "edit", null);
        Long view = module.createPriv(1L, "View", "view", null);
        module.addPrivToRole(editor, edit);
        Long poland = module.createRegion("pl", "Poland", null);
        // ann holds admin by name in poland. edit sits on editor, which lies below admin.
        module.addRole(ann.getID(), "admin", poland);

        // Each row of getRolePrivs starts with the privilege id. Of the two privileges, only view
        // is left outside editor.
        assertEquals(edit, ((Object[]) module.getRolePrivs(editor).get(0))[0]);
        assertEquals(1, module.getNotRolePrivs(editor).size());
        assertTrue(module.hasPriv(ann.getID(), edit, poland)); // through the role below admin
        assertFalse(module.hasPriv(ann.getID(), view, poland));
        assertTrue(module.hasRole(ann.getID(), "admin", poland));
        assertEquals(Arrays.asList("admin"), module.userRoles(ann.getID()));
        assertEquals(Arrays.asList("edit"), module.userPrivs(ann.getID()));
        LinkedList users = module.getUsersWithPrivInRegion(edit, poland);
        assertTrue(users.isEmpty()); // edit is admin's only through the hierarchy
        // A direct assignment of editor, which getUsersWithPrivInRegion does count.
        module.addRole(ann.getID(), editor, poland);
        users = module.getUsersWithPrivInRegion(edit, poland);
        assertEquals("ann", ((Object[]) users.get(0))[1]);
        assertEquals(1, module.getUsersInRegion(poland).size());
        assertEquals(1, module.getUsersWithRoleInRegion(admin, poland).size());
        assertEquals(1, module.getUsersWithRoleList(admin).size());

        module.remPrivFromRole(editor, edit);
        assertFalse(module.hasRolePriv(editor, edit));
        // Deleting admin leaves ann's direct editor role in place. Deleting the region then leaves
        // her no roles at all.
        module.deleteRole(admin);
        assertFalse(module.hasRole(ann.getID(), admin, poland));
        module.deleteRegion(poland);
        assertEquals(Arrays.asList(), module.userRoles(ann.getID()));
        module.removeUser(ann.getID());
        // After removeUser, the login no longer resolves to a user.
        assertNull(instance.getUser("ann"));
    }

    @Test
    public void loginOpensSessionAndRecordsIt() throws Exception {
        PUser ann = user("ann");
        ann.setExpireSessions(2L);
        PSession anonymous = new PSession(instance, null, "127.0.0.1", null, null);
        anonymous.setParam("cart", "3 items");
        // Logging in from the anonymous session carries its parameter into the new session and
        // removes the anonymous one from the instance.
        PSession session = ann.login("127.0.0.1", null, null, anonymous);
        assertSame(session, instance.getSession(session.getID(), session.getKey()));
        assertNull(instance.getSession(anonymous.getID()));
        assertEquals("3 items", session.getParam("cart"));
        assertEquals(Long.valueOf(1), module.getExpireSessions(ann.getID()));
        assertNotNull(ann.getLastLogin());
        assertFalse(ann.checkPassword("wrong"));
        // A wrong password sets last_wrong_login in ann's p_users row.
        assertNotNull(instance.getPalioConnector().readLine("select last_wrong_login from p_users where id = ?", new Object[] {ann.getID()})[0]);
        assertTrue(ann.checkPassword("secret"));
        session.logout();
        assertNull(instance.getSession(session.getID()));
    }

    @Test
    public void loginRefusals() throws Exception {
        PUser locked = user("locked");
        module.lockUser(locked.getID());
        assertRefused(locked);
        module.unlockUser(locked.getID());
        assertNotNull(locked.login("127.0.0.1", null, null, null));

        PUser expired = user("expired");
        expired.setExpireDate(PAST);
        assertRefused(expired);

        PUser used = user("used");
        used.setExpireSessions(0L);
        assertRefused(used);

        PUser busy = user("busy");
        busy.setMaxSessions(1L);
        busy.login("127.0.0.1", null, null, null);
        // busy is at its limit of one session. After killOldestSession the module counts zero
        // sessions.
        assertRefused(busy);
        busy.killOldestSession();
        assertEquals(Long.valueOf(0), module.getSessionCount(busy.getID()));
    }

    @Test
    public void sessionEndsAfterTimeout() throws Exception {
        PUser ann = user("ann");
        // With a zero timeout, the session is gone by the next lookup 5 ms later, and no active
        // sessions are left.
        ann.setSessionTimeout(0L);
        PSession session = ann.login("127.0.0.1", null, null, null);
        Thread.sleep(5);
        assertNull(instance.getSession(session.getID()));
        assertTrue(instance.getActiveSessions().isEmpty());
    }

    @Test
    public void hierarchiesCountOnlyWhenAsked() throws Exception {
        PUser ann = user("ann");
        Long boss = module.createRole("boss", null, null);
        Long clerk = module.createRole("clerk", null, null, boss);
        Long sign = module.createPriv(1L, "Sign", "sign", null);
        module.addPrivToRole(clerk, sign);
        Long europe = module.createRegion("eu", null, null);
        Long poland = module.createRegion("pl", null, europe);
        ann.addRole(boss, europe, null);

        // The cast picks the Long overload. With a null region, boss held in europe counts.
        assertTrue(ann.hasRole(boss, (Long) null));
        assertFalse(ann.hasRole(clerk, europe));
        assertTrue(ann.hasRole(clerk, europe, true, false));
        // pl lies under eu, so boss reaches it only with the region hierarchy on. us is unrelated,
        // so even both flags fail there.
        assertFalse(ann.hasRole(boss, poland));
        assertTrue(ann.hasRole(boss, poland, false, true));
        assertFalse(ann.hasRole(boss, module.createRegion("us", null, null), true, true));
        assertTrue(ann.hasPriv(sign, europe)); // flagless: role hierarchy on
        // With both flags off, a privilege that only clerk has is not reached from boss.
        assertFalse(ann.hasPriv(sign, europe, false, false));
        assertFalse(ann.hasPriv(sign, poland));
        assertTrue(ann.hasPriv(sign, poland, true, true));
        // Only europe is listed, where the role is held, and not the regions below it.
        assertEquals(Arrays.asList(europe), module.getPrivRegions(ann.getID(), "sign"));

        PSession session = ann.login("127.0.0.1", null, null, null);
        // Role names match when one of them is held in the named region. An unknown region name
        // matches nothing.
        assertTrue(session.hasOneOfRolesNames(new Object[] {"nobody", "boss"}, "eu"));
        assertFalse(session.hasOneOfRolesNames(new Object[] {"boss"}, "nowhere"));
        // The privilege id may be given as an Integer. A session without a user has no privileges.
        assertTrue(session.hasOneOfPrivsID(new Object[] {Integer.valueOf(sign.intValue())}, (Long) null));
        assertFalse(new PSession(instance, null, null, null, null).hasPriv(sign, (Long) null));
    }

    @Test
    public void expiredAssignmentsDoNotCount() throws Exception {
        PUser ann = user("ann");
        Long role = module.createRole("guest", null, null);
        Long priv = module.createPriv(1L, "Read", "read", null);
        module.addPrivToRole(role, priv);
        Long region = module.createRegion("pl", null, null);
        // The assignment has already expired when it is made.
        ann.addRole(role, region, PAST);

        assertFalse(ann.hasRole(role, region));
        assertTrue(ann.getAllRoles().isEmpty());
        assertEquals(PAST, ann.getRoleRegions(role).get(region)); // the raw map keeps it
        assertTrue(module.getPrivRegions(ann.getID(), priv).isEmpty()); // User filters it
        assertTrue(module.getUsersWithRoleList(role).isEmpty());
        module.addRole(ann.getID(), role, region);
        assertTrue(ann.hasPriv(priv, region));
        assertNull(ann.getRoleRegions(role).get(region)); // a lasting assignment wins
        Long other = module.createRegion("de", null, null);
        ann.addRole(role, other, null);
        module.deleteRegion(region); // deleted regions and roles are no longer listed
        // Only de remains listed after pl is deleted. Once the role is deleted, its map of regions
        // is null.
        assertEquals(Collections.singleton(other), ann.getPrivRegions(priv).keySet());
        module.deleteRole(role);
        assertNull(ann.getRoleRegions(role));
    }
}
