package palio.connectors;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import palio.PalioException;

/**
 * A transaction bound to the current thread: connectors added to it use one connection each until
 * commit or rollback.
 */
public final class SQLTransaction {

    private static final ThreadLocal<SQLTransaction> CURRENT = new ThreadLocal<>();

    private final Map<SQLConnectable, Connection> connections = new HashMap<>();

    private SQLTransaction() {
    }

    /** The thread's transaction, or null. */
    public static SQLTransaction get() {
        return CURRENT.get();
    }

    /** Opens a transaction for the thread (or returns the one open). */
    public static SQLTransaction start() {
        SQLTransaction transaction = CURRENT.get();
        if (transaction == null) {
            transaction = new SQLTransaction();
            CURRENT.set(transaction);
        }
        return transaction;
    }

    /** Ends the thread's transaction: what was not committed is rolled back. */
    public static void stop() throws PalioException {
        SQLTransaction transaction = CURRENT.get();
        CURRENT.remove();
        if (transaction != null) {
            try {
                transaction.rollback();
            } finally {
                for (Connection connection : transaction.connections.values()) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        // already rolled back
                    }
                }
            }
        }
    }

    static boolean holds(Connection connection) {
        SQLTransaction transaction = CURRENT.get();
        return transaction != null && transaction.connections.containsValue(connection);
    }

    static Connection connection(SQLConnectable connector) {
        SQLTransaction transaction = CURRENT.get();
        return transaction == null ? null : transaction.connections.get(connector);
    }

    /** Makes the connector work in this transaction. */
    public void add(SQLConnectable connector) throws PalioException {
        if (!connections.containsKey(connector)) {
            try {
                Connection connection = connector.open();
                connection.setAutoCommit(false);
                connections.put(connector, connection);
            } catch (SQLException e) {
                throw new PalioException(e);
            }
        }
    }

    public void commit() throws PalioException {
        try {
            for (Connection connection : connections.values()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }

    public void rollback() throws PalioException {
        try {
            for (Connection connection : connections.values()) {
                connection.rollback();
            }
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }
}
