package palio.modules;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import evvotix.modules.PalioMethod;
import evvotix.modules.PalioParam;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.modules.core.Module;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PUser;
import palio.resources.PResources;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * Moduł dostarczający API do zarządzania użytkownikami
 * 
 */
@SuppressWarnings("unchecked")
public final class User extends Module implements Constants {

    private static final String VERSION = "1.16.0";

    static {
        // The module is registered under the name "user" when the class is first loaded.
        ModuleManager.registerModule("user", User.class, 2);
    }
    /******************************************************************
     ** Konstruktor
     ******************************************************************/
    /**
     * Konstruktor modułu.
     *
     * @param instance Instancja właściciel tego modułu
     * @param prop initProperties
     */
    public User(Instance instance, Properties prop) {
        super(instance,prop);
    }
    @Override
    public final String getVersion() {
        return VERSION;
    }



    /******************************************************************
     ** Sesje
     ******************************************************************/
    /**
     * Tworzy nową sesję bez użytkownika
     * @return identyfikator utworzonej sesji
     */
    public static final Long createSession() throws PalioException {
        return Instance.getCurrent().createSession(null);
    }

    public final Long createSession(Long userID) throws PalioException {
        // The user is passed as found; an unknown ID is not checked here.
        return Instance.getCurrent().createSession(instance.getUser(userID));
    }
    public final Long createSession(String login) throws PalioException {
        PUser user = instance.getUser(login);
        // An unknown login yields null instead of an exception, while the admin variants throw.
        if(user != null) return Instance.getCurrent().createSession(user);
        return null;
    }

    public final Long createSessionAdmin(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        if(user != null)  return Instance.getCurrent().createSessionAdmin(user);
        else throw new PalioException("No such userID " + userID);
    }
    public final Long createSessionAdmin(String login) throws PalioException {
        PUser user = instance.getUser(login);
        if(user != null)  return Instance.getCurrent().createSessionAdmin(user);
        else throw new PalioException("No such user " + login);
    }

    /**
     * Besides logging out, the session cookie is removed from the current response so the browser
     * does not present the dead session again.
     */
    public final void killSession() {
        final Current current = Instance.getCurrent();
        final PSession session = current.getSession();
        if(session != null) {
            session.logout();
            instance.removeCookieSession(current.getResponse(), current.getRequest(), session.getID());
        }
    }
    /**
     * Unlike the no-argument form, ending a session by ID does not touch any cookie.
     */
    public final void killSession(Long sessionID) throws PalioException {
        final PSession session = instance.getSession(sessionID);
        if(session != null) session.logout();
    }
    public final void killSession(Long sessionID, String sessionKey) {
        final PSession session = instance.getSession(sessionID, sessionKey);
        if(session != null) session.logout();
    }
    public final void killOtherSessions() throws PalioException {
        final PSession session = Instance.getCurrent().getSession();
        if(session != null) {
            final Long userID = session.getUserID();
            // Only sessions other than the current one are ended; a session with no user does
            // nothing.
            if(userID != null) instance.getUser(userID).killOtherSessions(session.getID());
        }
    }


    public final void killOldestSession(String userName) throws PalioException {
        final PUser user = instance.getUser(userName);
        if(user != null) user.killOldestSession();
    }
    public final void killOldestSession(Long userID) throws PalioException {
        final PUser user = instance.getUser(userID);
        if(user != null) user.killOldestSession();
    }
    public final void killAllSessions(Long userID) throws PalioException {
        final PUser user = instance.getUser(userID);
        if(user != null) user.killAllSessions();
    }


    /******************************************************************
    ** Users&passwd
    ******************************************************************/
    /**
     * Dodaje do palio nowego użytkownika
     * @return id nowo dodanego użytkownika lub null w przypadku błędu
     */
    public final Long addUser(String userName, String password) throws PalioException {
        try {
            // Construction failures are logged and turned into a null ID instead of being
            // rethrown.
            PUser user=new PUser(instance,userName,password,"N");
            return user.getID();
        } catch(PalioException e) {
            Logger.error(instance,e.toString(), e);
            return null;
        }
    }
    /**
     * Tworzy użytkownika wygasającego w podanym dniu
     */
    public final Long addUser(String userName, String password, Date expireDate, Long expireSessions) throws PalioException {
        try {
            // This overload catches every Exception, not only PalioException.
            PUser user = new PUser(instance,userName,password,expireDate,expireSessions,null,null,"N");
            return user.getID();
        } catch(Exception e) {
            Logger.error(instance,e.toString(), e);
            return null;
        }
    }
    /**
     * Tworzy nowego użytkownika
     * @return identyfikator nowego użytkownika lub null w przypadku błędu
     */
    public final Long addUser(String userName, String password, Date expireDate, Long expireSessions, Long maxSessions) throws PalioException {
        return addUser(userName, password, expireDate, expireSessions, maxSessions, null);
    }
    /**
     * Tworzy nowego użytkownika
     */
    public final Long addUser(String userName, String password, Date expireDate, Long expireSessions, Long maxSessions, Long sessionTimeout) throws PalioException {
        try {
            PUser user = new PUser(instance,userName,password,expireDate,expireSessions,maxSessions,sessionTimeout,"N");
            return user.getID();
        } catch(Exception e) {
            Logger.error(instance,e.toString(), e);
            return null;
        }
    }


    /**
     * Usuwa użytkownika
     */
    public final void removeUser(Long userID) throws PalioException {
        final PUser user = instance.getUser(userID);
        // An unknown userID leads to a NullPointerException here rather than a PalioException.
        user.deleteUser();
    }


    /**
     * Tworzy skrót hasła
     */
    public final byte[] hashPassword(String password) {
        if(password==null) return null;
        // Null input returns null rather than a digest, which checkPassword treats as equal only
        // to a null stored value.
        return instance.getMessageDigest().digest(password.getBytes());
    }
    public Boolean checkPassword(String password, byte[] storedPassword) {
        // Both sides must be non-null to compare digests; the digest uses the platform default
        // charset, so it matches hashPassword only when both run with the same default encoding.
        if(password != null && storedPassword != null) return Arrays.equals(storedPassword, instance.getMessageDigest().digest(password.getBytes()));
        // Reached when at least one side is null: two nulls count as a match, exactly one null
        // never does.
        return password == null && storedPassword == null;
    }

    /**
     * Zmienia hasło dla bieżącego użytkownika.
     * @return 0 - hasło zmienione, 1 - błędne stare hasło, 2 - brak nowego hasła,
     * 3 - brak sesji lub użytkownika
     */
    public final Long changePassword(String oldPassword, String newPassword) throws PalioException {
        //porównaj wymagane hasło, zmień
        if(newPassword==null) return LONG_TWO;
        PSession session = Instance.getCurrent().getSession();
        if(session!=null) {
            PUser user = instance.getUser(session.getUserID());
            if(user != null) {
                // A null old password is rejected as wrong (1) without calling user.checkPassword.
                if(oldPassword == null || !user.checkPassword(oldPassword)) return LONG_ONE;
                //ok
                user.changePassword(newPassword);
                return LONG_ZERO;
            }
        }
        //brak usera/sesji
        return LONG_THREE;
    }

    /**
     * Zmienia hasło dla użytkownika userID.
     */
    public final void changePassword(Long userID, String newPassword) throws PalioException {
        final PUser user = instance.getUser(userID);
        user.changePassword(newPassword);
    }
    /**
     * Zmienia login dla użytkownika userID.
     */
    public final void changeLogin(Long userID, String newLogin) throws PalioException {
        final PUser user = instance.getUser(userID);
        user.changeLogin(newLogin);
    }

