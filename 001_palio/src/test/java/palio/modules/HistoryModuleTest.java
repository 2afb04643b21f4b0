/*
 * Tests the history module through Groovy page code run on a test server. Each test calls
 * recordChange, recordChanged or a modify helper, then reads the written records of p_history or
 * h_log back through the data connector and compares them as text. The module, the items table,
 * h_log and its sequence are set up once before all tests. Each test reads its own row_id (1, 2 or
 * 10 to 13), so records written by other tests to the same table never appear in its results.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.ServerTestSupport;

/**
 * The history module called from page code: records of changed values in p_history (or another
 * history table), with the tokens that mark the first and last record of each new value, and
 * changes of a row that record themselves.
 */
public class HistoryModuleTest extends ServerTestSupport {

	/**
	 * Prefix that binds h to the history module; every snippet that calls h starts with it.
	 */
	private static final String H = "<% def h = palio.Groovy.module('history') %>";

	@BeforeClass
	public static void startServer() throws Exception {
		startServer("<module name=\"history\" class=\"palio.modules.History\"/>");
		sql("create table items (id number(19) primary key, name varchar2(100), born date)");
		sql("insert into items values (1, 'Ann', date '2000-01-02')");
		// The condition 1 = 0 matches no row, so h_log gets the columns of p_history and none of
		// its records.
		sql("create table h_log as select * from p_history where 1 = 0");
		sql("create sequence h_log_s");
	}

	/** The columns of the history records of the row, oldest first. */
	private static String records(String table, String columns, long row) throws Exception {
		// Reads the given columns of every record of one row_id, ordered by id so the oldest comes
		// first, and joins each record's values with commas. Groovy then prints the list with ", "
		// between records, for example "[-1, 0, 2]".
		return run("${instance.dataConnector.read('select " + columns + " from " + table + " where row_id = ? order by id',"
				+ " [" + row + "L] as Object[]).collect { it.join(',') }}");
	}

	@Test
	public void changeIsRecordedOnlyWhenTheValueDiffers() throws Exception {
		// The second call passes 'b' as both the old and the new value, so it prints null and
		// writes nothing. The mixed-case names of the first call are stored in lower case, as the
		// next assertion shows.
		String id = run(H + "${h.recordChange('Items', 'Name', 10L, 'a', 'b', 5L)}|${h.recordChange('items', 'name', 10L, 'b', 'b', 5L)}");
		// The expected text reuses the id printed by the first call, so only the null of the
		// second call is fixed here.
		assertEquals(id.split("\\|")[0] + "|null", id);
		assertEquals("[5,items,name,a,b,-2,null]", records("p_history", "creation_user_id, resource_name, field_name, old_value,"
				+ " new_value, token, extra_id", 10));
	}

	@Test
	public void tokensMarkTheFirstAndLastRecordOfANewValue() throws Exception {
		// The old and new values are equal here too, yet all three calls leave a record once the
		// extra arguments null and 'Y' are passed. The first record gets token -1, the middle one
		// 0 and the last one 2.
		run(H + "<% 3.times { h.recordChange('items', 'name', 11L, 'x', 'x', 5L, null, 'Y') } %>");
		assertEquals("[-1, 0, 2]", records("p_history", "token", 11));
	}

	@Test
	public void modifyWithHistoryTakesTheOldValueFromTheRow() throws Exception {
		// eve's session makes the record carry a user id. The new value loses its outer blanks,
		// and the blanks and tab inside it shrink to one space.
		run(H + "<% u.addUser('eve', 'pw'); u.createSession('eve'); h.modifyAndTrimH('items', 'name', 1L, '  Ann \\t Lee ') %>");
		assertEquals("Ann Lee", run("${instance.dataConnector.readLine('select name from items where id = 1')[0]}"));
		// The old value, Ann, is read from the items row, because none is passed.
		assertEquals("[Ann,Ann Lee,true]", records("p_history", "old_value, new_value, creation_user_id is not null", 1));
	}

	@Test
	public void dateChangesGoThroughTheFormat() throws Exception {
		sql("insert into items values (2, 'Bob', date '1990-05-06')");
		// The stored date 1990-05-06 is written to the record as 06.05.1990, in the same pattern
		// as the new value.
		run(H + "<% h.modifyDateH('items', 'born', 2L, '06.07.1991', 'DD.MM.YYYY', 5L) %>");
		assertEquals("[06.05.1990,06.07.1991]", records("p_history", "old_value, new_value", 2));
		assertEquals("1991-07-06", run("${instance.dataConnector.readLine(\"select to_char(born, 'YYYY-MM-DD') from items where id = 2\")[0]}"));
	}

	@Test
	public void anotherTableAndConnectorWithExtraId() throws Exception {
		// This form names the connector and the history table. The apostrophe is removed from the
		// old value, the empty new value is stored as null, and 7 goes to extra_id.
		run(H + "<% h.recordChange('palio', 'h_log', 'items', 'name', 12L, \"it's\", '', 5L, 7L, null) %>");
		assertEquals("[its,null,7,-2]", records("h_log", "old_value, new_value, extra_id, token", 12));
		// An empty table name or a null row id makes the call print null and write nothing.
		assertEquals("null|null", run(H + "${h.recordChange('', 'name', 12L, 'a', 'b', 5L)}|${h.recordChange('items', 'name', null, 'a', 'b', 5L)}"));
	}

	@Test
	public void deprecatedRecordChanged() throws Exception {
		// Two identical calls produce two records: the first gets token -1 and the last gets token
		// 2, each with extra id 8.
		run(H + "<% 2.times { h.recordChanged('h_log', 'items', 'name', 13L, 'a', 'b', 5L, 8L) } %>");
		assertEquals("[-1,8, 2,8]", records("h_log", "token, extra_id", 13));
	}
}
