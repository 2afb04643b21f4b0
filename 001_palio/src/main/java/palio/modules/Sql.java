package palio.modules;

import java.util.LinkedList;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLTransaction;
import palio.modules.core.Module;

/**
 * Module "sql": statements on the instance's data connector (the palio one when there is no "data"
 * connector) and the thread's transaction.
 */
public class Sql extends Module {

	private static final String VERSION = "1.0.0";

	static {
		ModuleManager.registerModule("sql", Sql.class, 2);
	}

	public Sql(Instance instance, Properties params) {
		super(instance, params);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	public LinkedList<Object[]> read(String sql, Object[] params, Object[] types) throws PalioException {
		return instance.getDataConnector().read(sql, params, types);
	}

	public Object[] readLine(String sql, Object[] params) throws PalioException {
		return instance.getDataConnector().readLine(sql, params);
	}

	public Object[] readLine(String sql, Object[] params, Object[] types) throws PalioException {
		return instance.getDataConnector().readLine(sql, params, types);
	}

	public void write(String sql, Object[] params) throws PalioException {
		instance.getDataConnector().write(sql, params);
	}

	/** Opens the thread's transaction (or keeps the one open). */
	public void transactionStart() {
		SQLTransaction.start();
	}

	/** Makes the named connector ("data": the data connector) work in the thread's transaction. */
	public void transactionAdd(String connectorName) throws PalioException {
		Object connector = "data".equals(connectorName) ? instance.getDataConnector() : instance.getConnector(connectorName);
		if (connector == null) {
			throw new PalioException("No connector " + connectorName + " in instance " + instance.getName());
		}
		transaction().add((SQLConnectable) connector);
	}

	public void commit() throws PalioException {
		transaction().commit();
	}

	public void rollback() throws PalioException {
		transaction().rollback();
	}

	/** Ends the thread's transaction; what was not committed is rolled back. */
	public void transactionStop() throws PalioException {
		SQLTransaction.stop();
	}

	private static SQLTransaction transaction() throws PalioException {
		SQLTransaction transaction = SQLTransaction.get();
		if (transaction == null) {
			throw new PalioException("No transaction is open");
		}
		return transaction;
	}
}