    /**
     * Generuje losowe hasło o długości charsCount, złożone z cyfr,
     * małych i wielkich liter.
     * @return Object losowe hasło
     */
    public static final String createPassword(Long charsCount) {
        // A null charsCount throws a NullPointerException; zero or a negative count yields an
        // empty password because the loop never runs.
        int count = charsCount.intValue();

        int LOBOUND[]={'0','A','a'};
        int HIBOUND[]={'9','Z','z'};
        StringBuilder passBuilder=new StringBuilder();
        // SecureRandom is used so the generated passwords are not predictable from earlier outputs
        // as java.util.Random ones would be.
        Random rnd=new SecureRandom();
        for(int i=0;i<count;i++) {
            int range=rnd.nextInt(3);
            // Each character first picks one of three ranges with equal chance, then a code point
            // inside that range inclusive of both bounds; for the digit range that is nextInt('9'
            // - '0' + 1) + '0', giving 0 to 9. Because the three ranges are chosen equally, each
            // digit is about 2.6 times as likely as each letter (1/30 against 1/78).
            int rndNum=rnd.nextInt(HIBOUND[range]-LOBOUND[range]+1)+LOBOUND[range];
            passBuilder.append((char)rndNum);
        }
        return passBuilder.toString();
    }

    /**
     * Dodaje użytkownikowi rolę w regionie
     */
    public final void addRole(Long userID, @PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID, Long regionID, Date expireDate) throws PalioException {
        final PUser user = instance.getUser(userID);
        user.addRole(roleID, regionID, expireDate);
    }
    /**
     * Dodaje użytkownikowi rolę w regionie
     */
    public final void addRole(Long userID, @PalioParam(meaning=PalioParamMeaning.ROLE_NAME) String roleCode, Long regionID, Date expireDate) throws PalioException {
        final PUser user = instance.getUser(userID);
        user.addRole(getRole(roleCode), regionID, expireDate);
    }
    /**
     * Dodaje użytkownikowi rolę w regionie
     */
    public final void addRole(Long userID, @PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID, Long regionID) throws PalioException {
        final PUser user = instance.getUser(userID);
        user.addRole(roleID, regionID, null);
    }
    /**
     * Dodaje użytkownikowi rolę w regionie
     */
    public final void addRole(Long userID, @PalioParam(meaning=PalioParamMeaning.ROLE_NAME) String roleCode, Long regionID) throws PalioException {
        final PUser user = instance.getUser(userID);
        user.addRole(getRole(roleCode), regionID, null);
    }

