/*
 * Runs SQL on one JDBC database and returns rows as Object arrays. Each statement gets a
 * connection from connect: first the one SQLTransaction returns for this connector, else an idle
 * one, else a new DriverManager connection. It binds parameters in prepare and hands the
 * connection to release in a finally block, so the connection goes back even when the statement
 * fails. Reads go through query, which maps each column value with convert. Every SQLException
 * becomes a PalioException whose message is the connector name, the driver's message and the SQL
 * in brackets.
 */
package palio.connectors;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;

import palio.PalioException;

/**
 * One JDBC database of an instance.
 */
public class SQLConnectable {

    private final String name;
    private final String url;
    private final String user;
    private final String password;
    /** Idle connections, used again by the next statement. */
    private final java.util.Queue<Connection> idle = new java.util.concurrent.ConcurrentLinkedQueue<>();

    public SQLConnectable(String name, String url, String user, String password) {
        this.name = name;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    /** A new connection, or the one of the thread's transaction this connector is added to. */
    private Connection connect() throws SQLException {
        Connection connection = SQLTransaction.connection(this);
        if (connection == null) {
            connection = idle.poll();
        }
        return connection != null ? connection : open();
    }

    Connection open() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    private void release(Connection connection) throws SQLException {
        // Connections that SQLTransaction.holds reports stay with it and never enter the idle
        // queue that connect polls.
        if (!SQLTransaction.holds(connection)) {
            idle.add(connection);
        }
    }

    public LinkedList<Object[]> read(String sql, Object[] params) throws PalioException {
        return read(sql, params, null);
    }

    /**
     * @param types one entry per result column: "String", "Long", "BigDecimal", "Date" or null for
     *              the default mapping
     */
    public LinkedList<Object[]> read(String sql, Object[] params, Object[] types) throws PalioException {
        return query(sql, params, types, false);
    }

    public Object[] readLine(String sql) throws PalioException {
        return readLine(sql, null, null);
    }

    public Object[] readLine(String sql, Object[] params) throws PalioException {
        return readLine(sql, params, null);
    }

    public Object[] readLine(String sql, Object[] params, Object[] types) throws PalioException {
        // With first set, query stops after one row; the result is null when the query returns no
        // row.
        LinkedList<Object[]> rows = query(sql, params, types, true);
        return rows.isEmpty() ? null : rows.getFirst();
    }

    public void write(String sql, Object[] params) throws PalioException {
        try {
            Connection connection = connect();
            // try-with-resources closes the statement before the finally block gives the
            // connection back.
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                statement.executeUpdate();
            } finally {
                release(connection);
            }
        } catch (SQLException e) {
            throw new PalioException(name + ": " + e.getMessage() + " [" + sql + ']', e);
        }
    }

    /** The next value of the named sequence. */
    public Long getSequence(String sequence) throws PalioException {
        // The "Long" type makes convert turn whatever number the driver returns into a Long. The
        // sequence name is put into the SQL text, not bound as a parameter.
        return (Long) readLine("select " + sequence + ".nextval from dual", null, new Object[] {"Long"})[0];
    }

    private LinkedList<Object[]> query(String sql, Object[] params, Object[] types, boolean first) throws PalioException {
        try {
            Connection connection = connect();
            try (PreparedStatement statement = prepare(connection, sql, params); ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                int count = meta.getColumnCount();
                LinkedList<Object[]> rows = new LinkedList<>();
                while (rs.next()) {
                    Object[] row = new Object[count];
                    for (int i = 0; i < count; i++) {
                        // A types array shorter than the column count leaves the later columns to
                        // the default mapping.
                        Object type = types != null && i < types.length ? types[i] : null;
                        row[i] = convert(rs.getObject(i + 1), type, meta.getColumnType(i + 1), meta.getScale(i + 1));
                    }
                    rows.add(row);
                    if (first) {
                        break;
                    }
                }
                return rows;
            } finally {
                release(connection);
            }
        } catch (SQLException e) {
            throw new PalioException(name + ": " + e.getMessage() + " [" + sql + ']', e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object value = params[i];
                // A plain java.util.Date is bound as a Timestamp, so the time of day is kept.
                if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Timestamp)) {
                    value = new java.sql.Timestamp(((java.util.Date) value).getTime());
                }
                if (value == null) {
                    // setObject cannot infer a type from null, so null is bound through setNull
                    // with Types.NULL.
                    statement.setNull(i + 1, Types.NULL);
                } else {
                    statement.setObject(i + 1, value);
                }
            }
        }
        return statement;
    }

    private static Object convert(Object value, Object type, int sqlType, int scale) throws SQLException {
        if (value == null) {
            return null;
        }
        // LOBs are read whole into a String or a byte array, so a row holds no driver LOB objects.
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            value = clob.getSubString(1, (int) clob.length());
        } else if (value instanceof java.sql.Blob) {
            java.sql.Blob blob = (java.sql.Blob) value;
            value = blob.getBytes(1, (int) blob.length());
        } else if (value instanceof java.util.Date) {
            // Copies any Date subclass, Timestamp and java.sql.Date included, into a plain
            // java.util.Date with the same millisecond time.
            value = new java.util.Date(((java.util.Date) value).getTime());
        } else if (value instanceof java.time.temporal.TemporalAccessor) {
            value = convertTemporal(value);
        }
        // An explicit type overrides the default mapping. "Long" and "BigDecimal" parse text after
        // trim, so " 42 " gives 42L, and non-numeric text throws NumberFormatException. "Date"
        // returns the value unchecked.
        if ("String".equals(type)) {
            return value instanceof byte[] ? new String((byte[]) value) : value.toString();
        } else if ("Long".equals(type)) {
            return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
        } else if ("BigDecimal".equals(type)) {
            return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
        } else if ("Date".equals(type)) {
            return value;
        }
        // By default, whole numbers become Long and other numbers BigDecimal. A BigDecimal 12.00
        // from a column of scale 0 strips to 12 with scale 0 and becomes 12L. The same value from
        // a column of scale 2, or from a DOUBLE, FLOAT or REAL column, stays a BigDecimal. A
        // Double 1.5 becomes BigDecimal 1.5 through its string form.
        if (value instanceof Number && !(value instanceof Long)) {
            boolean whole = value instanceof Integer || value instanceof Short || value instanceof Byte
                    || value instanceof java.math.BigInteger
                    || (value instanceof BigDecimal && ((BigDecimal) value).stripTrailingZeros().scale() <= 0
                        && sqlType != Types.DOUBLE && sqlType != Types.FLOAT && sqlType != Types.REAL && scale <= 0);
            if (whole) {
                // For a BigInteger beyond the long range, longValue keeps only the low 64 bits.
                return ((Number) value).longValue();
            }
            return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
        }
        return value;
    }

    private static Object convertTemporal(Object value) {
        // OffsetDateTime becomes a java.util.Date at the same instant. LocalDateTime and LocalDate
        // become a Timestamp and a java.sql.Date in the JVM's default zone. Other temporal types
        // are returned unchanged. These results are not copied into a plain Date, because that
        // branch in convert comes first.
        if (value instanceof java.time.OffsetDateTime) {
            return java.util.Date.from(((java.time.OffsetDateTime) value).toInstant());
        }
        if (value instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        if (value instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) value);
        }
        return value;
    }
}
