/*
 * Tests the global module from page code on two instances, "t" and "t2", that share one database.
 * Both are configured with useDefaultValue true and the override mail.host=localhost. Pages change
 * parameters through the module, while the test also changes p_global_params directly with SQL to
 * tell cached values apart from stored ones. notice builds page code that sends the designer
 * server a change or delete notice for a global; the test expects such a notice to make the module
 * drop its cached value.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.ServerTestSupport;

/**
 * The global module called from page code: parameters in p_global_params with their defaults,
 * the overrides of its configuration, its cache and the designer server's change notices (also
 * from a second instance on the same database).
 */
public class GlobalModuleTest extends ServerTestSupport {

	/**
	 * Binds the global module to g in page code.
	 */
	private static final String G = "<% def g = palio.Groovy.module('global') %>";

	@BeforeClass
	public static void startServer() throws Exception {
		String global = "<module name=\"global\" class=\"palio.modules.Global\"><param name=\"useDefaultValue\">true</param>"
				+ "<param name=\"parameters\">mail.host=localhost</param></module>";
		// Passing the same element twice adds the module both to "t" and to the second instance
		// "t2", which startServer(String, String) builds on the same database.
		startServer(global, global);
	}

	/** A notice of the designer server that the global changed (or was deleted). */
	private static String notice(String name, boolean deleted) {
		// A Groovy list holding the object id of the named global, looked up when the page runs.
		String ids = "[palio.services.designer.PalioMetaData.globals().getObjectId('" + name + "')]";
		// The ids go into the second argument for a change and into the third for a deletion; the
		// notice is then confirmed as delivered.
		return "<% palio.services.designer.DesignerServices.getPalioDesignerServer(instance).createExternalTransactionNotice(null, "
				+ (deleted ? "null, " + ids : ids + ", null") + ").confirmNoticeDelivered() %>";
	}

	@Test
	public void valuesWithTheirDefaults() throws Exception {
		// addParam takes name, value, default and description. With an empty value, get returns
		// the default 10 because useDefaultValue is on, while getParamValue with false prints the
		// empty stored value.
		assertEquals("10|10|true|[]|page size", run(G + "<% g.addParam('size', '', '10', 'page size'); g.addParam('on', 'true') %>"
				+ "${g.get('size')}|${g.getLong('size')}|${g.getBoolean('on')}|[${g.getParamValue('size', false)}]"
				+ "|${g.getParamDescription('size')}"));
		// An unknown name gives null from get and getLong, and false from getBoolean.
		assertEquals("null|null|false|null", run(G + "${g.get('none')}|${g.getLong('none')}|${g.getBoolean('none')}"
				+ "|${g.getParamDefaultValue('none')}"));
	}

	@Test
	public void theConfigurationWinsOverTheTable() throws Exception {
		// For get, the configured mail.host=localhost wins over the table; get('palio', ...) reads
		// the table's value, db.
		assertEquals("localhost|db", run(G + "<% g.addParam('mail.host', 'db') %>${g.get('mail.host')}|${g.get('palio', 'mail.host')}"));
	}

	@Test
	public void readValuesAreCachedUntilReloaded() throws Exception {
		run(G + "<% g.addParam('a', '1'); g.addParam('b', '1') %>");
		// Updating the table directly bypasses the module, so the next page still gets the cached
		// 1 until loadParams reads the table again.
		sql("update p_global_params set value = '2'");
		assertEquals("1|1", run(G + "${g.get('a')}|${g.get('b')}"));
		assertEquals("2|2", run(G + "<% g.loadParams() %>${g.get('a')}|${g.get('b')}"));
	}

	@Test
	public void ownChangeNoticeKeepsTheNewValueWhileTheDesignersEvicts() throws Exception {
		// Reading d puts it in the cache before the table changes.
		run(G + "<% g.addParam('c', '1'); g.addParam('d', '1'); g.get('d') %>");
		sql("update p_global_params set value = '3' where name = 'c'");
		// The module's own set writes 2 over the direct 3 and keeps 2 for both reads.
		assertEquals("2|2", run(G + "<% g.set('c', '2') %>${g.get('c')}|${g.get('palio', 'c')}"));
		sql("update p_global_params set value = '3'");
		// The second direct update is not seen: c stays at 2 and d at its cached 1.
		assertEquals("2|1", run(G + "${g.get('c')}|${g.get('d')}"));
		// A change notice for c and a delete notice for d are expected to evict both, so both
		// reads return the table's 3.
		assertEquals("3|3", run(G + notice("c", false) + notice("d", true) + "${g.get('c')}|${g.get('d')}"));
	}

	@Test
	public void aChangeOnOneInstanceIsReadOnTheOther() throws Exception {
		// t2 reads the value that t added, since both use the same table.
		assertEquals("A|A", run(G + "<% g.addParam('shared', 'A') %>${g.get('shared')}") + "|" + run2(G + "${g.get('shared')}"));
		// The setParamValue page prints nothing, so the concatenation is only t2's read, B.
		assertEquals("B", run(G + "<% g.setParamValue('shared', 'B') %>") + run2(G + "${g.get('shared')}"));
		// The same check in the other direction, from t2 to t.
		assertEquals("C", run2(G + "<% g.setParamValue('shared', 'C') %>") + run(G + "${g.get('shared')}"));
	}

	@Test
	public void addingAnExistingNameUpdatesIt() throws Exception {
		// A second addParam with an existing name replaces its value, default and description.
		assertEquals("2|20|new", run(G + "<% g.addParam('e', '1', '10', 'old'); g.addParam('e', '2', '20', 'new') %>"
				+ "${g.get('e')}|${g.getParamDefaultValue('e')}|${g.getParamDescription('e')}"));
		// get('e', false) prints the empty stored value, while get('e') falls back to the new
		// default 30.
		assertEquals("|30|d", run(G + "<% g.set('e', ''); g.setParamDefaultValue('e', '30'); g.setParamDescription('e', 'd') %>"
				+ "${g.get('e', false)}|${g.get('e')}|${g.getParamDescription('e')}"));
	}

	@Test
	public void renameAndRemove() throws Exception {
		// Renaming f to h prints true and leaves f unknown; renaming to an empty name prints null.
		assertEquals("true|null|5|null", run(G + "<% g.addParam('f', '5') %>${g.setParamName('f', 'h')}|${g.get('f')}|${g.get('h')}"
				+ "|${g.setParamName('h', '')}"));
		sql("update p_global_params set value = '6' where name = 'h'");
		// The first page's read cached h as 5, so the direct update to 6 is not seen; after
		// removeParam h reads null.
		assertEquals("5|null", run(G + "${g.get('h')}<% g.removeParam('h') %>|${g.get('h')}"));
	}

	@Test
	public void emptyNamesDoNothing() throws Exception {
		// addParam, set and removeParam ignore an empty name, and reading one gives null.
		assertEquals("null|null", run(G + "<% g.addParam(''); g.set('', 'x'); g.removeParam('') %>${g.get('')}|${g.getParamDefaultValue('')}"));
	}
}
