package palio;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import palio.cluster.Cluster;
import palio.config.PalioConfig;
import palio.connectors.PalioConnector;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;
import palio.pelements.PMedia;
import palio.pelements.PObject;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PUser;
import palio.services.designer.DesignerServices;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * One application of the server: its databases, modules, sessions and security elements.
 */
public final class Instance {

    public enum InstanceType {
        MASTER, SLAVE
    }

    private static final ThreadLocal<Current> CURRENT = new ThreadLocal<>();

    private final String name;
    private final InstanceType type;
    private final boolean enabled;
    private final Locale locale;
    private final String dateFormat;
    private final Long sessionTimeout;
    private final boolean sessionStoreRegion;
    private final String checksumKey;
    private final int compatible;
    private final Cluster cluster;
    private final Map<String, SQLConnectable> connectors = new HashMap<>();
    private final Map<String, Element> moduleConfigs = new HashMap<>();
    private final Map<String, Module> modules = new HashMap<>();
    private final List<InstanceListener> listeners = new CopyOnWriteArrayList<>();

    /** Reads the instance from its {@code <instance>} element of the configuration file. */
    public Instance(Element config) {
        this.name = config.getAttribute("name");
        this.type = InstanceType.valueOf(attribute(config, "type", "MASTER"));
        this.enabled = Boolean.parseBoolean(attribute(config, "enabled", "true"));
        this.locale = new Locale(attribute(config, "locale", "pl"));
        this.dateFormat = attribute(config, "dateFormat", "yyyy-MM-dd");
        this.sessionTimeout = Long.valueOf(attribute(config, "sessionTimeout", "1800"));
        this.sessionStoreRegion = Boolean.parseBoolean(attribute(config, "sessionStoreRegion", "false"));
        this.checksumKey = attribute(config, "checksumKey", "");
        this.compatible = Integer.parseInt(attribute(config, "compatible", "6007"));
        this.cluster = Boolean.parseBoolean(attribute(config, "cluster", "false")) ? new Cluster(this) : null;
        for (Element connector : PalioConfig.children(config, "connector")) {
            String connectorName = connector.getAttribute("name");
            String url = connector.getAttribute("url");
            String user = connector.getAttribute("user");
            String password = connector.getAttribute("password");
            connectors.put(connectorName, "palio".equals(connectorName)
                    ? new PalioConnector(connectorName, url, user, password)
                    : new SQLConnectable(connectorName, url, user, password));
        }
        for (Element module : PalioConfig.children(config, "module")) {
            moduleConfigs.put(module.getAttribute("name"), module);
        }
        DesignerServices.getPalioDesignerServer(this).addContextListener(new ObjectListener());
    }

