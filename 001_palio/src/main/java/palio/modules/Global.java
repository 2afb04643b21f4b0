/*
 * Reads and writes system-wide named parameters stored as rows of p_global_params, each holding a
 * value, a default value and a description. A read first consults properties parsed from the
 * module's parameters config entry, then the in-memory paramsCache, and only on a miss the
 * database, caching what it finds. Writes update the table and refresh any existing cache entry.
 * setParamValue also announces the change to the designer server as a transaction notice and
 * records its id in transactions. GlobalContextListener evicts changed or deleted globals when
 * notices commit, but skips each notice whose id this module recorded itself.
 */
package palio.modules;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import evvotix.modules.PalioParam;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

/**
 * Globalne parametry systemu.
 * <p>
 * Parametry są przechowywane w bazie danych w tabeli P_GLOBAL_PARAMS i
 * buforowane w cache. Zmiany zgłaszane przez serwer OMEA usuwają odpowiednie
 * wpisy z cache. Wartości podane w parametrze konfiguracyjnym
 * <tt>parameters</tt> mają pierwszeństwo przed wartościami z bazy.
 */
public final class Global extends Module {
	private static final String VERSION = "1.3.0";

	static {
		// Registers this class with ModuleManager under the module name global when the class is
		// loaded.
		ModuleManager.registerModule("global", Global.class, 2);
	}

	/** cache parametrów globalnych */
	private final Map<String, CacheEntry> paramsCache = new HashMap<String, CacheEntry>();
	/**
	 * Overrides parsed from the parameters config entry. A key found here wins over the database
	 * in every getParamValue lookup and is never placed in the cache.
	 */
	private final Properties configParams;
	/** czy używać parametrów domyślnych */
	private final Boolean useDefaultValue;

