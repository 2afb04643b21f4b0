package palio.pelements;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import palio.Instance;
import palio.PalioException;

/**
 * A user (p_users) with its role assignments (p_users_roles_regions): each holds a role in one
 * region until its expire date. An assignment whose role or region no longer exists does not count.
 * Flagless checks: hasRole looks at neither hierarchy; hasPriv (and getPrivRegions, getAllPrivs)
 * counts the privileges of the roles below an assigned role, not the regions below its region.
 */
public final class PUser extends PElement {

    /** The id of no element: an unknown name. */
    static final Long NONE = Long.valueOf(-1);

    private static final String COLUMNS = "id, login, password, status, expire_date, expire_sessions, max_sessions, "
            + "session_timeout, max_session_duration, locale, last_login, last_wrong_login, password_changed";
    private static final Object[] TYPES = {"Long", "String", null, "String", "Date", "Long", "Long", "Long", "Long", "String", "Date", "Date", "Date"};

    private final Long id;
    private volatile String login;
    private volatile byte[] password;
    private volatile String status;
    private volatile Date expireDate;
    private volatile Long expireSessions;
    private volatile Long maxSessions;
    private volatile Long sessionTimeout;
    private volatile Long maxSessionDuration;
    private volatile String locale;
    private volatile Date lastLogin;
    private volatile Date lastWrongLogin;
    private volatile Date passwordChanged;
    private final List<Object[]> grants = new CopyOnWriteArrayList<>(); // [roleID, regionID, expireDate]

    public PUser(Instance instance, String login, String password, String status) throws PalioException {
        this(instance, login, password, null, null, null, null, status);
    }

