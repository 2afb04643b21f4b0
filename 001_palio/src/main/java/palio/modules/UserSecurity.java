package palio.modules;

import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import evvotix.commons.builder.Builder;

import org.apache.log4j.Logger;

import palio.Instance;
import palio.InstanceEvent;
import palio.InstanceListener;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;
import palio.modules.usersecurity.UserSecurityException;
import palio.modules.usersecurity.UserSecurityPasswordRule;
import palio.modules.usersecurity.UserSecurityPasswordRules;
import palio.modules.usersecurity.UserSecurityPasswordRulesXmlBuilder;
import palio.pelements.PElement;
import palio.pelements.PObject;
import palio.pelements.PUser;

/**
 * Klasa implementuje funkcjonalność modułu UserSecurity.
 * 
 */
public class UserSecurity extends Module {

	/**
	 * Returned by getVersion().
	 */
	private static final String VERSION = "0.0.2";

	@Override
	public String getVersion() {
		return UserSecurity.VERSION;
	}

	/**
	 * Static, so every constructor call replaces it; with several module instances the rule built
	 * by the last one constructed wins.
	 */
	public static UserSecurityPasswordRule DEFAULT_MODULE_PASSWORD_RULE;

	public static final String DEFAULT_CONFIGURATION_OBJECT_CODE = "evvotix.configuration.usersecurity";

	private String configSource;

	private String configDataSource;

	private Logger logger;

	private UserSecurityPasswordRules passwordRules;

	private Builder<UserSecurityPasswordRules> passwordRulesBuilder = null;

	private static final String XML_OBJECT_SOURCE = "xmlObject";

	static {
		// Runs once when the class is loaded, registering this class under the name "userSecurity"
		// with the module manager.
		ModuleManager.registerModule("userSecurity", UserSecurity.class,
				3);
	}

	/**
	 * Constructor of UserSecurity module. After creating log will be saved into
	 * Palio log file.
	 * 
	 * @param instance
	 *            Palio instance.
	 * @param parameters
	 *            Module parameters.
	 */
	public UserSecurity(Instance instance, Properties parameters) {
		super(instance, parameters);
		logger = palio.Logger.getLogger(instance, "userSecurity");
		// Set before initialize() runs, so the default rule exists even when loading the rules
		// fails.
		UserSecurity.DEFAULT_MODULE_PASSWORD_RULE = new UserSecurityPasswordRule(
				logger);
		initialize(instance, parameters);
	}

	/**
	 * Initializes object
	 * 
	 * @param instance
	 * @param parameters
	 */
	private void initialize(Instance instance, Properties parameters) {
		// Rules are built only when the "source" parameter is "xmlObject"; any other value, or
		// none, leaves passwordRulesBuilder null.
		logger.info("Module initialization started.");

		// configuration data source
		configSource = parameters.getProperty("source");
		// configuration data source == xmlObject !!!

		if (XML_OBJECT_SOURCE.equals(configSource)) {
			// When "objectCode" is absent the object code falls back to
			// DEFAULT_CONFIGURATION_OBJECT_CODE.
			configDataSource = parameters.getProperty("objectCode",
					DEFAULT_CONFIGURATION_OBJECT_CODE);
			logger.info("xml: "
					+ parameters.getProperty("objectCode",
							DEFAULT_CONFIGURATION_OBJECT_CODE));

			passwordRulesBuilder = new UserSecurityPasswordRulesXmlBuilder(
					configDataSource, instance);

			// The listener is registered unless "objectListener" is exactly "false"; a missing
			// parameter counts as enabled.
			if (!"false".equals(parameters.getProperty("objectListener"))) {
				// tworzymy listener zmiany obiektu konfiguracyjnego...
				instance.addInstanceListener(new InstanceListener() {
					public void handleInstanceEvent(InstanceEvent event)
							throws PalioException {
						switch (event.getEventType()) {
						case ELEMENT_CHANGED:
							// Rebuilds the rules only when the changed element is the
							// configuration object itself, so unrelated edits cost nothing.
							if (isXmlConfigObject(event.getElement())) {
								// A build failure here is not caught, so it leaves the previous
								// passwordRules in place.
								passwordRules = passwordRulesBuilder.build();
							}
							break;
						}
					}
				});
			}
		}

		// Execution continues after this warning, so the build below then throws on the null
		// builder and the catch logs it.
		if (passwordRulesBuilder == null) {
			logger.warn("Configuration builder not created.");
		}

		try {
			passwordRules = passwordRulesBuilder.build();
		} catch (Exception e) {
			logger.error("Configuration builder error occurred: ", e);
			// A null passwordRules makes the test methods pass every password and every password
			// age.
			passwordRules = null;
		}

		logger.info("Module initialization finished.");
	}

