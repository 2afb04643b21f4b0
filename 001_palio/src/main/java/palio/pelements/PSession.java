/*
 * In-memory login sessions: the constructor registers the session with its instance, logout
 * removes it, and isExpired decides from the logout mark, inactivity and age. Identity is a
 * sequential id plus a random key. Every access check and role or privilege listing is handed to
 * the user. When there is no user, checks answer false, listings give empty lists and region maps
 * give null. Name-based overloads first turn names into ids through PUser's static helpers, so
 * only they can throw PalioException.
 */
package palio.pelements;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import palio.Instance;
import palio.PalioException;

/**
 * A session, kept in memory by its instance; anonymous when it has no user. Access checks are its
 * user's (an anonymous session has no roles and no privileges).
 */
public final class PSession extends PElement {

    /**
     * The counter is seeded with the start time and incremented per session, so ids are distinct
     * within one run and grow in creation order.
     */
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Long id = IDS.incrementAndGet();
    /**
     * BigInteger(128, RANDOM) lies in [0, 2^128), so "%032x" always gives exactly 32 lowercase hex
     * digits, with leading zeros kept.
     */
    private final String key = String.format("%032x", new BigInteger(128, RANDOM));
    private final PUser user;
    private final String clientIP;
    private final Map<String, String> headers;
    private final Map<String, Object> params = Collections.synchronizedMap(new HashMap<String, Object>());
    private final Date loginDate = new Date();
    /**
     * Activity starts at login, so a session that is never activated times out counting from its
     * creation.
     */
    private volatile Date lastActivated = loginDate;
    private volatile Date logoutDate;
    private volatile Locale locale;
    private volatile Long regionID;

    /**
     * Opens the session and adds it to the instance's active sessions.
     *
     * @param data not used (every caller passes null)
     */
    public PSession(Instance instance, PUser user, String clientIP, Object data, Map<String, String> headers) {
        super(instance);
        this.user = user;
        this.clientIP = clientIP;
        // A null header map becomes an empty one, so getHTTPHeaders never returns null.
        this.headers = headers != null ? headers : Collections.<String, String>emptyMap();
        // Field initialisers and the assignments above have already run, so the instance receives
        // a session with its id, key and user set.
        instance.addSession(this);
    }

    @Override
    public Long getID() {
        return id;
    }

    /** The key. */
    @Override
    public String getIndexedValue() {
        return key;
    }

    public String getKey() {
        return key;
    }

    public Long getUserID() {
        return user != null ? user.getID() : null;
    }

    public String getUserName() {
        return user != null ? user.getIndexedValue() : null;
    }

    public String getClientIP() {
        return clientIP;
    }

    public Map getHTTPHeaders() {
        return headers;
    }

    public Date getLoginDate() {
        return loginDate;
    }

    public Date getLogoutDate() {
        return logoutDate;
    }

    public Date getLastActivated() {
        return lastActivated;
    }

    /** Marks activity: the timeout counts from now. */
    public void activate() {
        lastActivated = new Date();
    }

    /**
     * Whether the session has ended: logged out, inactive for longer than its timeout (the user's
     * session_timeout, else the instance's, in seconds), or older than the user's
     * max_session_duration (seconds).
     */
    public boolean isExpired() {
        long now = System.currentTimeMillis();
        // The user's timeout overrides the instance's; when both are null, inactivity never
        // expires the session. Example: a timeout of 1800 means more than 1,800,000 ms since the
        // last activate().
        Long timeout = user != null && user.getSessionTimeout() != null ? user.getSessionTimeout() : instance.getSessionTimeout();
        Long duration = user != null ? user.getMaxSessionDuration() : null;
        // A logout mark expires the session at once, before either time limit is checked.
        return logoutDate != null || timeout != null && now - lastActivated.getTime() > timeout * 1000
                || duration != null && now - loginDate.getTime() > duration * 1000;
    }

    /** Ends the session and removes it from the instance. */
    public void logout() {
        // A repeated logout keeps the first logout time, but the instance removal below runs on
        // every call.
        if (logoutDate == null) {
            logoutDate = new Date();
        }
        instance.removeSession(id);
    }

    public Object getParam(String name) {
        return params.get(name);
    }