    /** Creates the user in the database; a login already used fails. */
    public PUser(Instance instance, String login, String password, Date expireDate, Long expireSessions, Long maxSessions,
            Long sessionTimeout, String status) throws PalioException {
        super(instance);
        if (login == null || instance.getUser(login) != null) {
            throw new PalioException("User login already used or empty: " + login);
        }
        this.id = instance.getPalioConnector().getSequence("p_users_s");
        this.login = login;
        this.password = digest(password);
        this.status = status;
        this.expireDate = expireDate;
        this.expireSessions = expireSessions;
        this.maxSessions = maxSessions;
        this.sessionTimeout = sessionTimeout;
        this.passwordChanged = new Date();
        instance.getPalioConnector().write("insert into p_users (id, login, password, status, expire_date, expire_sessions, max_sessions, "
                + "session_timeout, password_changed) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {id, login, this.password, status, expireDate, expireSessions, maxSessions, sessionTimeout, passwordChanged});
    }

    private PUser(Instance instance, Object[] row) throws PalioException {
        super(instance);
        id = (Long) row[0];
        login = (String) row[1];
        password = (byte[]) row[2];
        status = (String) row[3];
        expireDate = (Date) row[4];
        expireSessions = (Long) row[5];
        maxSessions = (Long) row[6];
        sessionTimeout = (Long) row[7];
        maxSessionDuration = (Long) row[8];
        locale = (String) row[9];
        lastLogin = (Date) row[10];
        lastWrongLogin = (Date) row[11];
        passwordChanged = (Date) row[12];
        grants.addAll(instance.getPalioConnector().read("select p_role_id, p_region_id, expire_date from p_users_roles_regions where p_user_id = ?",
                new Object[] {id}, new Object[] {"Long", "Long", "Date"}));
    }

    /** The user whose column (id or login) has the value, or null. */
    public static PUser load(Instance instance, String column, Object value) throws PalioException {
        Object[] row = instance.getPalioConnector().readLine("select " + COLUMNS + " from p_users where " + column + " = ?", new Object[] {value}, TYPES);
        return row == null ? null : new PUser(instance, row);
    }

    @Override
    public Long getID() {
        return id;
    }

    /** The login. */
    @Override
    public String getIndexedValue() {
        return login;
    }

    private byte[] digest(String text) {
        return text == null ? null : instance.getMessageDigest().digest(text.getBytes());
    }

    private void update(String columns, Object... values) throws PalioException {
        Object[] params = Arrays.copyOf(values, values.length + 1);
        params[values.length] = id;
        instance.getPalioConnector().write("update p_users set " + columns + " where id = ?", params);
    }

    // ------------------------------------------------------------ account

    /** Whether the password is the user's; a wrong one records last_wrong_login. */
    public boolean checkPassword(String password) throws PalioException {
        if (password != null && this.password != null && MessageDigest.isEqual(this.password, digest(password))) {
            return true;
        }
        lastWrongLogin = new Date();
        update("last_wrong_login = ?", lastWrongLogin);
        return false;
    }

    public void changePassword(String password) throws PalioException {
        byte[] digest = digest(password);
        Date changed = new Date();
        update("password = ?, password_changed = ?", digest, changed);
        this.password = digest;
        passwordChanged = changed;
    }

    public void changeLogin(String login) throws PalioException {
        PUser other = login == null ? null : instance.getUser(login);
        if (login == null || other != null && other != this) {
            throw new PalioException("User login already used or empty: " + login);
        }
        update("login = ?", login);
        this.login = login;
    }

    /** Ends the user's sessions and deletes the user with its role assignments. */
    public void deleteUser() throws PalioException {
        killAllSessions();
        instance.getPalioConnector().write("delete from p_users_roles_regions where p_user_id = ?", new Object[] {id});
        instance.getPalioConnector().write("delete from p_users where id = ?", new Object[] {id});
        instance.clearUser(id);
    }

    /**
     * Opens a session of the user. Refused for a locked user (status 'L'), an expired account, no
     * logins left (expire_sessions, counted down at each login) or max_sessions open sessions. An
     * anonymous old session is ended and its params go to the new one.
     */
    public synchronized PSession login(String clientIP, Object data, Map<String, String> headers, PSession old) throws PalioException {
        Date now = new Date();
        if ("L".equals(status)) {
            throw new PalioException("User " + login + " is locked");
        } else if (expireDate != null && !expireDate.after(now)) {
            throw new PalioException("User " + login + " has expired");
        } else if (expireSessions != null && expireSessions <= 0) {
            throw new PalioException("User " + login + " has no logins left");
        } else if (maxSessions != null && getSessionsCount() >= maxSessions) {
            throw new PalioException("User " + login + " has too many sessions");
        }
        Long left = expireSessions != null ? expireSessions - 1 : null;
        update("expire_sessions = ?, last_login = ?", left, now);
        expireSessions = left;
        lastLogin = now;
        PSession session = new PSession(instance, this, clientIP, data, headers);
        if (old != null && old.getUserID() == null) {
            session.getParams().putAll(old.getParams());
            old.logout();
        }
        return session;
    }

    private List<PSession> sessions() {
        List<PSession> sessions = new ArrayList<>();
        for (PSession session : instance.getActiveSessions()) {
            if (id.equals(session.getUserID())) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    public int getSessionsCount() {
        return sessions().size();
    }

    public void killOldestSession() {
        sessions().stream().min(Comparator.comparing(PSession::getLoginDate)).ifPresent(PSession::logout);
    }

    public void killAllSessions() {
        sessions().forEach(PSession::logout);
    }

    public void killOtherSessions(Long sessionID) {
        for (PSession session : sessions()) {
            if (!session.getID().equals(sessionID)) {
                session.logout();
            }
        }
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) throws PalioException {
        update("status = ?", status);
        this.status = status;
    }

    public void lockUser() throws PalioException {
        setStatus("L");
    }

    public void unlockUser() throws PalioException {
        setStatus("N");
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) throws PalioException {
        update("expire_date = ?", expireDate);
        this.expireDate = expireDate;
    }

    /** Logins left, null for no limit. */
    public Long getExpireSessions() {
        return expireSessions;
    }

    public void setExpireSessions(Long expireSessions) throws PalioException {
        update("expire_sessions = ?", expireSessions);
        this.expireSessions = expireSessions;
    }

    public Long getMaxSessions() {
        return maxSessions;
    }

    public void setMaxSessions(Long maxSessions) throws PalioException {
        update("max_sessions = ?", maxSessions);
        this.maxSessions = maxSessions;
    }

    /** Seconds of inactivity that end the user's sessions, null for the instance's. */
    public Long getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(Long sessionTimeout) throws PalioException {
        update("session_timeout = ?", sessionTimeout);
        this.sessionTimeout = sessionTimeout;
    }

    /** Seconds a session of the user may last, null for no limit. */
    public Long getMaxSessionDuration() {
        return maxSessionDuration;
    }

    public void setMaxSessionDuration(Long maxSessionDuration) throws PalioException {
        update("max_session_duration = ?", maxSessionDuration);
        this.maxSessionDuration = maxSessionDuration;
    }

    /** The user's locale, else the instance's. */
    public Locale getLocale() {
        return locale != null ? new Locale(locale) : instance.getLocale();
    }

    public void setLocale(String locale) throws PalioException {
        update("locale = ?", locale);
        this.locale = locale;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public Date getLastWrongLogin() {
        return lastWrongLogin;
    }

    /** When the password was last set. */
    public Date getPasswordChanged() {
        return passwordChanged;
    }

    // ------------------------------------------------------------ roles

    public void addRole(Long roleID, Long regionID, Date expireDate) throws PalioException {
        instance.getPalioConnector().write("insert into p_users_roles_regions (p_user_id, p_role_id, p_region_id, expire_date) values (?, ?, ?, ?)",
                new Object[] {id, roleID, regionID, expireDate});
        grants.add(new Object[] {roleID, regionID, expireDate});
    }

    /** Takes the role away in every region. */
    public void removeRole(Long roleID) throws PalioException {
        removeRole(roleID, null);
    }

    /** Takes the role away in the region (null: in every region). */
    public void removeRole(Long roleID, Long regionID) throws PalioException {
        instance.getPalioConnector().write("delete from p_users_roles_regions where p_user_id = ? and p_role_id = ?"
                + (regionID != null ? " and p_region_id = ?" : ""), regionID != null ? new Object[] {id, roleID, regionID} : new Object[] {id, roleID});
        grants.removeIf(grant -> grant[0].equals(roleID) && (regionID == null || regionID.equals(grant[1])));
    }

    public void removeRole(String roleName) throws PalioException {
        removeRole(roleID(instance, roleName));
    }

    /** The assignments that hold now and whose role and region exist. */
    private List<Object[]> valid() {
        Date now = new Date();
        List<Object[]> valid = new ArrayList<>();
        for (Object[] grant : grants) {
            if ((grant[2] == null || ((Date) grant[2]).after(now)) && exists(grant)) {
                valid.add(grant);
            }
        }
        return valid;
    }

    /** Whether the assignment's role and region exist. */
    private boolean exists(Object[] grant) {
        return instance.getTree(5).containsKey(grant[0]) && (grant[1] == null || instance.getTree(9).containsKey(grant[1]));
    }

    /** The element and every element below it in a tree (child id -> parent id). */
    private static Set<Long> below(Map<Long, Long> tree, Long top) {
        Set<Long> below = new HashSet<>();
        below.add(top);
        for (Long id : tree.keySet()) {
            Long up = id;
            for (int depth = 0; up != null && depth <= tree.size(); depth++, up = tree.get(up)) {
                if (up.equals(top)) {
                    below.add(id);
                    break;
                }
            }
        }
        return below;
    }

    /** Whether an assignment in grantRegion counts in regionID (null: any region). */
    private boolean inRegion(Object grantRegion, Long regionID, Boolean hierarchy) {
        return regionID == null || regionID.equals(grantRegion)
                || Boolean.TRUE.equals(hierarchy) && grantRegion != null && below(instance.getTree(9), (Long) grantRegion).contains(regionID);
    }

    /** The privileges of the role (with the hierarchy: and of every role below it). */
    private Set<Long> privs(Long roleID, boolean hierarchy) {
        Set<Long> privs = new HashSet<>();
        try {
            for (Long below : hierarchy ? below(instance.getTree(5), roleID) : Collections.singleton(roleID)) {
                PRole role = instance.getRole(below);
                if (role != null) {
                    privs.addAll(role.getPrivs());
                }
            }
        } catch (PalioException e) {
            throw new IllegalStateException(e);
        }
        return privs;
    }

    /** Roles only as assigned. */
    public boolean hasRole(Long roleID, Long regionID) {
        return hasRole(roleID, regionID, false, false);
    }

    public boolean hasRole(Long roleID, String regionName) throws PalioException {
        return hasRole(roleID, regionID(instance, regionName));
    }

    public boolean hasRole(String roleName, Long regionID) throws PalioException {
        return hasRole(roleID(instance, roleName), regionID);
    }

    /** With checkRolesHierarchy an assigned role also counts as each role below it. */
    public boolean hasRole(Long roleID, Long regionID, Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy) {
        for (Object[] grant : valid()) {
            if ((grant[0].equals(roleID) || Boolean.TRUE.equals(checkRolesHierarchy) && below(instance.getTree(5), (Long) grant[0]).contains(roleID))
                    && inRegion(grant[1], regionID, checkRegionsHierarchy)) {
                return true;
            }
        }
        return false;
    }

    /** Privileges of the assigned roles and of the roles below them. */
    public boolean hasPriv(Long privID, Long regionID) {
        return hasPriv(privID, regionID, true, false);
    }

    public boolean hasPriv(Long privID, Long regionID, Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy) {
        for (Object[] grant : valid()) {
            if (privs((Long) grant[0], Boolean.TRUE.equals(checkRolesHierarchy)).contains(privID) && inRegion(grant[1], regionID, checkRegionsHierarchy)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOneOfRolesID(Object[] rolesIDs, Long regionID) {
        for (Object role : rolesIDs != null ? rolesIDs : new Object[0]) {
            if (hasRole(toLong(role), regionID)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOneOfPrivsID(Object[] privsIDs, Long regionID) {
        for (Object priv : privsIDs != null ? privsIDs : new Object[0]) {
            if (hasPriv(toLong(priv), regionID)) {
                return true;
            }
        }
        return false;
    }

    private static void putLater(Map<Long, Date> regions, Object[] grant) {
        Date expire = (Date) grant[2];
        Long region = (Long) grant[1];
        if (!regions.containsKey(region) || regions.get(region) != null && (expire == null || expire.after(regions.get(region)))) {
            regions.put(region, expire);
        }
    }

    /** Regions where the role is assigned, with the latest expire date (expired ones too); null for none. */
    public Map<Long, Date> getRoleRegions(Long roleID) {
        Map<Long, Date> regions = new HashMap<>();
        for (Object[] grant : grants) {
            if (grant[0].equals(roleID) && exists(grant)) {
                putLater(regions, grant);
            }
        }
        return regions.isEmpty() ? null : regions;
    }

    /** Regions where a role having the privilege is assigned (expired ones too); null for none. */
    public Map<Long, Date> getPrivRegions(Long privID) {
        Map<Long, Date> regions = new HashMap<>();
        for (Object[] grant : grants) {
            if (privs((Long) grant[0], true).contains(privID) && exists(grant)) {
                putLater(regions, grant);
            }
        }
        return regions.isEmpty() ? null : regions;
    }

    public Map<Long, Date> getPrivRegions(String privCode) throws PalioException {
        return getPrivRegions(privID(instance, privCode));
    }

    /** The assigned roles (that hold now). */
    public Set<Long> getAllRoles() {
        Set<Long> roles = new LinkedHashSet<>();
        for (Object[] grant : valid()) {
            roles.add((Long) grant[0]);
        }
        return roles;
    }

    public List getAllRolesNames() throws PalioException {
        List<String> names = new ArrayList<>();
        for (Long role : getAllRoles()) {
            names.add(instance.getRole(role).getIndexedValue());
        }
        return names;
    }

    /** The privileges of the assigned roles and of the roles below them. */
    public Set<Long> getAllPrivs() {
        Set<Long> privs = new LinkedHashSet<>();
        for (Long role : getAllRoles()) {
            privs.addAll(privs(role, true));
        }
        return privs;
    }

    public List getAllPrivsNames() throws PalioException {
        List<String> codes = new ArrayList<>();
        for (Long priv : getAllPrivs()) {
            PPriv element = instance.getPriv(priv);
            if (element != null) {
                codes.add(element.getIndexedValue());
            }
        }
        return codes;
    }

    // ------------------------------------------------------------ names to ids (also for PSession)

    private static Long toLong(Object id) {
        return id == null || id instanceof Long ? (Long) id : id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
    }

    static Long roleID(Instance instance, Object name) throws PalioException {
        PRole role = name != null ? instance.getRole(name.toString()) : null;
        return role != null ? role.getID() : NONE;
    }

    static Long privID(Instance instance, Object code) throws PalioException {
        PPriv priv = code != null ? instance.getPriv(code.toString()) : null;
        return priv != null ? priv.getID() : NONE;
    }

    /** The region's id; null (any region) for no name, NONE for an unknown name. */
    static Long regionID(Instance instance, String name) throws PalioException {
        if (name == null) {
            return null;
        }
        PRegion region = instance.getRegion(name);
        return region != null ? region.getID() : NONE;
    }

    /** The ids of the named roles (or privileges). */
    static Object[] ids(Instance instance, Object[] names, boolean roles) throws PalioException {
        Object[] ids = new Object[names != null ? names.length : 0];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = roles ? roleID(instance, names[i]) : privID(instance, names[i]);
        }
        return ids;
    }
}