    private static String attribute(Element element, String name, String defaultValue) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? defaultValue : value;
    }

    public static Current getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(Current current) {
        if (current == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(current);
        }
    }

    public String getName() {
        return name;
    }

    public InstanceType getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getStringDateFormat() {
        return dateFormat;
    }

    /** Seconds of inactivity after which a session ends. */
    public Long getSessionTimeout() {
        return sessionTimeout;
    }

    public boolean isSessionStoreRegion() {
        return sessionStoreRegion;
    }

    public String getChecksumKey() {
        return checksumKey;
    }

    public int getCompatible() {
        return compatible;
    }

    /** The cluster messenger, or null when the instance does not run in a cluster. */
    public Cluster getCluster() {
        return cluster;
    }

    /** A new SHA-256 digest (digests are not shared between threads). */
    public MessageDigest getMessageDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ----------------------------------------------------------------------
    // connectors and modules
    // ----------------------------------------------------------------------

    public Object getConnector(String connectorName) {
        return connectors.get(connectorName);
    }

    public boolean isConnectorExist(String connectorName) {
        return connectors.containsKey(connectorName);
    }

    public PalioConnector getPalioConnector() {
        return (PalioConnector) connectors.get("palio");
    }

    /** The "data" connector, or the palio one when there is none. */
    public SQLConnectable getDataConnector() {
        SQLConnectable data = connectors.get("data");
        return data != null ? data : getPalioConnector();
    }

    /**
     * The instance's module of the given name, created on first use.
     *
     * @throws PalioException when the instance does not offer it
     */
    public synchronized Object getModule(String moduleName) throws PalioException {
        Module module = modules.get(moduleName);
        if (module == null) {
            Element config = moduleConfigs.get(moduleName);
            if (config == null) {
                throw new PalioException("No module " + moduleName + " in instance " + name);
            }
            Properties params = new Properties();
            for (Element param : PalioConfig.children(config, "param")) {
                params.setProperty(param.getAttribute("name"), param.getTextContent().trim());
            }
            module = ModuleManager.createModule(this, moduleName, config.getAttribute("class"), params);
            modules.put(moduleName, module);
        }
        return module;
    }

    public void addInstanceListener(InstanceListener listener) {
        listeners.add(listener);
    }

    /**
     * Hears the designer's notices: each object (pool "objects") it reports as changed is read
     * anew and handed to the listeners as ELEMENT_CHANGED (one no longer there is skipped); a
     * failure is logged.
     */
    private final class ObjectListener implements ContextListener {
        public void transactionCommited(TransactionNotice notice) {
            for (Object value : notice.getChangedObjects()) {
                OmeaObjectId id = (OmeaObjectId) value;
                if ("objects".equals(id.getPool().getId())) {
                    try {
                        PObject object = PObject.load(Instance.this, ((Number) ((SimplePool.Id) id).getKey()).longValue());
                        if (object != null) {
                            for (InstanceListener listener : listeners) {
                                listener.handleInstanceEvent(new InstanceEvent(InstanceEvent.EventType.ELEMENT_CHANGED, object));
                            }
                        }
                    } catch (PalioException | RuntimeException e) {
                        Logger.error(Instance.this, "Changed object " + ((SimplePool.Id) id).getKey(), e);
                    }
                }
            }
        }

        public void contextOpened() {
        }

        public void contextClosed() {
        }
    }

    // ----------------------------------------------------------------------
    // session cookie
    // ----------------------------------------------------------------------

    private String cookieName() {
        return "palio_" + name;
    }

    /** Puts the session's id and key into the instance's session cookie. */
    public void addCookieSession(HttpServletResponse response, PSession session) {
        if (response != null) {
            Cookie cookie = new Cookie(cookieName(), session.getID() + "." + session.getKey());
            cookie.setPath("/");
            cookie.setHttpOnly(true);
            response.addCookie(cookie);
        }
    }

    /** Drops the session cookie when it carries the given session. */
    public void removeCookieSession(HttpServletResponse response, HttpServletRequest request, Long sessionID) {
        String[] cookie = getCookieValue(request);
        if (response != null && cookie != null && cookie[0].equals(String.valueOf(sessionID))) {
            Cookie drop = new Cookie(cookieName(), "");
            drop.setPath("/");
            drop.setMaxAge(0);
            response.addCookie(drop);
        }
    }

    /** The session the request's cookie names, if it is active. */
    public PSession getCookieSession(HttpServletRequest request) {
        String[] cookie = getCookieValue(request);
        if (cookie == null) {
            return null;
        }
        try {
            return getSession(Long.valueOf(cookie[0]), cookie[1]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String[] getCookieValue(HttpServletRequest request) {
        if (request != null && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                String[] value = cookie.getValue().split("\\.", 2);
                if (cookie.getName().equals(cookieName()) && value.length == 2) {
                    return value;
                }
            }
        }
        return null;
    }

    // ----------------------------------------------------------------------
    // ELEMENTS: users, roles, privileges, regions, sessions (cached)
    // ----------------------------------------------------------------------

    private final Map<Long, PUser> users = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<Long, PRole> roles = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<Long, PPriv> privs = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<Long, PRegion> regions = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<Long, PSession> sessions = new java.util.concurrent.ConcurrentHashMap<>();
    /** child id -> parent id of every role and of every region, read on first use. */
    private volatile Map<Long, Long> roleTree;
    private volatile Map<Long, Long> regionTree;

    private interface Loader<T> {
        T load(String column, Object value) throws PalioException;
    }

    /** The cached element of the id, else the one read by it. */
    private static <T extends palio.pelements.PElement> T get(Map<Long, T> cache, Loader<T> loader, Long id) throws PalioException {
        T element = id != null ? cache.get(id) : null;
        return element != null || id == null ? element : put(cache, loader.load("id", id));
    }

    /** The cached element of the indexed value, else the one read by it. */
    private static <T extends palio.pelements.PElement> T get(Map<Long, T> cache, Loader<T> loader, String column, String value) throws PalioException {
        if (value == null) {
            return null;
        }
        for (T element : cache.values()) {
            if (value.equals(element.getIndexedValue())) {
                return element;
            }
        }
        return put(cache, loader.load(column, value));
    }

    private static <T extends palio.pelements.PElement> T put(Map<Long, T> cache, T element) {
        T cached = element != null ? cache.putIfAbsent(element.getID(), element) : null;
        return cached != null ? cached : element;
    }

    public PUser getUser(Long id) throws PalioException {
        return get(users, (column, value) -> PUser.load(this, column, value), id);
    }

    public PUser getUser(String login) throws PalioException {
        return get(users, (column, value) -> PUser.load(this, column, value), "login", login);
    }

    /** The instance's media of that id (p_media, not cached); PalioException when there is none. */
    public PMedia getMedia(Long id) throws PalioException {
        return PMedia.load(this, id);
    }

    public PRole getRole(Long id) throws PalioException {
        return get(roles, (column, value) -> PRole.load(this, column, value), id);
    }

    public PRole getRole(String roleName) throws PalioException {
        return get(roles, (column, value) -> PRole.load(this, column, value), "name", roleName);
    }

    public PPriv getPriv(Long id) throws PalioException {
        return get(privs, (column, value) -> PPriv.load(this, column, value), id);
    }

    public PPriv getPriv(String code) throws PalioException {
        return get(privs, (column, value) -> PPriv.load(this, column, value), "code", code);
    }

    public PRegion getRegion(Long id) throws PalioException {
        return get(regions, (column, value) -> PRegion.load(this, column, value), id);
    }

    public PRegion getRegion(String regionName) throws PalioException {
        return get(regions, (column, value) -> PRegion.load(this, column, value), "name", regionName);
    }

    /** The active session of that id, or null; an expired one is ended. */
    public PSession getSession(Long id) {
        PSession session = id != null ? sessions.get(id) : null;
        if (session != null && session.isExpired()) {
            session.logout();
            return null;
        }
        return session;
    }

    /** The active session of that id and key, or null. */
    public PSession getSession(Long id, String key) {
        PSession session = getSession(id);
        return session != null && session.getKey().equals(key) ? session : null;
    }

    /** The active sessions (expired ones are ended first). */
    public Collection<PSession> getActiveSessions() {
        List<PSession> active = new java.util.ArrayList<>();
        for (PSession session : sessions.values()) {
            if (session.isExpired()) {
                session.logout();
            } else {
                active.add(session);
            }
        }
        return active;
    }

    /** Called by a new session. */
    public void addSession(PSession session) {
        sessions.put(session.getID(), session);
    }

    /** Called by a session that ends. */
    public void removeSession(Long id) {
        sessions.remove(id);
    }

    /** Drops a deleted user from the cache. */
    public void clearUser(Long id) {
        users.remove(id);
    }

    /** Drops a cached element: 5 role, 7 privilege, 9 region (a null id: all of the kind). */
    public void clear(int kind, Long id) {
        if (kind == 5) {
            remove(roles, id);
            roleTree = null;
        } else if (kind == 7) {
            remove(privs, id);
            roles.clear(); // roles keep their privilege ids
        } else if (kind == 9) {
            remove(regions, id);
            regionTree = null;
        }
    }

    private static void remove(Map<Long, ?> cache, Long id) {
        if (id != null) {
            cache.remove(id);
        } else {
            cache.clear();
        }
    }

    public void clearPrivsToRolesHierarchy() {
        roleTree = null;
    }

    /**
     * The role tree (kind 5) or region tree (kind 9) as child id -> parent id of every element,
     * read on first use; a database error is unchecked here because access checks declare none.
     */
    public Map<Long, Long> getTree(int kind) {
        Map<Long, Long> tree = kind == 5 ? roleTree : regionTree;
        if (tree == null) {
            tree = new HashMap<>();
            try {
                for (Object[] row : getPalioConnector().read("select id, parent_id from " + (kind == 5 ? "p_roles" : "p_regions"),
                        null, new Object[] {"Long", "Long"})) {
                    tree.put((Long) row[0], (Long) row[1]);
                }
            } catch (PalioException e) {
                throw new IllegalStateException(e);
            }
            if (kind == 5) {
                roleTree = tree;
            } else {
                regionTree = tree;
            }
        }
        return tree;
    }

    // ---------------------------------------------------------------- END ELEMENTS
}