    public void setParam(String name, Object value) {
        params.put(name, value);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /** The session's locale, else its user's, else null. */
    public Locale getLocale() {
        // A locale set on the session wins; after setLocale(null) the user's locale shows through
        // again.
        return locale != null ? locale : user != null ? user.getLocale() : null;
    }

    public void setLocale(String language) {
        // Only a language is taken, so setLocale("pl") gives a locale with no country.
        locale = language != null ? new Locale(language) : null;
    }

    public Long getRegionID() {
        return regionID;
    }

    /** Sets the region access checks see before it is confirmed with setRegionID. */
    public void preSetRegionID(Long regionID) {
        // This sets the same field that setRegionID sets, so checks see the new region at once.
        this.regionID = regionID;
    }

    /** Sets the session's region (kept in memory with the session). */
    public void setRegionID(Long regionID) {
        this.regionID = regionID;
    }

    // ------------------------------------------------------------ access checks (see PUser)

    public boolean hasRole(Long roleID, Long regionID) {
        return user != null && user.hasRole(roleID, regionID);
    }

    public boolean hasRole(Long roleID, Long regionID, Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy) {
        return user != null && user.hasRole(roleID, regionID, checkRolesHierarchy, checkRegionsHierarchy);
    }

    public boolean hasRole(String roleName, Long regionID) throws PalioException {
        return user != null && user.hasRole(roleName, regionID);
    }

    public boolean hasRole(String roleName, String regionName) throws PalioException {
        // Both names are turned into ids before the check, so an unknown name can end in an
        // exception from PUser rather than false.
        return user != null && user.hasRole(PUser.roleID(instance, roleName), PUser.regionID(instance, regionName));
    }

    public boolean hasPriv(Long privID, Long regionID) {
        return user != null && user.hasPriv(privID, regionID);
    }

    public boolean hasPriv(Long privID, Long regionID, Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy) {
        return user != null && user.hasPriv(privID, regionID, checkRolesHierarchy, checkRegionsHierarchy);
    }

    public boolean hasPriv(Long privID, String regionName) throws PalioException {
        return user != null && user.hasPriv(privID, PUser.regionID(instance, regionName));
    }

    public boolean hasPriv(String privCode, Long regionID) throws PalioException {
        return user != null && user.hasPriv(PUser.privID(instance, privCode), regionID);
    }

    public boolean hasPriv(String privCode, String regionName) throws PalioException {
        return user != null && user.hasPriv(PUser.privID(instance, privCode), PUser.regionID(instance, regionName));
    }

    public boolean hasOneOfRolesID(Object[] rolesIDs, Long regionID) {
        return user != null && user.hasOneOfRolesID(rolesIDs, regionID);
    }

    public boolean hasOneOfRolesID(Object[] rolesIDs, String regionName) throws PalioException {
        return user != null && user.hasOneOfRolesID(rolesIDs, PUser.regionID(instance, regionName));
    }

    public boolean hasOneOfRolesNames(Object[] rolesNames, Long regionID) throws PalioException {
        // Role names go through PUser.ids with true, and privilege names below use false; the
        // id-based check then runs as for hasOneOfRolesID.
        return user != null && user.hasOneOfRolesID(PUser.ids(instance, rolesNames, true), regionID);
    }

    public boolean hasOneOfRolesNames(Object[] rolesNames, String regionName) throws PalioException {
        return user != null && user.hasOneOfRolesID(PUser.ids(instance, rolesNames, true), PUser.regionID(instance, regionName));
    }

    public boolean hasOneOfPrivsID(Object[] privsIDs, Long regionID) {
        return user != null && user.hasOneOfPrivsID(privsIDs, regionID);
    }

    public boolean hasOneOfPrivsID(Object[] privsIDs, String regionName) throws PalioException {
        return user != null && user.hasOneOfPrivsID(privsIDs, PUser.regionID(instance, regionName));
    }

    public boolean hasOneOfPrivsNames(Object[] privsNames, Long regionID) throws PalioException {
        return user != null && user.hasOneOfPrivsID(PUser.ids(instance, privsNames, false), regionID);
    }

    public boolean hasOneOfPrivsNames(Object[] privsNames, String regionName) throws PalioException {
        return user != null && user.hasOneOfPrivsID(PUser.ids(instance, privsNames, false), PUser.regionID(instance, regionName));
    }

    public Map<Long, Date> getRoleRegions(Long roleID) {
        // Region maps give null for an anonymous session, while the listing methods below give
        // empty lists.
        return user != null ? user.getRoleRegions(roleID) : null;
    }

    public Map<Long, Date> getRoleRegions(String roleName) throws PalioException {
        return user != null ? user.getRoleRegions(PUser.roleID(instance, roleName)) : null;
    }

    public Map<Long, Date> getPrivRegions(Long privID) {
        return user != null ? user.getPrivRegions(privID) : null;
    }

    public Collection getAllRoles() {
        // An anonymous session gets a new empty list on each call, so a caller may change it
        // without touching any shared state.
        return user != null ? user.getAllRoles() : new ArrayList<Long>(0);
    }

    public List getAllRolesNames() throws PalioException {
        return user != null ? user.getAllRolesNames() : new ArrayList<String>(0);
    }

    public Collection getAllPrivs() {
        return user != null ? user.getAllPrivs() : new ArrayList<Long>(0);
    }

    public List getAllPrivsNames() throws PalioException {
        return user != null ? user.getAllPrivsNames() : new ArrayList<String>(0);
    }
}
