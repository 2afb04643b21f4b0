/*
 * Checks the copier's "code" and "news" jobs end to end. Before each test, open seeds a fresh pair
 * of databases with overlapping rows. The test then calls main through run, which captures
 * everything printed. It compares source and target tables as the strings that rows builds.
 * Further cases cover the merging of P_PRIVS, sequence resets, the -noMedia flag, rollback when
 * the target lacks a table, the usage message and the order SQLCopier.sortTree gives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs evvoTixCopier between two in-memory H2 databases made from schema.sql. */
public class evvoTixCopierTest {

	/**
	 * These are the tables the "code" job must leave identical to the source. snapshot skips the
	 * last one, because rollsBackOnFailure drops it from the target.
	 */
	private static final String[] CODE_TABLES = {"P_PAGES", "P_OBJECTS", "P_MEDIA", "P_MIME_TYPES", "P_TREE_TYPES", "P_PAGES_PRIVS"};
	/**
	 * This counter is shared by all tests and goes up by two per test (copier1/copier2, then
	 * copier3/copier4), so no test sees another's in-memory data.
	 */
	private static int databases;
	private String srcUrl, dstUrl;
	private Connection src, dst;

	@Before
	public void open() throws SQLException {
		// Oracle mode is needed for queries such as "select X.nextval from dual".
		// NON_KEYWORDS=VALUE lets VALUE be used as a column name.
		srcUrl = "jdbc:h2:mem:copier" + (++databases) + ";MODE=Oracle;NON_KEYWORDS=VALUE";
		dstUrl = "jdbc:h2:mem:copier" + (++databases) + ";MODE=Oracle;NON_KEYWORDS=VALUE";
		// these connections keep the databases alive while the copier connects and disconnects
		src = DriverManager.getConnection(srcUrl + ";INIT=RUNSCRIPT FROM 'classpath:schema.sql'", "sa", "");
		// Only these URLs carry INIT, so the schema is built once. The copier later connects with
		// the plain URLs to the databases already open.
		dst = DriverManager.getConnection(dstUrl + ";INIT=RUNSCRIPT FROM 'classpath:schema.sql'", "sa", "");
		// P_PRIVS ids 1 and 3 here overlap the target's 2 and 3, and id 3 has a different
		// description, so the copy's merging can be checked.
		exec(src, "insert into P_PRIVS (ID, NAME, DESCRIPTION) values (1, 'view', 'View'), (3, 'edit', 'Edit pages')",
				"insert into P_TREE_TYPES values (2, 1, 'sub', 'Sub', null), (1, null, 'root', 'Root', null)",
				"insert into P_MIME_TYPES values (1, 'html', 'text/html')",
				"insert into P_MEDIA values (1, 1, 1, timestamp '2024-01-02 03:04:05', 3, 'logo', 'Logo', 'logo.png', X'010203', null)",
				"insert into P_OBJECTS values (1, 2, 'N', date '2024-01-01', null, 'body', 'Body', 'Hello ${1 + 1}', null)",
				"insert into P_PAGES values (1, 2, null, 1, 1, 'N', 'N', 'N', 'Y', date '2024-01-01', null, 'home', 'Home')",
				"insert into P_PAGES_PRIVS values (1, 1)");
		// The target's id 7 rows in the code tables must vanish after a copy. Its P_PRIVS row 2
		// must survive.
		exec(dst, "insert into P_PRIVS (ID, NAME, DESCRIPTION) values (2, 'local', 'Local'), (3, 'edit', 'Edit')",
				"insert into P_TREE_TYPES values (7, null, 'old', 'Old', null)",
				"insert into P_MIME_TYPES values (7, 'text', 'text/plain')",
				"insert into P_MEDIA (ID, NAME, CONTENT) values (7, 'old', X'07')",
				"insert into P_OBJECTS (ID, NAME, TAG) values (7, 'old', 'old')",
				"insert into P_PAGES (ID, P_OBJECT_ID_BODY, NAME) values (7, 7, 'old')",
				"insert into P_PAGES_PRIVS values (2, 7)");
	}

	@After
	public void close() throws SQLException {
		src.close();
		dst.close();
	}