    /**
     * Dodaje aktualnemu użytkownikowi rolę w podanym regionie.
     */
    public final void addRole(@PalioParam(meaning=PalioParamMeaning.ROLE_ID) Long roleID, Long regionID, Date expireDate) throws PalioException {
        final PSession session = Instance.getCurrent().getSession();
        // The session is not checked for null, so calling without a session throws a
        // NullPointerException.
        final Long userID = session.getUserID();
        addRole(userID, roleID, regionID, expireDate);
    }
    /**
     * Dodaje aktualnemu użytkownikowi rolę w podanym regionie.
     */
    public final void addRole(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME) String roleCode, Long regionID, Date expireDate) throws PalioException {
        final PSession session = Instance.getCurrent().getSession();
        final Long userID = session.getUserID();
        addRole(userID, roleCode, regionID, expireDate);
    }
    /**
     * Dodaje aktualnemu użytkownikowi rolę w podanym regionie.
     */
    public final void addRole(@PalioParam(meaning=PalioParamMeaning.ROLE_ID) Long roleID, Long regionID) throws PalioException {
        final PSession session = Instance.getCurrent().getSession();
        final Long userID = session.getUserID();
        addRole(userID, roleID, regionID);
    }
    /**
     * Dodaje aktualnemu użytkownikowi rolę w podanym regionie.
     */
    public final void addRole(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME) String roleCode, Long regionID) throws PalioException {
        final PSession session = Instance.getCurrent().getSession();
        final Long userID = session.getUserID();
        addRole(userID, roleCode, regionID);
    }

    /**
     * Zabiera roleID użytkownikowi w regionID
     */
    public final void removeRole(Long userID, @PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID, Long regionID) throws PalioException {
        final PUser user = instance.getUser(userID);
        user.removeRole(roleID, regionID);
    }
    /**
     * Zabiera roleCode użytkownikowi w regionID
     */
    public final void removeRole(Long userID, @PalioParam(meaning=PalioParamMeaning.ROLE_NAME)String roleCode, Long regionID) throws PalioException {
        final PUser user = instance.getUser(userID);
        user.removeRole(getRole(roleCode), regionID);
    }
    /**
     * Zabiera aktualnemu użytkownikowi roleID w regionID
     */
    public final void removeRole(@PalioParam(meaning=PalioParamMeaning.ROLE_ID) Long roleID, Long regionID) throws PalioException {
        // With no session userID() is null and the lookup goes on with a null ID.
        final PUser user = instance.getUser(userID());
        user.removeRole(roleID, regionID);
    }
    /**
     * Zabiera aktualnemu użytkownikowi roleCode w regionID
     */
    public final void removeRole(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME) String roleCode, Long regionID) throws PalioException {
        final PUser user = instance.getUser(userID());
        user.removeRole(getRole(roleCode), regionID);
    }
    /**
     * Zabiera aktualnemu użytkownikowi roleID
     */
    public final void removeRole(@PalioParam(meaning=PalioParamMeaning.ROLE_ID) Long roleID) throws PalioException {
        final PUser user = instance.getUser(userID());
        user.removeRole(roleID);
    }
    /**
     * Zabiera aktualnemu użytkownikowi roleCode
     */
    public final void removeRole(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME) String roleCode) throws PalioException {
        final PUser user = instance.getUser(userID());
        user.removeRole(roleCode);
    }

    /******************************************************************
     ** Session params
     ******************************************************************/
    /**
     * Zwraca nazwę bieżącego uzytkownika lub null, jeśli brak sesji
     */
    public static final String userName() {
        PSession session = Instance.getCurrent().getSession();
        if(session != null) return session.getUserName();
        return null;
    }
    /**
     * Zwraca ID bieżącego uzytkownika lub null, jeśli brak sesji
     */
    public static final Long userID() {
        PSession session = Instance.getCurrent().getSession();
        if(session != null) return session.getUserID();
        return null;
    }
    /**
     * Zwraca nazwę użytkownika o podanym ID (uzywa getIndexedValue())
     * @return Nazwa usera
     */
    public String userName(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        // The name is taken from the user's indexed value.
        return user.getIndexedValue();
    }
    /**
     * Zwraca ID użytkownika o podanej nazwie
     * @return UserID
     */
    public Long userID(String userName) throws PalioException {
        PUser user = instance.getUser(userName);
        return user.getID();
    }


    /**
     * Zwraca ID bieżącej sesji
     */
    public static final Long sessionID() {
        PSession session = Instance.getCurrent().getSession();
        if(session != null) return session.getID();
        return null;
    }
    /**
     * Zwraca klucz bieżącej sesji
     */
    public static final String sessionKey() {
        PSession session = Instance.getCurrent().getSession();
        if(session != null) return session.getKey();
        return null;
    }

    /**
     * Zwraca wartość paraemtru sesji
     */
    public static final Object getSessionParam(String paramName) {
        PSession session = Instance.getCurrent().getSession();
        if(session != null) return session.getParam(paramName);
        return null;
    }
    public static final Map<String, Object> getSessionParams() {
        PSession session = Instance.getCurrent().getSession();
        if(session != null) return session.getParams();
        return null;
    }


    /**
     * Zwraca wartość paraemtru sesji
     */
    public final Object getSessionParam(Long sessionId, String paramName) throws PalioException {
        PSession session = instance.getSession(sessionId);
        if(session != null) return session.getParam(paramName);
        return null;
    }

    /**
     * Ustawia wartość parametru sesji
     */
    public static final void setSessionParam(String paramName, Object value) {
        PSession session = Instance.getCurrent().getSession();
        if(session != null) session.setParam(paramName, value);
    }
    /**
     * Ustawia wartość parametru sesji
     */
    public final void setSessionParam(Long sessionId, String paramName, Object value) throws PalioException {
        PSession session = instance.getSession(sessionId);
        if(session != null) session.setParam(paramName, value);
    }


    /**
     * Zwraca zbiór id regionów dla podanej roli w bieżącej sesji
     */
    public static final Set getRoleRegions(@PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID) {
        PSession session = Instance.getCurrent().getSession();
        if(session != null) {
            Map<Long, Date> rolesRegions = session.getRoleRegions(roleID);
            // A session without the role yields null, but having no session yields an empty set,
            // so callers must handle both.
            if(rolesRegions != null) return rolesRegions.keySet();
            else return null;
        }
        // Only the no-session case returns an empty set; the returned key set otherwise is a view
        // of the session's map.
        return new HashSet(0);
    }
    /**
     * Zwraca zbiór id regionów dla podanej roli w bieżącej sesji
     */
    public static final Set getRoleRegions(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME)String roleName) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        if(session != null) {
            Map<Long, Date> rolesRegions = session.getRoleRegions(roleName);
            if(rolesRegions != null) return rolesRegions.keySet();
            else return null;
        }
        return new HashSet(0);
    }
    public final Set getRoleRegions(Long userID, @PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID) throws PalioException {
        PUser user = instance.getUser(userID);
        if(user != null) {
            Map<Long, Date> rolesRegions = user.getRoleRegions(roleID);
            if(rolesRegions != null) return rolesRegions.keySet();
            else return null;
        }
        // An empty set is returned only when the user is not found; a found user without the role
        // gives null.
        return new HashSet(0);
    }

    /**
     * Metoda sprawdza czy podany użytkownik ma przyznana rolę w podanym regionie.
     */
    public final Boolean hasRole(Long userID, @PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID, Long regionID) throws PalioException {
        return instance.getUser(userID).hasRole(roleID, regionID);
    }
    public final Boolean hasRole(Long userID, @PalioParam(meaning=PalioParamMeaning.ROLE_NAME)String roleCode, Long regionID) throws PalioException {
        return instance.getUser(userID).hasRole(roleCode, regionID);
    }
    public static final Boolean hasRole(@PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID, Long regionID) {
        PSession session = Instance.getCurrent().getSession();
        // A missing session always gives false rather than an exception.
        return (session != null) && session.hasRole(roleID, regionID);
    }
    public static final Boolean hasRole(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME)String roleName, Long regionID) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return (session != null) && session.hasRole(roleName, regionID);
    }
    public final Boolean hasRole(Long userID, @PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID, String regionName) throws PalioException {
        return instance.getUser(userID).hasRole(roleID, regionName);
    }
    public static final Boolean hasRole(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME)String roleName, String regionName) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return (session != null) && session.hasRole(roleName, regionName);
    }
    public static final Boolean hasRole(@PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID, Long regionID, Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return (session != null) && session.hasRole(roleID, regionID, checkRolesHierarchy, checkRegionsHierarchy);
    }
    public final Boolean hasRole(Long userID, @PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID, Long regionID, Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy) throws PalioException {
        return instance.getUser(userID).hasRole(roleID, regionID, checkRolesHierarchy, checkRegionsHierarchy);
    }

    
    public static final Boolean hasPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_ID)Long privID, Long regionID, Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return (session != null) && session.hasPriv(privID, regionID, checkRolesHierarchy, checkRegionsHierarchy);
    }

    public final Boolean hasPriv(Long userID, @PalioParam(meaning=PalioParamMeaning.PRIV_ID)Long privID, Long regionID, Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy) throws PalioException {
        return instance.getUser(userID).hasPriv(privID, regionID, checkRolesHierarchy, checkRegionsHierarchy);
    }

    /**
     * Metoda sprawdza czy podany użytkownik ma przynajmniej jedną z podanych ról
     * w podanym regionie.
     */
    public final Boolean hasOneOfRolesID(Long userID, @PalioParam(meaning=PalioParamMeaning.ROLE_ID)Object[] rolesIDs, Long regionID) throws PalioException {
        return instance.getUser(userID).hasOneOfRolesID(rolesIDs,regionID);
    }
    /**
     * Metoda sprawdza czy zalogowany użytkownik ma przynajmniej jedną z podanych ról
     * w podanym regionie.
     */
    public static final Boolean hasOneOfRolesID(@PalioParam(meaning=PalioParamMeaning.ROLE_ID)Object[] rolesIDs, Long regionID) {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfRolesID(rolesIDs, regionID);
    }
    /**
     * Metoda sprawdza czy zalogowany użytkownik ma przynajmniej jedną z podanych
     * ról (o wskazanych nazwach) w podanym regionie.
     */
    public static final Boolean hasOneOfRolesNames(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME)Object[] rolesNames, Long regionID) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfRolesNames(rolesNames, regionID);
    }

    /**
     * Metoda sprawdza czy zalogowany użytkownik ma przynajmniej jedną z podanych ról
     * w regionie o podanej nazwie.
     */
    public static final Boolean hasOneOfRolesID(@PalioParam(meaning=PalioParamMeaning.ROLE_ID)Object[] rolesIDs, String regionName) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfRolesID(rolesIDs, regionName);
    }
    /**
     * Metoda sprawdza czy zalogowany użytkownik ma przynajmniej jedną z podanych ról
     * (o wskazanych nazwach) w regionie o podanej nazwie.
     */
    public static final Boolean hasOneOfRolesNames(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME)Object[] rolesNames, String regionName) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfRolesNames(rolesNames, regionName);
    }

    /**
     * Zwraca listę roleID dla aktualnego usera lub pustą listę
     */
    @PalioMethod(meaning=PalioParamMeaning.ROLE_ID)
    public static final Collection userRolesID() {
        PSession session = Instance.getCurrent().getSession();
        return session != null ? session.getAllRoles() : new LinkedList();
    }
    /**
     * Zwraca listę nazw ról dla aktualnego usera lub pustą listę.
     */
    @PalioMethod(meaning=PalioParamMeaning.ROLE_NAME)
    public final List userRoles() throws PalioException {
        final PSession session = Instance.getCurrent().getSession();
        return session != null ? session.getAllRolesNames() : new LinkedList();
    }
    /**
     * Zwraca listę roleID dla podanego usera.
     */
    @PalioMethod(meaning=PalioParamMeaning.ROLE_ID)
    public final Collection userRolesID(Long userID) throws PalioException{
        return instance.getUser(userID).getAllRoles();
    }
    /**
     * Zwraca listę nazw ról dla podanego usera.
     */
    @PalioMethod(meaning=PalioParamMeaning.ROLE_NAME)
    public final List userRoles(Long userID) throws PalioException {
        return instance.getUser(userID).getAllRolesNames();
    }
    
    /**
     * Zwraca id regionu aktualnej sesji
     * @deprecated
     */
    @Deprecated
    public Long getSessionRegionID() throws PalioException {
        return Instance.getCurrent().getSession().getRegionID();
    }

    /**
     * Keeps only regions whose expiry is null (no expiry) or later than now; null input gives an
     * empty list so callers never receive null. Each entry compares against a fresh Date, so a
     * region expiring during the loop may be dropped.
     */
    static List<Long> getPrivRegions(Map<Long, Date> regions) {
        if(regions != null) {
            ArrayList<Long> result = new ArrayList<Long>(regions.size());
            for(Map.Entry<Long, Date> region : regions.entrySet()) {
                final Date expire = region.getValue();
                if(expire == null || expire.after(new Date())) result.add(region.getKey());
            }
            return result;
        } else return new ArrayList<Long>(0);
    }



    /**
     * Zwraca listę regionów aktualnej sesji, w których użytkownik posiada wskazane uprawnienie.
     * @param privID - id uprawnienia
     * @return aktualna lista regionów dla których uprawnienie jest aktualne lub lista pusta jeśli nie
     *  istnieją regiony, lub metod zwrócił null.
     */
    public final List<Long> getPrivRegions(@PalioParam(meaning=PalioParamMeaning.PRIV_ID) Long privID) {
        final PSession session = Instance.getCurrent().getSession();
        // The session map may include expired regions; the helper filters them out, unlike
        // getPrivRegionsAll which returns the raw map.
        if(session != null) return getPrivRegions(session.getPrivRegions(privID));
        else return new ArrayList<Long>(0);
    }
    /**
     * Zwraca mapę regionów z datą wygaśnięcia aktualnej sesji, w których użytkownik posiada wskazane uprawnienie.
     * @param privID - id uprawnienia
     * @return mapa regionów z datą wygaśnięcia lub mapa pusta, gdy brak sesji.
     */
    public final Map<Long, Date> getPrivRegionsAll(@PalioParam(meaning=PalioParamMeaning.PRIV_ID) Long privID) {
        final PSession session = Instance.getCurrent().getSession();
        // Unlike getPrivRegions, expired regions are not filtered out here.
        if(session != null) return session.getPrivRegions(privID);
        else return new HashMap<Long, Date>(0);
    }

    /**
     * Zwraca listę regionów aktualnej sesji, w których użytkownik posiada wskazane uprawnienie.
     * @param privName - nazwa uprawnienia
     * @return aktualna lista regionów dla których uprawnienie jest aktualne lub lista pusta jeśli nie
     *  istnieją regiony, lub metod zwrócił null.
     */
    public final List<Long> getPrivRegions(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE) String privName) throws PalioException {
        return getPrivRegions(instance.getPriv(privName).getID());
    }
    /**
     * Zwraca mapę regionów aktualnej sesji, w których użytkownik posiada wskazane uprawnienie.
     * @param privName - nazwa uprawnienia
     * @return mapa regionów z datą wygaśnięcia lub mapa pusta, gdy brak sesji.
     */
    public final Map<Long, Date> getPrivRegionsAll(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE) String privName) throws PalioException {
        return getPrivRegionsAll(instance.getPriv(privName).getID());
    }
    /**
     * Zwraca listę regionów, w których użytkownik posiada wskazane uprawnienie.
     * @param userID - id użytkownika
     * @param privID - id uprawnienia
     * @return aktualna lista regionów dla których uprawnienie jest aktualne lub lista pusta jeśli nie
     *  istnieją regiony, lub metod zwrócił null.
     */
    public final List<Long> getPrivRegions(Long userID, @PalioParam(meaning=PalioParamMeaning.PRIV_ID) Long privID) throws PalioException {
        final PUser user = instance.getUser(userID);
        return getPrivRegions(user.getPrivRegions(privID));
    }
    /**
     * Zwraca listę regionów, w których użytkownik posiada wskazane uprawnienie.
     * @param userID - id użytkownika
     * @param privName - nazwa uprawnienia
     * @return aktualna lista regionów dla których uprawnienie jest aktualne lub lista pusta jeśli nie
     *  istnieją regiony, lub metod zwrócił null.
     */
    public final List<Long> getPrivRegions(Long userID, @PalioParam(meaning=PalioParamMeaning.PRIV_CODE) String privName) throws PalioException {
        final PUser user = instance.getUser(userID);
        return getPrivRegions(user.getPrivRegions(privName));
    }

    /**
     * Zwraca mapę regionów z datą wygaśnięcia, w których użytkownik posiada wskazane uprawnienie.
     * @param userID - id użytkownika
     * @param privID - id uprawnienia
     * @return mapa regionów z datą wygaśnięcia
     */
    public final Map<Long, Date> getPrivRegionsAll(Long userID, @PalioParam(meaning=PalioParamMeaning.PRIV_ID) Long privID) throws PalioException {
        final PUser user = instance.getUser(userID);
        return user.getPrivRegions(privID);
    }
    /**
     * Zwraca mapę regionów z datą wygaśnięcia dla których użytkownik posiada wskazane uprawnienie.
     * @param userID - id użytkownika
     * @param privName - nazwa uprawnienia
     * @return mapa regionów z datą wygaśnięcia
     */
    public final Map<Long, Date> getPrivRegionsAll(Long userID, @PalioParam(meaning=PalioParamMeaning.PRIV_CODE) String privName) throws PalioException {
        final PUser user = instance.getUser(userID);
        return user.getPrivRegions(privName);
    }

    
    /**
     * Metoda zwracająca prawdę jeśli rola ma podane uprawnienie
     * @return true jeśli role ma uprawnienie, false w innym wypadku
     */
    public final Boolean hasRolePriv(
                        @PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID,
                        @PalioParam(meaning=PalioParamMeaning.PRIV_ID) Long privID
                      ) throws PalioException {
        return instance.getRole(roleID).hasPriv(privID);
    }
    /**
     * Metoda zwracająca prawdę jeśli rola ma podane uprawnienie
     * @return true jeśli role ma uprawnienie, false w innym wypadku
     */
    public final Boolean hasRolePriv(
                        @PalioParam(meaning=PalioParamMeaning.ROLE_NAME)String roleCode,
                        @PalioParam(meaning=PalioParamMeaning.PRIV_CODE) String privCode
                      ) throws PalioException {
        return instance.getRole(roleCode).hasPriv(getPriv(privCode));
    }

    /**
     * Metoda zwracająca prawdę jeśli użytkownik ma podane uprawnienie w 
     * podanym regionie.
     * @return true jeśli user ma uprawnienie w podanym regionie
     */
    public final Boolean hasPriv(Long userID, @PalioParam(meaning=PalioParamMeaning.PRIV_ID) Long privID, Long regionID) throws PalioException {
        return instance.getUser(userID).hasPriv(privID,regionID);
    }

    /**
     * Metoda sprawdza czy bieżący użytkownik ma uprawnienie w podanym regionie.
     * @param privID - ID sprawdzanego uprawnienia
     * @return true jeśli user ma uprawnienie w podanym regionie
     */
    public static final Boolean hasPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_ID) Long privID, Long regionID) {
        final PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privID, regionID);
    }
    /**
     * Metoda sprawdza czy bieżący użytkownik ma uprawnienie, bez wskazania regionu.
     * @return true jeśli user ma uprawnienie
     */
    public static final Boolean hasPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_ID) Long privID) {
        final PSession session = Instance.getCurrent().getSession();
        // Passing a null region checks the privilege without naming a region.
        return session != null && session.hasPriv(privID, (Long)null);
    }

    /**
     * Metoda sprawdza czy bieżący użytkownik ma uprawnienie w podanym regionie.
     * @param privName - nazwa sprawdzanego uprawnienia
     * @return true jeśli user ma uprawnienie w podanym regionie
     */
    public static final Boolean hasPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE) String privName, Long regionID) throws PalioException {
        final PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privName, regionID);
    }
    /**
     * Metoda sprawdza czy bieżący użytkownik ma uprawnienie, bez wskazania regionu.
     * @return true jeśli user ma uprawnienie
     */
    public static final Boolean hasPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE) String privName) throws PalioException {
        final PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privName, (Long)null);
    }

    /**
     * Metoda sprawdza czy bieżący użytkownik ma uprawnienie w regionie
     * o podanej nazwie.
     */
    public static final Boolean hasPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_ID) Long privID, String regionName) throws PalioException {
        final PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privID, regionName);
    }
    /**
     * Metoda sprawdza czy bieżący użytkownik ma uprawnienie w regionie
     * o podanej nazwie.
     */
    public static final Boolean hasPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE) String privName, String regionName) throws PalioException {
        final PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privName, regionName);
    }
    /**
     * Metoda sprawdza czy podany użytkownik ma przynajmniej jedno z podanych uprawnien
     * w podanym regionie.
     */
    public final Boolean hasOneOfPrivsID(Long userID, @PalioParam(meaning=PalioParamMeaning.PRIV_ID)Object[] privsIDs, Long regionID) throws PalioException {
        final PUser puser = instance.getUser(userID);
        return puser.hasOneOfPrivsID(privsIDs,regionID);
    }
    /**
     * Metoda sprawdza czy podany użytkownik ma przynajmniej jedno z podanych uprawnien.
     */
    public final Boolean hasOneOfPrivsID(Long userID, @PalioParam(meaning=PalioParamMeaning.PRIV_ID)Object[] privsIDs) throws PalioException {
        final PUser puser = instance.getUser(userID);
        return puser.hasOneOfPrivsID(privsIDs, (Long)null);
    }
    /**
     * Metoda zwraca prawdę jeśli zalogowany użytkownik ma co najmniej jedno z
     * uprawnien w podanym regionie.
     */
    public static final Boolean hasOneOfPrivsID(@PalioParam(meaning=PalioParamMeaning.PRIV_ID)Object[] privsIDs, Long regionID) {
        final PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsID(privsIDs, regionID);
    }
    /**
     * Metoda zwraca prawdę jeśli zalogowany użytkownik ma co najmniej jedno z
     * uprawnien, bez wskazania regionu.
     */
    public static final Boolean hasOneOfPrivsID(@PalioParam(meaning=PalioParamMeaning.PRIV_ID)Object[] privsIDs) {
        final PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsID(privsIDs, (Long)null);
    }
    /**
     * Metoda zwraca prawdę jeśli zalogowany użytkownik ma co najmniej jedno z
     * uprawnien (o wskazanej nazwie) w podanym regionie.
     */
    public static final Boolean hasOneOfPrivsNames(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE)Object[] privsNames, Long regionID) throws PalioException {
        final PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsNames(privsNames, regionID);
    }
    /**
     * Metoda zwraca prawdę jeśli zalogowany użytkownik ma co najmniej jedno z
     * uprawnien (o wskazanej nazwie), bez wskazania regionu.
     */
    public static final Boolean hasOneOfPrivsNames(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE)Object[] privsNames) throws PalioException {
        final PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsNames(privsNames, (Long)null);
    }
    /**
     * Metoda zwraca prawdę jeśli zalogowany użytkownik ma co najmniej jedno z
     * uprawnien w podanym regionie (o wskazanej nazwie).
     */
    public static final Boolean hasOneOfPrivsID(@PalioParam(meaning=PalioParamMeaning.PRIV_ID)Object[] privsIDs, String regionName) throws PalioException {
        final PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsID(privsIDs, regionName);
    }
    /**
     * Metoda zwraca prawdę jeśli zalogowany użytkownik ma co najmniej jedno z
     * uprawnien (o wskazanej nazwie) w podanym regionie (o wskazanej nazwie).
     */
    public static final Boolean hasOneOfPrivsNames(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE)Object[] privsNames, String regionName) throws PalioException {
        final PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsNames(privsNames, regionName);
    }

    /**
     * Zwraca listę privID dla aktualnej sesji lub pustą listę, gdy brak sesji.
     */
    @PalioMethod(meaning=PalioParamMeaning.PRIV_ID)
    public static final Collection userPrivsID() {
        final PSession session = Instance.getCurrent().getSession();
        if(session != null) return session.getAllPrivs();
        else return new LinkedList();
    }
    /**
     * Zwraca listę privCode dla aktualnej sesji lub pustą listę, gdy brak sesji.
     */
    @PalioMethod(meaning=PalioParamMeaning.PRIV_CODE)
    public final List userPrivs() throws PalioException {
        final PSession session = Instance.getCurrent().getSession();
        if(session != null) return session.getAllPrivsNames();
        else return new ArrayList(0);
    }
    /**
     * Zwraca listę privID dla podanego usera.
     */
    @PalioMethod(meaning=PalioParamMeaning.PRIV_ID)
    public final Collection userPrivsID(Long userID) throws PalioException {
        final PUser puser = instance.getUser(userID);
        return puser.getAllPrivs();
    }
    /**
     * Zwraca listę privCodes dla podanego usera, tak jak userPrivs(Long).
     */
    @PalioMethod(meaning=PalioParamMeaning.PRIV_CODE)
    public final Collection userPrivsNames(Long userID) throws PalioException {
        // Delegates to userPrivs(Long), so both return the same list.
        return userPrivs(userID);
    }
    
    /**
     * Metoda zwraca listę nazw uprawnien dla podanego użytkownika lub pustą listę.
     */
    @PalioMethod(meaning=PalioParamMeaning.PRIV_CODE)
    public final Collection userPrivs(Long userID) throws PalioException {
        final PUser puser = instance.getUser(userID);
        // An unknown user yields an empty list here, unlike userPrivsID which would fail on null.
        if(puser != null) return puser.getAllPrivsNames();
        else return new ArrayList(0);
    }
    
    /**
     * Metoda zwraca listę użytkowników, którzy mają prawo do podanego uprawnienia
     * w podanym regionie
     */
    public final LinkedList getUsersWithPrivInRegion(@PalioParam(meaning=PalioParamMeaning.PRIV_ID)Long privID, Long regionID) throws PalioException {
        // Rows are grouped by user so a user reachable through several roles appears once; only
        // assignments with no expiry or an expiry after now count.
        return instance.getPalioConnector().read(
            "select p_user_id,"+
            "(select login from p_users where id = urr.p_user_id) as name "+
            "From P_Users_Roles_Regions urr "+
            "join p_privs_roles pr on urr.p_role_id = pr.p_role_id "+
            "Where P_region_Id = ? and pr.P_priv_id = ?"+" and (urr.expire_date is null or urr.expire_date > ?) " +
            "group by p_user_id order by name",
            new Object[] {regionID,privID, new Date()}
        );
    }

    /**
     * Metoda zwraca listę użytkowników, którzy mają jakąkolwiek rolę w podanym regionie
     */
    public final LinkedList getUsersInRegion(Long regionID) throws PalioException {
        return instance.getPalioConnector().read(
            "select p_user_id,"+
            "(select login from p_users where id = purr.p_user_id) as name "+
            "From P_Users_Roles_Regions purr "+
            "Where P_region_Id = ?" + " and (purr.expire_date is null or purr.expire_date > ?) " +
            "group by p_user_id order by name",
            new Object[] {regionID, new Date()}
        );
    }

    /**
     * Metoda zwraca listę użytkowników, którzy mają podaną rolę w podanym regionie
     */
    public final LinkedList getUsersWithRoleInRegion(@PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID, Long regionID) throws PalioException {
        return instance.getPalioConnector().read(
               "select p_user_id,"+
               "(select login from p_users where id = purr.p_user_id) as name "+
               "From P_Users_Roles_Regions purr "+
               "where P_region_Id = ? and P_role_id = ?" + " and (purr.expire_date is null or purr.expire_date > ?) " +
               "group by p_user_id order by name",
               new Object[] {regionID,roleID, new Date()}
        );
    }

    /**
     * Metoda zwraca listę użytkowników, którzy mają podaną rolę (niezależnie od regionów)
     */
    public final LinkedList getUsersWithRoleList(@PalioParam(meaning=PalioParamMeaning.ROLE_ID)Long roleID) throws PalioException {
        return instance.getPalioConnector().read(
               "select p_user_id,"+
               "(select login from p_users where id = purr.p_user_id) as name "+
               "from p_users_roles_regions purr "+
               "where p_role_id = ?" + " and (purr.expire_date is null or purr.expire_date > ?) " +
               "group by p_user_id order by name",
               new Object[] {roleID, new Date()}
        );
    }

    /**
     * Zasoby użytkownika cz.1
     */
    /**
     * Zwraca liczbę sesji dozwolonych dla użytkownika
     */
    public final Long getExpireSessions(Long userID) throws PalioException {
        final PUser puser=instance.getUser(userID);
        return puser.getExpireSessions();
    }
    /**
     * Ustawia liczbę dozwolonych logownań użytkownika
     */
    public final void setExpireSessions(Long userID, Long count) throws PalioException {
        final PUser puser=instance.getUser(userID);
        puser.setExpireSessions(count);
    }
    /**
     * Zwraca liczbę logowań jednoczesnych użytkownika
     */
    public final Long getMaxSessions(Long userID) throws PalioException {
        final PUser puser=instance.getUser(userID);
        return puser.getMaxSessions();
    }
    /**
     * Ustawia liczbę logowań jednoczesnych użytkownika
     */
    public final void setMaxSessions(Long userID, Long count) throws PalioException {
        final PUser puser=instance.getUser(userID);
        puser.setMaxSessions(count);
    }
    /**
     * Zwraca liczbę aktywnych sesji użytkownika
     */
    public final Long getSessionCount(Long userID) throws PalioException {
        final PUser puser=instance.getUser(userID);
        // The int count is boxed into a Long for script callers.
        return Long.valueOf(puser.getSessionsCount());
    }
    /**
     * Zwraca domyślny czas wygaśnięcia sesji instancji
     */
    public final Long getInstanceSessionTimeout() {
        return instance.getSessionTimeout();
    }
    /**
     * Zwraca czas wygaśnięcia sesji użytkownika
     */
    public final Long getSessionTimeout(Long userID) throws PalioException {
        final PUser puser=instance.getUser(userID);
        return puser.getSessionTimeout();
    }
    /**
     * Ustawia maksymalny czas trwania sesji użytkownika
     */
    public final void setMaxSessionDuration(Long userID, Long maxSessionDuration) throws PalioException {
        final PUser puser=instance.getUser(userID);
        puser.setMaxSessionDuration(maxSessionDuration);
    }
    /**
     * Zwraca maksymalny czas trwania sesji użytkownika
     */
    public final Long getMaxSessionDuration(Long userID) throws PalioException {
        final PUser puser=instance.getUser(userID);
        return puser.getMaxSessionDuration();
    }

    /**
     * Ustawia czas wygaśnięcia sesji użytkownika
     */
    public final void setSessionTimeout(Long userID, Long sessionTimeout) throws PalioException {
        final PUser puser=instance.getUser(userID);
        puser.setSessionTimeout(sessionTimeout);
    }

    /**
     * Zasoby użytkownika cz.2
     */
    /**
     * 
     * Ustawia aktywny region dla bieżącej sesji.
     */
    public final void setSessionRegion(Long regionID) throws PalioException {
        // The session is used without a null check, so calling this with no current session throws
        // a NullPointerException.
        final PSession session = Instance.getCurrent().getSession();
        // The old region is read before anything is staged because it is the value restored when
        // the current page cannot be accessed in the target region.
        final Long oldRegionID=session.getRegionID();
        // When the instance stores the region in the session, the new region is staged with
        // preSetRegionID first so that canAccess judges the current page against the target
        // region; only if access is granted is it committed with setRegionID, otherwise the staged
        // value is put back to the old region and the call fails, leaving the session region
        // unchanged.
        if(instance.isSessionStoreRegion()) {
            session.preSetRegionID(regionID);
            //sprawdz czy możliwy dostęp do bieżącej strony
            if(Instance.getCurrent().getPage().canAccess(session)) {
                session.setRegionID(regionID);
            } else {
                session.preSetRegionID(oldRegionID);
                throw new PalioException("Insufficient privileges to access current page in target Region");
            }
        } else {
            // Without region storage in the session no page access check is made and the region is
            // set directly.
            session.setRegionID(regionID);
        }
    }


    /**
     * Zawieszanie konta użytkownika na pewien czas
     */
    /**
     * Zwraca datę wygaśnięcia konta użytkownika
     */
    public final Date getExpireDate(Long userID) throws PalioException {
        final PUser puser=instance.getUser(userID);
        return puser.getExpireDate();
    }
    /**
     * Ustawia datę wygaśnięcia konta użytkownika
     */
    public final void setExpireDate(Long userID, Date expire) throws PalioException {
        final PUser puser=instance.getUser(userID);
        puser.setExpireDate(expire);
    }
    public final Date getLastLogin(Long userID) throws PalioException {
        final PUser puser=instance.getUser(userID);
        return puser.getLastLogin();
    }
    /**
     * Data ostatniego nieudanego logowania użytkownika
     */
    public final Date getLastWrongLogin(Long userID) throws PalioException {
        final PUser puser=instance.getUser(userID);
        return puser.getLastWrongLogin();
    }
    /******************************************************************
     ** Roles
     ******************************************************************/

    /**
     * Returns list of all Roles in system
     * @return wszystkie wiersze tabeli roles jako obiekty (Array)
     */
    public LinkedList getRolesList() throws PalioException {
        return instance.getPalioConnector().getRolesList();
    }
    /**
     * Tworzy nową rolę
     */
    public Long createRole(String name, String displayName, String description) throws PalioException {
        return createRole(name,displayName, description, null);
    }
    /**
     * Tworzy rolę o podanej nazwie, zawartości opisu i identyfikatorze roli nadrzędnej
     */
    public Long createRole(String name, String displayName, String description, @PalioParam(meaning=PalioParamMeaning.ROLE_ID) Long parentID) throws PalioException {
        // The privilege-to-role hierarchy cache is cleared after the role exists so the new role
        // is visible in hierarchy checks.
        final Long id = new PRole(instance, parentID, name, displayName, description).getID();
        instance.clearPrivsToRolesHierarchy();
        return id;
    }
    /**
     * Modyfikuje dane roli
     */
    public final void updateRole(@PalioParam(meaning=PalioParamMeaning.ROLE_ID) Long roleID, @PalioParam(meaning=PalioParamMeaning.ROLE_NAME) String roleName, String displayName, String description, Long parentID) throws PalioException {
        final PRole pRole = instance.getRole(roleID);
        pRole.setName(roleName);
        pRole.setDisplayName(displayName);
        pRole.setDescription(description);
        // All fields are set before save so the stored row is written once; the hierarchy cache is
        // cleared afterwards because parentID may have moved the role.
        pRole.setParentID(parentID);
        pRole.save();
        instance.clearPrivsToRolesHierarchy();
    }
    public void deleteRole(@PalioParam(meaning=PalioParamMeaning.ROLE_ID) Long ID) throws PalioException {
        // The row is deleted first, then the local role cache and hierarchy cache are cleared, and
        // finally other cluster nodes are told to clear theirs; clearing before the delete could
        // let the old role be reloaded.
        instance.getPalioConnector().deleteRole(ID);
        // The number 5 is the cache kind passed for roles here and in remPrivFromRole; the same
        // number goes to the cluster message.
        instance.clear(5, ID);
        instance.clearPrivsToRolesHierarchy();
        final Cluster cluster = instance.getCluster();
        if(cluster != null) cluster.sendClearCache(5, ID, true);
    }
    /**
     * Usuwa rolę o podanej nazwie
     */
    public void deleteRole(@PalioParam(meaning=PalioParamMeaning.ROLE_NAME) String roleCode) throws PalioException {
        // The name is resolved to an ID before deletion, because once the role is gone it can no
        // longer be looked up by name.
        Long role = getRole(roleCode);
        instance.getPalioConnector().deleteRole(role);
        instance.clear(5, role);
        instance.clearPrivsToRolesHierarchy();
        final Cluster cluster = instance.getCluster();
        if(cluster != null) cluster.sendClearCache(5, role, true);
    }

    /******************************************************************
     ** Privs
     ******************************************************************/
    /**
     * Returns list of all Privs in system
     * @return obiekt LinkedList - każdy element to obiektowa tablica, której elementy to
     * równo z wartościami kolejnych pól wiersza tabeli P_PRIVS
     */
    public LinkedList getPrivsList() throws PalioException {
        return instance.getPalioConnector().getPrivsList();
    }
    /**
     * Returns list of Privs for selected Role
     * @return obiekt LinkedList - każdy element to obiektowa tablica, której elementy
     * są równymi kolejnych pól wiersza tabeli P_PRIVS
     */
    @PalioMethod(meaning=PalioParamMeaning.PRIV_ID)
    public LinkedList getRolePrivs(@PalioParam(meaning=PalioParamMeaning.ROLE_ID) Long roleID) throws PalioException {
        // getPrivsList returns a list this method then filters in place, keeping rows whose first
        // column is a privilege ID the role has.
        LinkedList privsList = getPrivsList();
        PRole pRole = instance.getRole(roleID);
        Object[] obj;
        for(ListIterator lit=privsList.listIterator(0);lit.hasNext();) {
            obj = (Object[]) lit.next();
            // Removal goes through the ListIterator so the list can shrink while being walked
            // without a ConcurrentModificationException.
            if(!pRole.hasPriv((Long) obj[0])) lit.remove();
        }
        return privsList;
    }
    /**
     * Returns list of Privs not assigned to selected Role
     * @return obiekt LinkedList - każdy element to obiektowa tablica, której elementy
     * są równymi kolejnych pól wiersza tabeli P_PRIVS
     */
    @PalioMethod(meaning=PalioParamMeaning.PRIV_ID)
    public LinkedList getNotRolePrivs(@PalioParam(meaning=PalioParamMeaning.ROLE_ID) Long roleID) throws PalioException {
        // Same filter as getRolePrivs, inverted: privileges the role has are removed.
        LinkedList privsList=getPrivsList();
        PRole pRole = instance.getRole(roleID);
        Object[] obj;
        for(ListIterator lit=privsList.listIterator(0);lit.hasNext();) {
            obj = (Object[]) lit.next();
            if(pRole.hasPriv((Long) obj[0])) lit.remove();
        }
        return privsList;
    }

    /**
     * Tworzy nowe uprawnienie w katalogu o najmniejszym ID; co najmniej jeden
     * katalog musi wcześniej istnieć w systemie.
     * @return PrivID
     * @see #createPriv(Long, String, String, String)
     * @see User#getPriv(String)
     * @see User#getPriv(Long)
     * @see User#deletePriv(Long)
     */
    @PalioMethod(meaning=PalioParamMeaning.PRIV_ID)
    public Long createPriv(String name, String description) throws PalioException {
        // MIN over an empty table returns one row holding null.
        Object[] smallestFolder = instance.getPalioConnector().readLine("select MIN(ID) from P_TREE_TYPES");
        if(smallestFolder == null || smallestFolder[0] == null) throw new PalioException("There must exist any directory");
        return new PPriv(instance, (Long) smallestFolder[0], name, name, description).getID();
    }
    /**
     * Tworzy nowe uprawnienie typu określonego przez typeID.
     * @return PrivID
     * @see #createPriv(String, String)
     * @see User#getPriv(String)
     * @see User#getPriv(Long)
     * @see User#deletePriv(Long)
     */
    @PalioMethod(meaning=PalioParamMeaning.PRIV_ID)
    public Long createPriv(Long typeID, String name, @PalioParam(meaning=PalioParamMeaning.PRIV_CODE)String code, String description) throws PalioException {
        return new PPriv(instance, typeID, name, code, description).getID();
    }
    /**
     * Usuwa wskazane uprawnienie z systemu.
     * @see #createPriv(String, String)
     * @see #createPriv(Long, String, String, String)
     * @see User#getPriv(String)
     * @see User#getPriv(Long)
     */
    public void deletePriv(@PalioParam(meaning=PalioParamMeaning.PRIV_ID) Long ID) throws PalioException {
        instance.getPalioConnector().deletePriv(ID);
        // Privileges use cache kind 7 both locally and in the cluster message.
        instance.clear(7, ID);
        instance.clearPrivsToRolesHierarchy();
        final Cluster cluster = instance.getCluster();
        if(cluster != null) cluster.sendClearCache(7, ID, true);
    }
    /**
     * Usuwa wskazane uprawnienie z systemu.
     * @see #createPriv(String, String)
     * @see #createPriv(Long, String, String, String)
     * @see User#getPriv(String)
     * @see User#getPriv(Long)
     */
    public void deletePriv(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE) String privCode) throws PalioException {
        // The code is resolved to an ID before deletion for the same reason as in deleteRole.
        Long priv = getPriv(privCode);
        instance.getPalioConnector().deletePriv(priv);
        instance.clear(7, priv);
        instance.clearPrivsToRolesHierarchy();
        final Cluster cluster = instance.getCluster();
        if(cluster != null) cluster.sendClearCache(7, priv, true);
    }
    /**
     * Metoda dodaje podane uprawnienie do podanej roli
     */
    public void addPrivToRole(@PalioParam(meaning=PalioParamMeaning.ROLE_ID) Long roleID, @PalioParam(meaning=PalioParamMeaning.PRIV_ID) Long privID) throws PalioException {
        // The link is stored first, then added to the cached role if it is loaded, so the cache
        // need not be dropped; other nodes receive the specific pair rather than a cache clear.
        instance.getPalioConnector().addPrivToRole(roleID,privID);
        final PRole role = instance.getRole(roleID);
        if(role != null) role.addPriv(privID);
        instance.clearPrivsToRolesHierarchy();
        final Cluster cluster = instance.getCluster();
        if(cluster != null) cluster.sendAddPrivToRole(roleID, privID);
    }
    /**
     * Metoda zabiera podane uprawnienie z podanej roli
     */
    public void remPrivFromRole(@PalioParam(meaning=PalioParamMeaning.ROLE_ID) Long roleID, @PalioParam(meaning=PalioParamMeaning.PRIV_ID) Long privID) throws PalioException {
        // Removal drops the whole cached role instead of editing it, so it is reloaded without the
        // privilege on next access.
        instance.getPalioConnector().remPrivFromRole(roleID,privID);
        instance.clear(5, roleID);
        instance.clearPrivsToRolesHierarchy();
        final Cluster cluster = instance.getCluster();
        if(cluster != null) cluster.sendClearCache(5, roleID, true);
    }

    
    /*
     * Tłumaczenie ID/name i odwrotnie
     */
    /**
     * Nic nie robi.
     */
    @Deprecated
    public void rebuildPrivs() throws PalioException {}
    /**
     * Zwraca ID podanego uprawnienia
     */
    @PalioMethod(meaning=PalioParamMeaning.PRIV_ID)
    public Long getPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE) String name) throws PalioException {
        return instance.getPriv(name).getID();
    }
    /**
     * Zwraca podaną wartość indexed value dla podanego uprawnienia
     */
    @PalioMethod(meaning=PalioParamMeaning.PRIV_CODE)
    public String getPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_ID) Long ID) throws PalioException {
        return instance.getPriv(ID).getIndexedValue();
    }
    /**
     * Zwraca ID podanej roli
     */
    public Long getRole(String name) throws PalioException {
        return instance.getRole(name).getID();
    }
    /**
     * Zwraca podaną wartość indexed value dla podanej roli
     */
    public String getRole(Long ID) throws PalioException {
        return instance.getRole(ID).getIndexedValue();
    }

    /******************************************************************
     ** Regions
     ******************************************************************/
    /**
     * Metoda tworząca region
     */
    public Long createRegion(String name, String displayName, Long parent) throws PalioException {
        return new PRegion(instance, parent, name, displayName).getID();
    }
    /**
     * Metoda usuwająca region
     */
    public void deleteRegion(Long ID) throws PalioException {
        instance.getPalioConnector().deleteRegion(ID);
        instance.clear(9,ID);
        final Cluster cluster = instance.getCluster();
        // Unlike role and privilege deletion, this cluster call passes no third argument, and the
        // hierarchy cache is not cleared.
        if(cluster != null) cluster.sendClearCache(9, ID);
    }
    /**
     * Zwraca ID regionu o podanej nazwie
     */
    public Long getRegion(String name) throws PalioException {
        return instance.getRegion(name).getID();
    }
    /**
     * Zwraca indexed value regionu o podanym ID
     */
    public String getRegion(Long ID) throws PalioException {
        return instance.getRegion(ID).getIndexedValue();
    }
    
    
    /**
     * Blokada konta użytkownika
     */
    public void lockUser(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        user.lockUser();
    }
    /**
     * Odblokowuje użytkownika
     */
    public void unlockUser(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        user.unlockUser();
    }
    /**
     * Metoda ustawiająca konkretny status użytkownikowi
     */
    public void setStaus(Long userID, String status) throws PalioException {
        PUser user= instance.getUser(userID);
        user.setStatus(status);
    }
    /**
     * Metoda zwracająca status użytkownika.
     */
    public String getStatus(Long userID) throws PalioException {
        PUser user= instance.getUser(userID);
        return user.getStatus();
    }

    
    
    
    /******************************************************************
     ** Funkcje przestarzałe
     ******************************************************************/
    /**
     * Loguje bieżącego użytkownika do strony pageID (przez Page.login)
     */
    @Deprecated
    public final String login(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID, Object rowID, String additionalParams) throws PalioException {
        return Page.login(pageID,rowID,additionalParams);
    }
    /**
     * Loguje bieżącego użytkownika do strony pageID (przez Page.login)
     */
    @Deprecated
    public final String login(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID, String additionalParams) throws PalioException {
        return Page.login(pageID,additionalParams);
    }
    /**
     * Loguje bieżącego użytkownika do strony pageID (przez Page.login)
     */
    @Deprecated
    public final String login(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID, Object rowID) throws PalioException {
        return Page.login(pageID, rowID);
    }
    /**
     * Loguje bieżącego użytkownika do strony pageID (przez Page.login)
     */
    @Deprecated
    public final String login(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID) throws PalioException {
        return Page.login(pageID);
    }
    
    /**
     * Wylogowuje bieżącego użytkownika ze strony pageID (przez Page.logout)
     */
    @Deprecated
    public final String logout(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID, Object rowID, String additionalParams) throws PalioException {
        return Page.logout(pageID,rowID,additionalParams);
    }
    /**
     * Wylogowuje bieżącego użytkownika ze strony pageID (przez Page.logout)
     */
    @Deprecated
    public final String logout(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID, String additionalParams) throws PalioException {
        return Page.logout(pageID,additionalParams);
    }
    /**
     * Wylogowuje bieżącego użytkownika ze strony pageID (przez Page.logout)
     */
    @Deprecated
    public final String logout(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID, Object rowID) throws PalioException {
        return Page.logout(pageID, rowID);
    }
    /**
     * Wylogowuje bieżącego użytkownika ze strony pageID (przez Page.logout)
     */
    @Deprecated
    public final String logout(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID) throws PalioException {
        return Page.logout(pageID);
    }







    /**
     * Wylogowuje bieżącego użytkownika (przez Page.logout)
     * @deprecated
     */
    @Deprecated
    public final String logout() {
        return Page.logout();
    }

    @Deprecated
    public final Long makeSession() throws PalioException {
        return createSession();
    }
    /**
     * Tworzy nową sesję dla zadanego użytkownika
     * @return object identyfikator utworzonej sesji lub null
     */
    @Deprecated
    public final Long makeSession(Long userID) throws PalioException {
        return createSession(userID);
    }
    /**
     * Tworzy nową sesję dla zadanego usera
     * @return object identyfikator utworzonej sesji lub null
     */
    @Deprecated
    public final Long makeSession(String userName) throws PalioException {
        return createSession(userName);
    }
    /**
     * Zwraca true, jeśli sesja o podanym ID i kluczu jest aktywna.
     */
    public final Boolean isSessionActive(Long sessionID, String sessionKey) {
        // A session counts as active only when both ID and key match.
        return instance.getSession(sessionID, sessionKey) != null;
    }
    /**
     * Zwraca listę obiektów reprezentujących aktywne sesje.
     */
    public final LinkedList getActiveSessions() {
        Iterator i = instance.getActiveSessions().iterator();
        LinkedList sessions  = new LinkedList();
        while(i.hasNext()) {
            PSession session = (PSession)i.next();
            // Each session is flattened into an array in a fixed order: ID, key, login date,
            // logout date, last activation, client IP; callers index into it by position.
            sessions.add(new Object[] {
                session.getID(),
                session.getKey(),
                session.getLoginDate(),
                session.getLogoutDate(),
                session.getLastActivated(),
                session.getClientIP()
            });
        }
        return sessions;
    }
    /**
     * Zwraca identyfikator usera dla sesji lub null, jeśli podano zły identyfikatro lub klucz.
     */
    public final Long userID(Long sessionID, String sessionKey) {
        PSession session = instance.getSession(sessionID, sessionKey);
        if(session == null) return null;
        return session.getUserID();
    }
    /**
     * Zwraca identyfikator usera dla sesji lub null, jeśli podano zły identyfikator.
     */
    public final Long userID(Long sessionID) throws PalioException {
        PSession session = instance.getSession(sessionID);
        if(session == null) return null;
        return session.getUserID();
    }

    /**
     * Zwraca mapę nagłówków protokołu HTTP z obiektu sesji o wskazanym id i kluczu.
     * @throws PalioException Gdy sesja o wskazanym identyfikatorze i kluczu nie istnieje
     */
    public Map getSessionHTTPHeaders(Long sessionID, String sessionKey) throws PalioException {
        PSession session = instance.getSession(sessionID, sessionKey);
        // A wrong ID or key is reported as an exception, unlike isSessionActive which returns
        // false.
        if (session == null) throw new PalioException(PResources.get("Module.User.Error.NoSuchSession")+" - sessionID:"+sessionID+", sessionKey:"+sessionKey);
        else return session.getHTTPHeaders();
    }

    /**
     * Ustawia lokalizację <code>java.util.Locale</code> dla sesji i zalogowanego użytkownika
     * @param language String reprezentujący nazwę kodową języka. 
     */
    public void setLocale(String language) throws PalioException {
        PSession session=Instance.getCurrent().getSession();
        if(session!=null) {
            session.setLocale(language);
            // The locale is set on the session even when no user is logged in; the user record is
            // only updated when the session has a user.
            Long userId=session.getUserID();
            if(userId!=null) {
                PUser user=instance.getUser(userId);
                user.setLocale(language);
            }
        }
    }

    /**
     * Pobiera identyfikator user i ustawia preferowaną przez niego lokalizację <code>java.util.Locale</code>
     * @param userId identyfikator uzytkownika jako Long
     * @param language String reprezentujący nazwę kodową języka. 
     */
    public void setLocale(Long userId, String language) throws PalioException {
        PUser user=instance.getUser(userId);
        user.setLocale(language);
    }

    /**
     * Zwraca język lokalizacji zalogowanego użytkownika lub null
     */
    public String getLocale() throws PalioException{
        PSession session=Instance.getCurrent().getSession();
        if(session!=null) {
            Long userId=session.getUserID();
            if(userId!=null) {
                PUser user=instance.getUser(userId);
                // Returns only the language part of the user's stored locale.
                return user.getLocale().getLanguage();
            }
        }
        return null;
    }

    /**
     * Zwraca ID regionu bieżącej sesji,
     * <br>funkcja statyczna
     * @deprecated
     */
    @Deprecated
    public static Long getRegionID() {
        final PSession session = Instance.getCurrent().getSession();
        if(session == null) return null; else return session.getRegionID();
    }
}