	public Global(Instance instance, Properties parameters) {
		super(instance, parameters);
		// paramsCache and transactions are already built here, because field initializers run
		// before the constructor body, even for a field declared at the end of the class.
		clearCache();
		// The listener is registered once per module instance, and nothing in this class removes
		// it.
		DesignerServices.getPalioDesignerServer(instance).addContextListener(
				new GlobalContextListener());
		// The entry holds properties text; for example, a line mail.host=localhost becomes key
		// mail.host with value localhost.
		String configParamsNotParsed = getConfigParam("parameters");
		configParams = new Properties();
		if (configParamsNotParsed != null) {
			StringReader in = new StringReader(configParamsNotParsed);
			try {
				// Reading from a StringReader does not fail on I/O, so the empty catch only
				// satisfies the checked IOException of load.
				configParams.load(in);
			} catch (IOException e) {
				// nic się nie stało
			}
		}
		// Boolean.valueOf yields true only for the text true in any letter case; a missing entry
		// gives false.
		useDefaultValue = Boolean.valueOf(getConfigParam("useDefaultValue"));
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	/**
	 * Czyści cache parametrów globalnych.
	 */
	public void clearCache() {
		// Every access to paramsCache locks on the map itself, because a HashMap may not be used
		// from several threads without it.
		synchronized (paramsCache) {
			paramsCache.clear();
		}
	}

	/**
	 * Ładuje parametry globalne do cache.
	 * 
	 * @throws PalioException
	 *             wyjątek przy odczycie z bazy
	 */
	public void loadParams() throws PalioException {
		// Clearing first drops entries for names that are no longer in the table. Between the
		// clear and the refill, readers miss the cache and query the database.
		clearCache();
		List<Object[]> params = instance.getPalioConnector().read(
				"select name, value, default_value from p_global_params",
				null, new Object[] { "String", "String", "String" });
		synchronized (paramsCache) {
			for (Object[] row : params) {
				// Each row holds name, value and default value in the order requested by the type
				// array above. putIntoCache relies on the caller holding the lock, which this
				// block does.
				putIntoCache((String) row[0], (String) row[1], (String) row[2]);
			}
		}
	}

	/**
	 * Dodaje do P_GLOBAL_PARAMS nowy parametr systemu o podanych wartościach,
	 * domyślnej i aktualnej. Jeżeli o danym kluczu (nazwie) istnieje wpis w
	 * bazie danych, jest on zaktualizowany nowymi wartościami. Nowe wartości
	 * parametrów są zapisywane w cache.
	 * 
	 * @param paramName
	 *            nazwa parametru
	 * @param value
	 *            wartość aktualna parametru
	 * @param defaultValue
	 *            domyślna wartość parametru
	 * @param description
	 *            opis parametru globalnego
	 * @throws PalioException
	 *             wyjątek przy odczycie z bazy
	 */
	public void addParam(String paramName, String value, String defaultValue,
			String description) throws PalioException {
		// A null or empty name makes this method, like the other mutators here, do nothing.
		if (paramName != null && !paramName.isEmpty()) {
			Object[] row = instance.getPalioConnector().readLine(
					"select name from p_global_params where name=?",
					new Object[] { paramName }, new Object[] { "String" });
			// An existing row is updated field by field through the setters, and setParamValue
			// also sends a change notice. A new row is inserted directly, and no notice is sent.
			if (row != null) {
				setParamValue(paramName, value);
				setParamDefaultValue(paramName, defaultValue);
				setParamDescription(paramName, description);
			} else {
				instance
						.getPalioConnector()
						.write(
								"insert into p_global_params (name,value,default_value,description) values (?,?,?,?)",
								new Object[] { paramName, value, defaultValue,
										description });
			}
			synchronized (paramsCache) {
				// The cache is overwritten in both branches, so the next read returns the new
				// value without a database query.
				putIntoCache(paramName, value, defaultValue);
			}
		}
	}

	/**
	 * Dodaje do P_GLOBAL_PARAMS nowy parametr systemu o podanych wartościach,
	 * domyślnej i aktualnej. Jeżeli o danym kluczu (nazwie) istnieje wpis w
	 * bazie danych, jest on zaktualizowany nowymi wartościami. Nowe wartości
	 * parametrów są zapisywane w cache.
	 * 
	 * @param paramName
	 *            nazwa parametru
	 * @param value
	 *            wartość aktualna parametru
	 * @param defaultValue
	 *            domyślna wartość parametru
	 * @throws PalioException
	 *             wyjątek przy odczycie z bazy
	 */
	public void addParam(String paramName, String value, String defaultValue)
			throws PalioException {
		// Delegates with an empty description, which is written as is on insert or update.
		addParam(paramName, value, defaultValue, "");
	}

	/**
	 * Dodaje do P_GLOBAL_PARAMS nowy parametr systemu o podanej wartości
	 * nadanej jako domyślna i aktualna. Jeżeli o danym kluczu (nazwie) istnieje
	 * wpis w bazie danych, jest on zaktualizowany nowymi wartościami. Nowe
	 * wartości parametrów są zapisywane w cache.
	 * 
	 * @param paramName
	 *            nazwa parametru
	 * @param value
	 *            wartość aktualna parametru
	 */
	public void addParam(String paramName, String value) throws PalioException {
		// The same text becomes both the value and the default value.
		addParam(paramName, value, value, "");
	}

	/**
	 * Dodaje do P_GLOBAL_PARAMS nowy, pusty parametr systemu. Jeżeli o danym
	 * kluczu (nazwie) istnieje wpis w bazie danych, jest on zaktualizowany
	 * nowymi wartościami. Nowe wartości parametrów są zapisywane w cache.
	 * 
	 * @param paramName
	 *            nazwa parametru
	 */
	public void addParam(String paramName) throws PalioException {
		addParam(paramName, "", "", "");
	}

	/**
	 * Usuwa z P_GLOBAL_PARAMS parametr o podanym kluczu (nazwie). Usuwa go
	 * ponadto z wpisu z cache.
	 * 
	 * @param paramName
	 *            nazwa parametru
	 */
	public void removeParam(String paramName) throws PalioException {
		if (paramName != null && !paramName.isEmpty()) {
			// The row is deleted first, then the cached entry. Unlike setParamValue, no change
			// notice is sent.
			instance.getPalioConnector().write(
					"delete from p_global_params where name=?",
					new Object[] { paramName });
			synchronized (paramsCache) {
				paramsCache.remove(paramName);
			}
		}
	}

	/**
	 * Sets new param name.
	 * 
	 * @param paramName
	 *            old parameter name
	 * @param newParamName
	 *            new parameter name
	 * @return <code>true</code>, if the operation was successful; <li>
	 *         <code>false</code>, if the operation was unsuccessful; <li>
	 *         <code>null</code>, if one or both parameters are <i>null</i> or
	 *         empty
	 */
	public Boolean setParamName(String paramName, String newParamName) {
		if (paramName == null || "".equals(paramName) || newParamName == null
				|| "".equals(newParamName)) {
			// null signals bad arguments, while FALSE signals that the database write threw.
			return null;
		}
		try {
			instance
					.getPalioConnector()
					.write("update p_global_params set name=? where name=?",
							new Object[] { newParamName, paramName });
			synchronized (paramsCache) {
				// A cached entry, if present, moves to the new name, so a rename needs no reload.
				// TRUE reports only that the update ran without throwing, whether or not a row
				// matched.
				CacheEntry entry = paramsCache.remove(paramName);
				if (entry != null) {
					putIntoCache(newParamName, entry.getValue(), entry
							.getDefaultValue());
				}
			}
			return Boolean.TRUE;
		} catch (PalioException e) {
		}

		return Boolean.FALSE;
	}

	/**
	 * Zwraca aktualną wartość parametru o podanej nazwie (kluczu).
	 * <p>
	 * Najpierw sprawdza parametry konfiguracyjne, potem szuka w cache. Jeżeli
	 * go tam nie znajdzie, zaczytuje do cache ze zbioru P_GLOBAL_PARAMS.
	 * Zwraca zapisaną tam aktualną wartość parametru.
	 * <p>
	 * Jeśli pole <tt>VALUE</tt> jest puste, a <tt>useDefaultValue</tt> jest
	 * ustawione, zwracana jest zawartość pola <tt>DEFAULT_VALUE</tt>.
	 * 
	 * @param paramName
	 *            nazwa parametru
	 * @param useDefaultValue
	 *            czy używać parametrów domyślnych
	 * @return aktualna wartość parametru
	 * @throws PalioException
	 *             wyjątek przy odczycie z bazy
	 */
	public String getParamValue(String paramName, Boolean useDefaultValue)
			throws PalioException {
		// aby nadpisywać ustawienia globalne ustawieniami z pliku xml
		String result = paramName != null ? configParams.getProperty(paramName) : null;
		// A config override is returned before the name check and the cache are consulted.
		if (result != null) {
			return result;
		}

		CacheEntry entry = null;
		// A null or empty name skips all lookups and yields null.
		if (paramName != null && !paramName.isEmpty()) {
			synchronized (paramsCache) {
				entry = paramsCache.get(paramName);
				if (entry == null) {
					// Only a cache miss reaches the database. A name with no row is not cached, so
					// every later lookup of it queries the table again. The lock is kept until the
					// row is cached, so a setParamValue meanwhile finds the entry and replaces it.
					Object[] row = instance.getPalioConnector().readLine(
							"select value, default_value from p_global_params where name=?",
							new Object[] { paramName },
							new Object[] { "String", "String" });
					if (row != null) {
						entry = putIntoCache(paramName, (String) row[0],
								(String) row[1]);
					}
				}
			}
		}
		if (entry != null) {
			// When Palio.isNotNull does not accept the stored value and useDefaultValue is TRUE,
			// the default is returned. For example, with default "10", TRUE gives "10", while
			// FALSE gives the stored value unchanged.
			if (!Palio.isNotNull(entry.getValue()) && useDefaultValue) {
				return entry.getDefaultValue();
			} else {
				return entry.getValue();
			}
		} else {
			return null;
		}
	}

	/**
	 * Zwraca aktualną wartość parametru o podanej nazwie (kluczu).
	 * <p>
	 * Patrz także uwagi do <tt>getParamValue(String, Boolean)</tt>.
	 * 
	 * @param paramName
	 *            nazwa parametru
	 * @return aktualna wartość parametru
	 * @throws PalioException
	 *             wyjątek przy odczycie z bazy
	 */
	public String getParamValue(String paramName) throws PalioException {
		// Uses the module-wide useDefaultValue read from configuration.
		return getParamValue(paramName, useDefaultValue);
	}

	/**
	 * Zwraca aktualną wartość parametru o podanej nazwie (kluczu).
	 * <p>
	 * Patrz także uwagi do <tt>getParamValue(String, Boolean)</tt>.
	 * 
	 * @param paramName
	 *            nazwa parametru
	 * @param useDefaultValue
	 *            czy używać parametrów domyślnych
	 * @return aktualna wartość parametru
	 * @throws PalioException
	 *             wyjątek przy odczycie z bazy
	 */
	public String get(String paramName, Boolean useDefaultValue)
			throws PalioException {
		// Alias that behaves exactly like getParamValue with the same arguments.
		return getParamValue(paramName, useDefaultValue);
	}

	/**
	 * Zwraca aktualną wartość parametru o podanej nazwie (kluczu).
	 * <p>
	 * Patrz także uwagi do <tt>getParamValue(String, Boolean)</tt>.
	 * 
	 * @param paramName
	 *            nazwa parametru
	 * @return aktualna wartość parametru
	 * @throws PalioException
	 *             wyjątek przy odczycie z bazy
	 */
	public String get(String paramName) throws PalioException {
		return get(paramName, useDefaultValue);
	}

	/**
	 * Zwraca wartość parametru o podanej nazwie (kluczu) w postaci long.
	 * <p>
	 * Patrz także uwagi do <tt>getParamValue(String, Boolean)</tt>.
	 * 
	 * @param paramName
	 *            nazwa parametru
	 * @param useDefaultValue
	 *            czy używać parametrów domyślnych
	 * @return wartość parametru
	 * @throws PalioException
	 *             wyjątek przy odczycie z bazy
	 */
	public Long getLong(String paramName, Boolean useDefaultValue)
			throws PalioException {
		String value = getParamValue(paramName, useDefaultValue);
		// Long.valueOf throws NumberFormatException for text such as "10s"; a missing parameter
		// gives null.
		return value == null ? null : Long.valueOf(value);
	}

	/**
	 * Zwraca wartość parametru o podanej nazwie (kluczu) w postaci long.
	 * <p>
	 * Patrz także uwagi do <tt>getParamValue(String, Boolean)</tt>.
	 * 
	 * @param paramName
	 *            nazwa parametru
	 * @return wartość parametru
	 * @throws PalioException
	 *             wyjątek przy odczycie z bazy
	 */
	public Long getLong(String paramName) throws PalioException {
		return getLong(paramName, useDefaultValue);
	}

	/**
	 * Zwraca wartość parametru o podanej nazwie (kluczu) w postaci boolean.
	 * <p>
	 * Patrz także uwagi do <tt>getParamValue(String, Boolean)</tt>.
	 * 
	 * @param paramName
	 *            nazwa parametru
	 * @param useDefaultValue
	 *            czy używać parametrów domyślnych
	 * @return wartość parametru
	 * @throws PalioException
	 *             wyjątek przy odczycie z bazy
	 */
	public Boolean getBoolean(String paramName, Boolean useDefaultValue)
			throws PalioException {
		String value = getParamValue(paramName, useDefaultValue);
		// Only the exact lowercase text true yields TRUE. "TRUE", "yes" and a missing parameter
		// all give FALSE.
		return ((value != null) && ("true".equals(value))) ? Boolean.TRUE
				: Boolean.FALSE;
	}

	/**
	 * Zwraca wartość parametru o podanej nazwie (kluczu) w postaci boolean.
	 * <p>
	 * Patrz także uwagi do <tt>getParamValue(String, Boolean)</tt>.
	 * 
	 * @param paramName
	 *            nazwa parametru
	 * @return wartość parametru
	 * @throws PalioException
	 *             wyjątek przy odczycie z bazy
	 */
	public Boolean getBoolean(String paramName) throws PalioException {
		return getBoolean(paramName, useDefaultValue);
	}

	/** pobiera globala o podanej nazwie z bazy należącej do podanego połączenia */
	public String get(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName,
			String paramName) throws PalioException {
		// Reads straight from the named connector's P_GLOBAL_PARAMS, with no cache, config
		// override or default value; a missing row gives null.
		SQLConnectable conn = (SQLConnectable) instance
				.getConnector(connectorName);
		Object[] rslt = conn.readLine(
				"select VALUE from P_GLOBAL_PARAMS where NAME=?",
				new Object[] { paramName });

		return (String) (rslt != null ? rslt[0] : null);
	}

	/**
	 * Zmienia wartość aktualną parametru o podanej nazwie (kluczu).
	 * <p>
	 * Najpierw modyfikuje zawartość zbioru P_GLOBAL_PARAMS. Jeżeli pozycja o
	 * podanym kluczu znajduje się w cache, modyfikuje jej aktualną wartość.
	 * 
	 * @param paramName
	 *            nazwa parametru
	 * @param value
	 *            wartość aktualna parametru
	 * @throws PalioException
	 *             wyjątek przy odczycie z bazy
	 */
	public void setParamValue(String paramName, String value)
			throws PalioException {
		if (paramName != null && !paramName.isEmpty()) {
			instance
					.getPalioConnector()
					.write("update p_global_params set value=? where name=?",
							new Object[] { value, paramName });
			// A cached entry is replaced with the new value and its old default. A name not yet
			// cached stays uncached and is loaded on the next read.
			synchronized (paramsCache) {
				CacheEntry entry = paramsCache.get(paramName);
				if (entry != null) {
					putIntoCache(paramName, value, entry.getDefaultValue());
				}
			}
			// wyślij powiadomienie OMEA
			ServerContext context = DesignerServices
					.getPalioDesignerServer(instance);
			// Creates a notice for the designer server that names this global's object id as
			// changed.
			TransactionNoticeDeliverConfirmation confirmation = context
					.createExternalTransactionNotice(null, Collections
							.singleton(PalioMetaData.globals().getObjectId(
									paramName)), null);
			Object transactionId = confirmation.getNotice().getTransactionId();
			// The id is recorded before delivery is confirmed. When this module's own listener
			// later receives the commit, it skips the notice instead of evicting the entry just
			// written.
			transactions.add(transactionId);
			confirmation.confirmNoticeDelivered();
		}
	}

	/**
	 * Zmienia wartość aktualną parametru o podanej nazwie (kluczu).
	 * <p>
	 * Najpierw modyfikuje zawartość zbioru P_GLOBAL_PARAMS. Jeżeli pozycja o
	 * podanym kluczu znajduje się w cache, modyfikuje jej aktualną wartość.
	 * 
	 * @param paramName
	 *            nazwa parametru
	 * @param value
	 *            wartość aktualna parametru
	 * @throws PalioException
	 *             wyjątek przy odczycie z bazy
	 */
	public void set(String paramName, String value) throws PalioException {
		// Alias for setParamValue, including its change notice.
		setParamValue(paramName, value);
	}

	/**
	 * Zwraca domyślną wartość parametru o podanej nazwie (kluczu).
	 * <p>
	 * Nie zaczytuje wartości do cache, pobiera ją bezpośrednio z P_GLOBAL_PARAMS.
	 * @param paramName
	 *            nazwa parametru
	 * @return domyślna wartość parametru lub null, jeżeli nie została
	 *         zdefiniowana
	 * @throws PalioException
	 *             wyjątek przy odczycie z bazy
	 */
	public String getParamDefaultValue(String paramName) throws PalioException {
		String result = null;
		if (paramName != null && !paramName.isEmpty()) {
			// Read straight from the table on every call, so the result can differ from the
			// default held in the cache.
			Object[] row = instance.getPalioConnector().readLine(
					"select default_value from p_global_params where name=? ",
					new Object[] { paramName }, new Object[] { "String" });
			if (row != null) {
				result = (String) row[0];
			}
		}
		return result;
	}

	/**
	 * Zmienia zawartość pola domyślna wartość parametru dla podanej nazwy.
	 * <p>
	 * Modyfikuje wartość w P_GLOBAL_PARAMS. Wartość domyślna w cache, o ile
	 * wpis istnieje, jest zaktualizowana.
	 * 
	 * @param paramName
	 *            nazwa parametru
	 * @param defaultValue
	 *            domyślna wartość parametru
	 */
	public void setParamDefaultValue(String paramName, String defaultValue)
			throws PalioException {
		if (paramName != null && !paramName.isEmpty()) {
			instance
					.getPalioConnector()
					.write(
							"update p_global_params set default_value=? where name=?",
							new Object[] { defaultValue, paramName });
			synchronized (paramsCache) {
				CacheEntry entry = paramsCache.get(paramName);
				if (entry != null) {
					// Rebuilds the entry with the cached value and the new default. Unlike
					// setParamValue, no change notice is sent.
					putIntoCache(paramName, entry.getValue(), defaultValue);
				}
			}
		}
	}


	/**
	 * Zwraca opis podanego parametru globalnego.
	 * @param paramName
	 *            nazwa parametru
	 * @return opis parametru globalnego
	 * @throws PalioException
	 */
	public String getParamDescription(String paramName) throws PalioException {
		String result = null;
		if (paramName != null && !paramName.isEmpty()) {
			// Descriptions are never cached, so every call queries the table.
			Object[] row = instance.getPalioConnector().readLine(
					"select description from p_global_params where name=? ",
					new Object[] { paramName }, new Object[] { "String" });
			if (row != null) {
				result = (String) row[0];
			}
		}
		return result;
	}

	/**
	 * Ustawia opis podanego parametru globalnego.
	 * @param paramName
	 *            nazwa parametru
	 * @param description
	 *            opis parametru globalnego
	 * @throws PalioException
	 */
	public void setParamDescription(String paramName, String description)
			throws PalioException {
		if (paramName != null && !paramName.isEmpty()) {
			// Only the table changes, because the cache holds no descriptions.
			instance.getPalioConnector().write(
					"update p_global_params set description=? where name=?",
					new Object[] { description, paramName });
		}
	}

	// private methods
	/** wstawia do cache; nie robi synchronized */
	private CacheEntry putIntoCache(String name, String value,
			String defaultValue) {
		// Replaces any earlier entry for the name. The caller must hold the paramsCache lock.
		CacheEntry entry = new CacheEntry(value, defaultValue);
		paramsCache.put(name, entry);
		return entry;
	}

	/** dla przechowywania elementów cache */
	private static class CacheEntry {
		/**
		 * Entries never change once built; every update puts a new entry in place of the old one.
		 */
		private final String value;
		private final String defaultValue;

		public CacheEntry(String value, String defaultValue) {
			this.value = value;
			this.defaultValue = defaultValue;
		}

		public String getValue() {
			return value;
		}

		public String getDefaultValue() {
			return defaultValue;
		}
	}

	/**
	 * Reacts to transactions committed on the designer server by evicting affected globals, so the
	 * next read loads them again from the table.
	 */
	private class GlobalContextListener implements ContextListener {
		public void transactionCommited(TransactionNotice t) {
			// chodzi o to, żeby nie wykonały się transakcje, które same
			// spowodowały wysyłkę komunikatu
			if (transactions.remove(t.getTransactionId())) {
				return;
			}
			for (Object value : t.getChangedObjects()) {
				OmeaObjectId id = (OmeaObjectId) value;
				// Only ids from the pool named globals are handled. The key of such an id is used
				// as the parameter name to evict.
				String poolId = id.getPool().getId();
				if ("globals".equals(poolId)) {
					synchronized (this) {
						Object param = ((SimplePool.Id) id).getKey();
						synchronized (paramsCache) {
							paramsCache.remove(param);
						}
					}
				}
			}
			// Deleted globals are evicted the same way as changed ones.
			for (Object value : t.getDeletedObjects()) {
				OmeaObjectId id = (OmeaObjectId) value;
				String poolId = id.getPool().getId();
				if ("globals".equals(poolId)) {
					synchronized (this) {
						Object param = ((SimplePool.Id) id).getKey();
						synchronized (paramsCache) {
							paramsCache.remove(param);
						}
					}
				}
			}
		}

		/**
		 * Opening or closing the context leaves the cache as it is.
		 */
		public void contextClosed() {
		}

		public void contextOpened() {
		}
	}

	/** identyfikatory transakcji powiadomień wysłanych przez ten moduł */
	private final Set<Object> transactions = Collections
			.synchronizedSet(new HashSet<Object>());
}
