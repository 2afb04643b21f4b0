/*
 * Runs the nbp module inside a real server and checks what its pages print. The server, with two
 * instances "t" and "bad" on one in-memory database, is started once for the class. Each test
 * clears the NBP_ tables first. run stores the test's code as a new page, fetches it over HTTP and
 * returns the text. Most tests begin with DOWNLOAD, so later calls read the table just stored.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.PalioServer;

/**
 * The nbp module called from page code on a running server, reading the stand-in exchange-rate
 * site in stubs/nbp (table 063/A/NBP/2024 of 2024-03-29: USD 3.5, EUR 4.2, 100 HUF 0.0312).
 * Instance "bad" shares the database and reads a table whose second position has no rate.
 */
public class NBPTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the server and
	 * db share it. The escaped semicolon keeps both RUNSCRIPT commands inside INIT instead of
	 * ending the URL option.
	 */
	private static final String URL = "jdbc:h2:mem:nbp;MODE=Oracle;DB_CLOSE_DELAY=-1;"
			+ "INIT=RUNSCRIPT FROM 'classpath:schema.sql'\\;RUNSCRIPT FROM 'classpath:nbp-schema.sql'";
	private static final String NBP = "<% def n = palio.Groovy.module('nbp'); def sql = palio.Groovy.module('sql');"
			+ " def f = new java.text.SimpleDateFormat('yyyy-MM-dd'); def d = { f.parse(it) } %>";
	private static final String DOWNLOAD = "<% n.downloadCurrentExchangeRates() %>";

	private static Server server;
	private static Connection db;
	private static String base;
	/**
	 * Ids are never reset, because p_objects and p_pages are not cleared between tests. Each run
	 * takes the next two, so the first call uses object 1 and page 2, and the next uses 3 and 4.
	 */
	private static long ids;

	@BeforeClass
	public static void startServer() throws Exception {
		// This summary page links xml/b.xml relative to the instance's nbpBaseUrl. Its first
		// position, CHF, has a rate, so aPositionWithoutRateRollsTheWholeTableBack shows that even
		// valid positions are not kept.
		File bad = Files.createTempDirectory("nbp").toFile();
		new File(bad, "xml").mkdir();
		write(new File(bad, "kursya.html"), "<a href=\"xml/b.xml\">XML</a>");
		write(new File(bad, "xml/b.xml"), "<tabela_kursow><numer_tabeli>064/A/NBP/2024</numer_tabeli><data_publikacji>2024-04-02</data_publikacji>"
				+ "<pozycja><przelicznik>1</przelicznik><kod_waluty>CHF</kod_waluty><kurs_sredni>4,4</kurs_sredni></pozycja>"
				+ "<pozycja><przelicznik>1</przelicznik><kod_waluty>GBP</kod_waluty></pozycja></tabela_kursow>");
		// The first %s is the instance name and the second the nbpBaseUrl. Both instances use the
		// same connector URL, so they share the NBP_ tables.
		String instance = "<instance name=\"%s\"><connector name=\"palio\" url=\"" + URL + "\" user=\"sa\" password=\"\"/>"
				+ "<module name=\"nbp\" class=\"palio.modules.NBP\"><param name=\"nbpBaseUrl\">%s</param></module>"
				+ "<module name=\"sql\" class=\"palio.modules.Sql\"/><module name=\"chart\" class=\"palio.modules.Chart\"/></instance>";
		File config = File.createTempFile("nbp", ".xml");
		config.deleteOnExit();
		// Port 0 lets the server choose a free port, read back from its first connector below.
		// "file:../stubs/nbp/" is resolved against the tests' working directory.
		write(config, "<server charset=\"UTF-8\"><http port=\"0\"/>" + String.format(instance, "t", "file:../stubs/nbp/")
				+ String.format(instance, "bad", bad.toURI()) + "</server>");
		server = PalioServer.start(config.getPath());
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/html.run?_Instance=";
		db = DriverManager.getConnection(URL, "sa", "");
		// Every page inserted by run refers to mime type 1. The row is inserted once, since
		// emptyTables leaves p_mime_types alone.
		sql("insert into p_mime_types (id, name, value) values (1, 'html', 'text/html')");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
		db.close();
	}

	@Before
	public void emptyTables() throws Exception {
		// Rates go first, then quotes, then currencies, so each test downloads into empty tables.
		sql("delete from NBP_EXCHANGE_RATES");
		sql("delete from NBP_QUOTES");
		sql("delete from NBP_CURRENCIES");
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static void sql(String sql, Object... params) throws Exception {
		try (PreparedStatement statement = db.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			statement.execute();
		}
	}

	/** Runs the code (n: nbp, sql: sql, f: date format, d: date parser) as a page of the instance. */
	private static String run(String instance, String code) throws Exception {
		long object = ++ids, page = ++ids;
		sql("insert into p_objects (id, code, name, tag) values (?, ?, ?, ?)", object, "o" + object, "o", NBP + code);
		sql("insert into p_pages (id, code, name, p_object_id_body, p_mime_type_id, is_protected, no_checksum)"
				+ " values (?, ?, ?, ?, 1, 'N', 'Y')", page, "p" + page, "p", object);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The page is read as bytes and decoded as UTF-8, the charset given in the server config.
		try (InputStream in = new URL(base + instance + "&_PageID=" + page).openStream()) {
			for (int b; (b = in.read()) >= 0;) {
				out.write(b);
			}
		}
		return out.toString("UTF-8");
	}

	private static String run(String code) throws Exception {
		return run("t", code);
	}

	@Test
	public void xmlUrlIsTheLastXmlLinkOfTheSummaryPage() throws Exception {
		assertEquals("file:../stubs/nbp/xml/a063z240329.xml", run("${n.getXMLURL()}"));
	}

	@Test
	public void downloadStoresTheTableAndItsRates() throws Exception {
		// Asking for 2024-04-01 returns the 2024-03-29 table, the latest one not after that date.
		// Each rate row is code, multiplier, rate, change and rate again. The change is 0 because
		// no earlier table exists.
		assertEquals("063/A/NBP/2024 2024-03-29|EUR 1 4.2000 0 4.2000,USD 1 3.5000 0 3.5000,HUF 100 0.0312 0 0.0312|euro",
				run(DOWNLOAD + "<% def q = n.getQuote(d('2024-04-01')) %>${q[1]} ${f.format(q[0])}"
						+ "|${n.getExchangeRates(d('2024-04-01')).collect { it.join(' ') }.join(',')}"
						+ "|${sql.readLine('select NAME from NBP_CURRENCIES where CODE=?', ['EUR'] as Object[])[0]}"));
	}

	@Test
	public void convertGoesThroughPln() throws Exception {
		// Traced: HUF 0.0312 per 100 is 0.000312 per unit. 100 PLN divided by 4.2 gives 23.81. 10
		// EUR times 4.2 gives 42.00. 10 EUR at 4.2 then divided by USD 3.5 gives 12.00, with
		// 2024-03-30 falling back to the 2024-03-29 table. 10000 HUF times 0.000312 gives 3.12.
		assertEquals("0.000312|23.81|42.00|12.00|3.12", run(DOWNLOAD + "${n.getExchangeRate('HUF', d('2024-03-29'))}|${n.convert(100.0, 'PLN', 'EUR')}"
				+ "|${n.convert(10.0, 'EUR', 'PLN')}|${n.convert(10.0, 'EUR', 'USD', d('2024-03-30'))}|${n.convert(10000.0, 'HUF', 'PLN')}"));
	}

	@Test
	public void importedArchiveGivesPreviousRatesAndTheChart() throws Exception {
		File file = File.createTempFile("nbp", ".csv");
		file.deleteOnExit();
		write(file, "1,EUR,2024-03-27,4.0000,3.9000,061/A/NBP/2024\n1,EUR,2024-03-28,4.1000,4.0000,062/A/NBP/2024\n");
		String archive = "${n.getExchangeRatesArchive('EUR', %s).collect { f.format(it[0]) + ' ' + it[1] + ' ' + it[3] }.join(',')}";
		// Archive rows come newest first, and null leaves a bound open. Both bounds are inclusive,
		// so 2024-03-28 to 2024-03-28 gives one row. Each change is the difference from the
		// previous rate: 4.2−4.1, 4.1−4.0, and 4.0−3.9 taken from the file's fifth column. USD's
		// change stays 0 because the imported file holds only EUR.
		assertEquals("2024-03-29 4.2000 0.1000,2024-03-28 4.1000 0.1000,2024-03-27 4.0000 0.1000|2024-03-29 4.2000 0.1000,2024-03-28 4.1000 0.1000"
				+ "|2024-03-28 4.1000 0.1000|2024-03-28 4.1000 0.1000,2024-03-27 4.0000 0.1000|0", run("<% n.importFromFile('" + file.getPath().replace("\\", "/") + "') %>" + DOWNLOAD
						+ String.format(archive, "null, null") + "|" + String.format(archive, "d('2024-03-28'), null")
						+ "|" + String.format(archive, "d('2024-03-28'), d('2024-03-28')") + "|" + String.format(archive, "null, d('2024-03-28')")
						+ "|${n.getExchangeRates(d('2024-03-29')).find { it[0] == 'USD' }[3]}"));
		// The chart series covers the bounds inclusively and lists points newest first.
		assertEquals("chart?id=c1&width=400&height=200&period=DAY&series=EUR:2024-03-28=4.1000,2024-03-27=4.0000", URLDecoder.decode(
				run("${n.getExchangeRatesArchiveChartURL('EUR', d('2024-03-27'), d('2024-03-28'), 'c1', 400L, 200L, [:])}"), "UTF-8"));
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void theSameTableDownloadedTwiceIsStoredOnce() throws Exception {
		// The second download of the same table adds nothing: one quote and its three rates
		// remain.
		assertEquals("1|3", run(DOWNLOAD + DOWNLOAD + "${sql.readLine('select count(*) from NBP_QUOTES', null)[0]}"
				+ "|${sql.readLine('select count(*) from NBP_EXCHANGE_RATES', null)[0]}"));
	}

	@Test
	public void missingCurrencyOrEarlierDateGivesNoRate() throws Exception {
		// An unknown currency gives null, except that converting between the same currency returns
		// the amount as it is. A date before the only table finds no quote and no rates.
		assertEquals("null|null|5.0000|null|[]", run(DOWNLOAD + "${n.getExchangeRate('XYZ', d('2024-03-29'))}|${n.convert(5.0, 'PLN', 'XYZ')}"
				+ "|${n.convert(5.0, 'XYZ', 'XYZ')}|${n.getQuote(d('2024-03-28'))}|${n.getExchangeRates(d('2024-03-28'))}"));
	}

	@Test
	public void aPositionWithoutRateRollsTheWholeTableBack() throws Exception {
		// The position without a rate makes the download throw PalioException. No quote and no
		// currency remain afterwards.
		assertEquals("failed|0|0", run("bad", "<% try { n.downloadCurrentExchangeRates() } catch (palio.PalioException e) { out.print('failed') } %>"
				+ "|${sql.readLine('select count(*) from NBP_QUOTES', null)[0]}|${sql.readLine('select count(*) from NBP_CURRENCIES', null)[0]}"));
	}

	@Test
	public void transactionNeedsAnOpenTransactionAndAKnownConnector() throws Exception {
		// Committing with no open transaction throws, and so does adding a connector name the
		// instance doesn't have. transactionStop in finally closes the transaction opened here.
		assertEquals("no transaction|no connector", run("<% try { sql.commit() } catch (palio.PalioException e) { out.print('no transaction') } %>|"
				+ "<% sql.transactionStart(); try { sql.transactionAdd('other') } catch (palio.PalioException e) { out.print('no connector') }"
				+ " finally { sql.transactionStop() } %>"));
	}
}