	@Test
	public void copiesCode() throws Exception {
		String out = run("code");
		// Sorting by the first two columns gives both databases the same row order, so the whole
		// tables compare as strings.
		for (String table : CODE_TABLES) assertEquals(table, rows(src, "select * from " + table + " order by 1, 2"), rows(dst, "select * from " + table + " order by 1, 2"));
		// P_PRIVS is merged rather than replaced: target-only row 2 stays, source row 1 is added,
		// and row 3 takes the source's "Edit pages".
		assertEquals("[[1, view, View], [2, local, Local], [3, edit, Edit pages]]", rows(dst, "select ID, NAME, DESCRIPTION from P_PRIVS order by ID"));
		// Each sequence restarts one past the highest copied id (3+1, 2+1, 1+1). The target's
		// deleted id 7 page does not count.
		assertEquals("[[4, 3, 2]]", rows(dst, "select P_PRIVS_S.nextval, P_TREE_TYPES_S.nextval, P_PAGES_S.nextval from dual"));
		assertTrue(out.contains("Commit."));
	}

	@Test
	public void keepsMediaWithNoMedia() throws Exception {
		exec(dst, "insert into P_MEDIA (ID, NAME, CONTENT) values (1, 'mine', X'01')");
		String out = run("code", "-noMedia");
		// With -noMedia the target's P_MEDIA rows stay as they were, source row 1 is not copied,
		// and P_MEDIA_S is not moved.
		assertEquals("[[1, mine], [7, old]]", rows(dst, "select ID, NAME from P_MEDIA order by ID"));
		assertEquals("[[1]]", rows(dst, "select P_MEDIA_S.nextval from dual"));
		assertTrue(out.contains("Commit."));
	}

	@Test
	public void copiesNews() throws Exception {
		String[] copied = {"N_CATEGORIES", "N_REGIONS", "N_MATTERS", "N_SECTIONS", "N_IMAGE_GROUPS", "N_IMAGE_GROUPS_PRIVS", "N_MEDIA_TYPES",
				"N_NEWS_CATEGORIES", "N_NEWS_REGIONS", "N_NEWS_IMAGES", "N_NEWS_MEDIA", "N_IMAGES", "N_MEDIA", "N_NEWS"};
		exec(src, "insert into N_CATEGORIES values (1, 'Sport')", "insert into N_REGIONS values (1, 'North', 'N')",
				"insert into N_MATTERS values (1, 'Local')", "insert into N_SECTIONS values (1, 'Main', null)",
				"insert into N_IMAGE_GROUPS values (2, 1, 'Sub'), (1, null, 'Root')", "insert into N_IMAGE_GROUPS_PRIVS values (1, 2, 'rw')",
				"insert into N_MEDIA_TYPES values (1, 'pdf', 'PDF')", "insert into N_NEWS (ID, USER_ID, TITLE, CONTENT) values (1, 1, 'News', 'Text')",
				"insert into N_IMAGES (ID, USER_ID, NAME, CONTENT) values (5, 1, 'photo', X'0102')", "insert into N_MEDIA (ID, USER_ID, NAME, CONTENT) values (6, 1, 'file', X'03')",
				"insert into N_NEWS_CATEGORIES values (1, 1, 'Y')", "insert into N_NEWS_REGIONS values (1, 1, 'Y')",
				"insert into N_NEWS_IMAGES values (1, 5, 'Y', 1, 'Photo')", "insert into N_NEWS_MEDIA values (1, 6, 'Y', 2, 'File')");
		exec(dst, "insert into N_CATEGORIES values (9, 'Old')", "insert into N_NEWS_CATEGORIES values (9, 9, 'N')",
				"insert into N_REGIONS values (9, 'Old', 'O')", "insert into N_NEWS_REGIONS values (9, 9, 'N')",
				"insert into N_NEWS (ID, TITLE) values (9, 'Old')", "insert into N_IMAGES (ID, NAME) values (9, 'old')",
				"insert into N_USERS_SECTIONS values (1, 9)");
		String out = run("news");
		for (String table : copied) assertEquals(table, rows(src, "select * from " + table + " order by 1, 2"), rows(dst, "select * from " + table + " order by 1, 2"));
		// N_USERS_SECTIONS has no source rows, so its target row is removed.
		assertEquals("[[0]]", rows(dst, "select count(*) from N_USERS_SECTIONS"));
		// Traced from the source ids: N_CATEGORIES max 1 gives 2, N_IMAGE_GROUPS max 2 gives 3,
		// N_IMAGES max 5 gives 6, and N_NEWS max 1 gives 2. The target's id 9 rows are ignored.
		assertEquals("[[2, 3, 6, 2]]", rows(dst, "select N_CAT_S.nextval, N_IG_S.nextval, N_IMA_S.nextval, N_NEW_S.nextval from dual"));
		assertTrue(out.contains("Commit."));
		assertFalse(out.contains("Error:"));
	}