	/**
	 * Sawdza czy podany obiekt palio jest obiektem pliku zawierajacego XML z
	 * definicją reguły. Sprawdza czy obiekt ma ustawiony kod równy kodowi
	 * pliku.
	 * 
	 * @param element
	 *            Element Palio.
	 * @return True jeśli obiekt jest PObject && ma ustawiony kod, ktory równa
	 *         sie kodowi obiektu konfiguracyjnego.
	 */
	private boolean isXmlConfigObject(PElement element) {
		// Only PObject elements whose code equals configDataSource match; configDataSource is null
		// unless the source is xmlObject.
		if (element instanceof PObject) {
			PObject palioObject = (PObject) element;
			if (configDataSource != null
					&& configDataSource.equals(palioObject.getCode())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Metoda przeladowuje konfiguracje przy pomocy budowniczego regul.
	 */
	public void reloadConfig() throws UserSecurityException {
		// Unlike the constructor, an exception from the builder propagates to the caller, and the
		// current rules stay unchanged. Without the XML source there is no builder to reload from.
		if (passwordRulesBuilder == null) {
			throw new UserSecurityException("Builder source other than xml: " + configSource);
		}
		passwordRules = passwordRulesBuilder.build();
	}

	/**
	 * Metoda zwraca kod obiektu zawierajacego konfiguracje modulu. Jesli
	 * zrodlem konfiguracji nie jest obiekt XML, metoda rzuci wyjatek.
	 * 
	 * @return Kod obiektu Palio z konfiguracją modułu.
	 */
	public String getConfigurationObjectCode() throws UserSecurityException {
		// The object code is only meaningful for the XML source, so any other source throws
		// instead of returning null.
		if (XML_OBJECT_SOURCE.equals(configSource)) {
			return configDataSource;
		} else {
			throw new UserSecurityException(
					"Builder source other than xml: " + configSource);
		}
	}

	/**
	 * Sprawdza haslo dla uzytkownika majacego podane role.
	 * 
	 * @param password
	 *            Haslo do sprawdzenia.
	 * @param roleIds
	 *            Zbiór ID ról, dla ktorych dokonywana bedzie walidacja.
	 * @return True jesli haslo spelnia wymagania.
	 */
	public boolean testRolesPassword(String password, Set<Long> roleIds)
			throws UserSecurityException {
		// With no rules loaded the check passes every password rather than failing.
		if (passwordRules == null) {
			logger.warn("No password rules configuration: returning true.");
			return true;
		}
		return passwordRules.testPasswordRules(password, roleIds);
	}

	/**
	 * Sprawdza, czy haslo spelnia wymagania dla uzytkownika z rola roleId,
	 * 
	 * @param password
	 *            Haslo do sprawdzenia.
	 * @param roleId
	 *            ID roli, ktora ma spelnic haslo.
	 * @return True jesli haslo spelnia wymagania.
	 */
	public boolean testRolePassword(String password, Long roleId)
			throws UserSecurityException {
		Set<Long> roleIds = new HashSet<Long>();
		// A null roleId yields an empty role set, which is passed on rather than rejected.
		if (roleId != null)
			roleIds.add(roleId);
		return testRolesPassword(password, roleIds);
	}

	/**
	 * Sprawdza, czy podane haslo spelnia wymagania dla podanego uzytkownika.
	 * 
	 * @param password
	 *            Haslo do sprawdzenia.
	 * @param user
	 *            Obiekt PUser, dla ktorego dokonywana jest weryfikacja hasla.
	 * @return True jesli uzytkownik spelnia podane wymagania.
	 */
	public boolean testUserPassword(String password, PUser user)
			throws UserSecurityException {
		if (user == null) {
			throw new UserSecurityException("User cannot be null.");
		}
		// Validates against all of the user's roles, as returned by getAllRoles().
		return testRolesPassword(password, user.getAllRoles());
	}

	/**
	 * Sprawdza haslo dla uzytkownika o id userId.
	 * 
	 * @param password
	 *            Haslo do sprawdzenia.
	 * @param userId
	 *            Id uzytkownika, dla ktorego dokonywana jest weryfikacja hasla.
	 * @return True jesli uzytkownik spelnia podane wymagania.
	 */
	public boolean testUserPassword(String password, Long userId)
			throws UserSecurityException, PalioException {
		if (userId == null) {
			throw new UserSecurityException("User id cannot be null.");
		}
		// getUser's result goes straight to the PUser overload, whose null check turns a null
		// lookup result into UserSecurityException.
		return testUserPassword(password, instance.getUser(userId));
	}

	/**
	 * Metoda sprawdza wiek hasla dla danego uzytkownika, czyli czy w obecnym
	 * dniu, haslo u uzytkownika nie jest "za stare".
	 * 
	 * @param user
	 *            Obiekt uzytkownika, dla ktorego sprawdzany jest wiek hasla.
	 * @param currentDate
	 *            Data, do ktorej bedzie przyrownywana data ostatniej edycji.
	 * @return True jesli wiek hasla u uzytkownika jest "w porzadku".
	 */
	public boolean testUserPasswordAge(PUser user, Date currentDate)
			throws UserSecurityException {
		if (user == null) {
			throw new UserSecurityException("User id cannot be null.");
		}
		if (passwordRules == null) {
			logger.warn("No password rules configuration: returning true.");
			return true;
		}
		return passwordRules.testUserPasswordAge(user, currentDate);
	}

	/**
	 * Metoda sprawdza wiek hasla dla danego uzytkownika, czyli czy w obecnym
	 * dniu, haslo u uzytkownika nie jest "za stare".
	 * 
	 * @param user
	 *            Obiekt uzytkownika, dla ktorego sprawdzany jest wiek hasla.
	 * @return True jesli wiek hasla u uzytkownika jest "w porzadku".
	 */
	public boolean testUserPasswordAge(PUser user) throws UserSecurityException {
		// A null currentDate is handed to the rules unchanged; how it is interpreted is decided
		// there.
		return testUserPasswordAge(user, null);
	}

	/**
	 * Metoda sprawdza wiek hasla dla danego uzytkownika, czyli czy w obecnym
	 * dniu, haslo u uzytkownika nie jest "za stare".
	 * 
	 * @param userId
	 *            Id uzytkownika, dla ktorego sprawdzany jest wiek hasla.
	 * @param currentDate
	 *            Data, do ktorej bedzie przyrownywana data ostatniej edycji.
	 * @return True jesli wiek hasla u uzytkownika jest "w porzadku".
	 */
	public boolean testUserPasswordAge(Long userId, Date currentDate)
			throws PalioException {
		if (userId == null) {
			throw new UserSecurityException("User id cannot be null.");
		}
		// A null lookup result reaches the PUser overload's null check and throws
		// UserSecurityException.
		PUser user = instance.getUser(userId);
		return testUserPasswordAge(user, currentDate);
	}

	/**
	 * Metoda sprawdza wiek hasla dla danego uzytkownika, czyli czy w obecnym
	 * dniu, haslo u uzytkownika nie jest "za stare".
	 * 
	 * @param userId
	 *            Id uzytkownika, dla ktorego sprawdzany jest wiek hasla.
	 * @return True jesli wiek hasla u uzytkownika jest "w porzadku".
	 */
	public boolean testUserPasswordAge(Long userId) throws PalioException {
		return testUserPasswordAge(userId, null);
	}

	/**
	 * Metoda sprawdza wiek hasla dla danego uzytkownika, czyli czy w obecnym
	 * dniu, haslo u uzytkownika nie jest "za stare".
	 * 
	 * @param userName
	 *            Nazwa uzytkownika, dla ktorego sprawdzany jest wiek hasla.
	 * @param currentDate
	 *            Data, do ktorej bedzie przyrownywana data ostatniej edycji.
	 * @return True jesli wiek hasla u uzytkownika jest "w porzadku".
	 */
	public boolean testUserPasswordAge(String userName, Date currentDate)
			throws PalioException {
		if (userName == null) {
			throw new UserSecurityException("User id cannot be null.");
		}
		PUser user = instance.getUser(userName);
		return testUserPasswordAge(user, currentDate);
	}

	/**
	 * Metoda sprawdza wiek hasla dla danego uzytkownika, czyli czy w obecnym
	 * dniu, haslo u uzytkownika nie jest "za stare".
	 * 
	 * @param userName
	 *            Nazwa uzytkownika, dla ktorego sprawdzany jest wiek hasla.
	 * @return True jesli wiek hasla u uzytkownika jest "w porzadku".
	 */
	public boolean testUserPasswordAge(String userName) throws PalioException {
		return testUserPasswordAge(userName, null);
	}

	/**
	 * Metoda generuje haslo spełniajace wymogi wymienionych roli.
	 * 
	 * @param roleIds
	 *            Lista ID ról.
	 * @return Wygenerowane nowe haslo.
	 */
	public String generatePasswordForRoles(Set<Long> roleIds)
			throws UserSecurityException {
		// Without loaded rules there is nothing to generate a password from.
		if (passwordRules == null) {
			throw new UserSecurityException("Password rules not loaded.");
		}
		return passwordRules.generatePasswordForRoles(roleIds);
	}

	/**
	 * Metoda generuje haslo spelniajace wymagania dla uzytknownika o podaniej
	 * roli
	 * 
	 * @param roleId
	 *            ID roli.
	 * @return Wygenerowane nowe haslo.
	 * @throws UserSecurityException
	 */
	public String generatePasswordForRole(Long roleId)
			throws UserSecurityException {
		Set<Long> roles = new HashSet<Long>();
		// Adds roleId even when null, unlike testRolePassword, which skips a null id.
		roles.add(roleId);
		return generatePasswordForRoles(roles);
	}

	/**
	 * Metoda generuje haslo spelniajace wymagania dla uzytknownika
	 * 
	 * @param user
	 *            Obiekt uzytkownika, dla ktorego generowane jest haslo.
	 * @return Wygenerowane nowe haslo.
	 * @throws PalioException
	 */
	public String generatePasswordForUser(PUser user) throws PalioException {
		if (user == null) {
			throw new UserSecurityException("User cannot be null.");
		}
		return generatePasswordForRoles(user.getAllRoles());
	}

	/**
	 * Metoda generuje haslo spelniajace wymagania dla uzytknownika
	 * 
	 * @param userId
	 *            Id uzytkownika, dla ktorego generowane jest haslo.
	 * @return Wygenerowane nowe haslo.
	 * @throws PalioException
	 */
	public String generatePasswordForUser(Long userId) throws PalioException {
		if (userId == null) {
			throw new UserSecurityException("User id cannot be null.");
		}
		PUser user = instance.getUser(userId);
		return generatePasswordForUser(user);
	}

}
