import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * JDBC helpers of evvoTixCopier: reads rows from the source database and writes them to the
 * destination, which is one transaction (autoCommit off) until the caller commits.
 */
public final class SQLCopier {

	/** Whether the destination is an Oracle database (LOBs are then written after the insert). */
	private static boolean oracleDestination;

	public static Connection getSourceConnection(String url, String user, String password) throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	public static Connection getDestinationConnection(String url, String user, String password) throws SQLException {
		Connection connection = DriverManager.getConnection(url, user, password);
		connection.setAutoCommit(false);
		oracleDestination = connection.getMetaData().getDatabaseProductName().toLowerCase().contains("oracle");
		return connection;
	}

	/** 1 for an Oracle destination (inserts EMPTY_BLOB()/EMPTY_CLOB(), then writeBlob/writeClob), 0 otherwise. */
	public static int getDriverOutType() {
		return oracleDestination ? 1 : 0;
	}

	public static LinkedList read(Statement statement, String sql) throws SQLException {
		return read(statement, null, sql);
	}

	/**
	 * Rows of the query as Object[]: whole numbers of columns without decimals as Long, BLOBs as
	 * byte[], CLOBs as String, the rest as the driver gives them. Prints the row count under label.
	 */
	public static LinkedList read(Statement statement, String label, String sql) throws SQLException {
		LinkedList rows = new LinkedList();
		ResultSet rs = statement.executeQuery(sql);
		try {
			ResultSetMetaData md = rs.getMetaData();
			int count = md.getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[count];
				for (int i = 0; i < count; i++) {
					Object o = rs.getObject(i + 1);
					if (o instanceof Blob) o = ((Blob)o).getBytes(1, (int)((Blob)o).length());
					else if (o instanceof Clob) o = ((Clob)o).getSubString(1, (int)((Clob)o).length());
					// scale 0, or -127: Oracle's NUMBER without precision
					else if (o instanceof Number && !(o instanceof Double || o instanceof Float) && md.getScale(i + 1) <= 0
							&& new BigDecimal(o.toString()).stripTrailingZeros().scale() <= 0) o = Long.valueOf(((Number)o).longValue());
					row[i] = o;
				}
				rows.add(row);
			}
		} finally {
			rs.close();
		}
		if (label != null) System.out.println("\t Reading " + label + ": " + rows.size() + " rows");
		return rows;
	}

	/** Copies the columns of table from the source to the destination; returns the rows read. */
	public static LinkedList copy(Statement from, Connection to, String table, String columns, String placeholders, int[] positions) throws SQLException {
		LinkedList rows = read(from, table, "select " + columns + " from " + table);
		write(to, table, "insert into " + table + " (" + columns + ") values (" + placeholders + ")", rows.iterator(), positions, true);
		return rows;
	}

	/**
	 * Runs insertSql once per row, binding the row's values at positions (all of them when
	 * positions is null). dots: print a dot per row written.
	 */
	public static void write(Connection to, String label, String insertSql, Iterator rows, int[] positions, boolean dots) throws SQLException {
		System.out.print("\t Writing " + label + ": ");
		int count = 0;
		PreparedStatement ps = to.prepareStatement(insertSql);
		try {
			while (rows.hasNext()) {
				Object[] row = (Object[])rows.next();
				int n = positions == null ? row.length : positions.length;
				for (int i = 0; i < n; i++) {
					Object value = row[positions == null ? i : positions[i]];
					if (value == null) ps.setNull(i + 1, Types.VARCHAR);
					else ps.setObject(i + 1, value);
				}
				ps.executeUpdate();
				count++;
				if (dots) System.out.print('.');
			}
		} finally {
			ps.close();
		}
		System.out.println(" " + count + " rows");
	}

	/** Orders rows so that each parent precedes its children; roots (parent null or not among the rows) first. */
	public static LinkedList sortTree(LinkedList rows, int idPos, int parentPos) {
		Set ids = new HashSet();
		for (Iterator it = rows.iterator(); it.hasNext();) ids.add(((Object[])it.next())[idPos]);
		Set placed = new HashSet();
		LinkedList sorted = new LinkedList(), rest = new LinkedList(rows);
		while (!rest.isEmpty()) {
			LinkedList level = new LinkedList();
			for (Iterator it = rest.iterator(); it.hasNext();) {
				Object[] row = (Object[])it.next();
				Object parent = row[parentPos];
				if (parent == null || !ids.contains(parent) || placed.contains(parent)) {
					level.add(row);
					it.remove();
				}
			}
			// rows in a cycle have no placeable parent: keep them last, as they came
			if (level.isEmpty()) {
				level = rest;
				rest = new LinkedList();
			}
			for (Iterator it = level.iterator(); it.hasNext();) placed.add(((Object[])it.next())[idPos]);
			sorted.addAll(level);
		}
		return sorted;
	}

	/** Writes row[position] into the BLOB column of the row whose ID is row[0]. */
	public static void writeBlob(Statement statement, String table, String column, Iterator rows, int position) throws SQLException {
		writeLob(statement, table, column, rows, position);
	}

	/** Writes row[position] into the CLOB column of the row whose ID is row[0]. */
	public static void writeClob(Statement statement, String table, String column, Iterator rows, int position) throws SQLException {
		writeLob(statement, table, column, rows, position);
	}

	private static void writeLob(Statement statement, String table, String column, Iterator rows, int position) throws SQLException {
		System.out.print("\t Writing " + table + "." + column + ": ");
		PreparedStatement ps = statement.getConnection().prepareStatement("select ID, " + column + " from " + table + " where ID = ? for update",
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
		try {
			while (rows.hasNext()) {
				Object[] row = (Object[])rows.next();
				if (row[position] == null) continue;
				ps.setObject(1, row[0]);
				ResultSet rs = ps.executeQuery();
				try {
					if (rs.next()) {
						if (row[position] instanceof byte[]) rs.updateBytes(2, (byte[])row[position]);
						else rs.updateString(2, row[position].toString());
						rs.updateRow();
						System.out.print('.');
					}
				} finally {
					rs.close();
				}
			}
		} finally {
			ps.close();
		}
		System.out.println();
	}

	/** Moves sequence past the highest ID of table, then commits. */
	public static void sequencer(Connection connection, Statement statement, String table, String sequence) throws SQLException {
		long max = longValue(statement, "select nvl(max(ID), 0) from " + table);
		if (!oracleDestination) statement.execute("alter sequence " + sequence + " restart with " + (max + 1));
		else {
			// Oracle cannot restart a sequence: one step as large as the gap, then back to steps of 1
			long next = longValue(statement, "select " + sequence + ".nextval from dual");
			if (max > next) {
				statement.execute("alter sequence " + sequence + " increment by " + (max - next));
				longValue(statement, "select " + sequence + ".nextval from dual");
				statement.execute("alter sequence " + sequence + " increment by 1");
			}
		}
		connection.commit();
		System.out.println("\t " + sequence + ": past " + max);
	}

	private static long longValue(Statement statement, String sql) throws SQLException {
		ResultSet rs = statement.executeQuery(sql);
		try {
			rs.next();
			return rs.getLong(1);
		} finally {
			rs.close();
		}
	}
}