	@Test
	public void printsUsageForFewArguments() throws Exception {
		// main ends the JVM, so it runs in a child JVM
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "evvoTixCopier", "code")
				.redirectErrorStream(true).start();
		// The \A delimiter makes the whole merged stdout and stderr one token. Usage exits with
		// status 0.
		String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
		assertEquals(0, p.waitFor());
		assertTrue(out, out.contains("evvoTixCopier option jdbc_address_from"));
	}

	@Test
	public void rollsBackOnFailure() throws Exception {
		// Without this table the copy fails after earlier tables were already changed in the same
		// transaction.
		exec(dst, "drop table P_PAGES_PRIVS");
		// P_PAGES_PRIVS can't be read any more, so snapshot leaves it out.
		String before = snapshot(dst);
		String out = run("code");
		assertTrue(out.contains("Rollback."));
		assertFalse(out.contains("Commit."));
		// The target is byte-for-byte as before, so every earlier delete and insert was undone.
		assertEquals(before, snapshot(dst));
	}

	@Test
	public void sortTreePutsParentsFirst() {
		// Each row is {id, parent}. Id 4 points at 99, which is absent, and ids 5 and 6 point at
		// each other.
		LinkedList rows = new LinkedList(Arrays.asList(new Object[][] {{3L, 2L}, {6L, 5L}, {2L, 1L}, {1L, null}, {5L, 6L}, {4L, 99L}}));
		LinkedList ids = new LinkedList();
		// sortTree gets the id column 0 and the parent column 1.
		for (Object row : SQLCopier.sortTree(rows, 0, 1)) ids.add(((Object[])row)[0]);
		// roots (no parent, or a parent not among the rows), then each level; a cycle comes last
		assertEquals(Arrays.asList(1L, 4L, 2L, 3L, 6L, 5L), ids);
	}

	private String run(String job, String... flags) throws Exception {
		// The order is job, source URL, user and password, then target URL, user and password.
		// Flags follow from index 7. The URLs lack INIT, so the schema is not run again.
		String[] args = {job, srcUrl, "sa", "", dstUrl, "sa", ""};
		args = Arrays.copyOf(args, 7 + flags.length);
		System.arraycopy(flags, 0, args, 7, flags.length);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream out = System.out, err = System.err;
		System.setOut(new PrintStream(buffer, true));
		// stderr goes to the same buffer, so "Rollback." and "Error:" are caught whichever stream
		// prints them. The finally block restores both streams even if main throws.
		System.setErr(System.out);
		try {
			evvoTixCopier.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString();
	}

	private static String snapshot(Connection c) throws SQLException {
		String s = rows(c, "select * from P_PRIVS order by 1");
		for (int i = 0; i < CODE_TABLES.length - 1; i++) s += rows(c, "select * from " + CODE_TABLES[i] + " order by 1");
		return s;
	}

	private static String rows(Connection c, String sql) throws SQLException {
		Statement st = c.createStatement();
		try {
			// SQLCopier.read gives one array per row, so deepToString yields text such as "[[1,
			// view, View]]".
			return Arrays.deepToString(SQLCopier.read(st, sql).toArray());
		} finally {
			st.close();
		}
	}

	private static void exec(Connection c, String... sqls) throws SQLException {
		Statement st = c.createStatement();
		for (String sql : sqls) st.execute(sql);
		st.close();
	}
}
