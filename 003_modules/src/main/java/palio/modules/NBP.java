package palio.modules;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import palio.Constants;
import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

/**
 * Narodowy Bank Polski
 */
public class NBP extends Module implements Constants {

	/**
	 * Polski zloty.
	 */
	public static final String PLN = "PLN";
	/**
	 * Domyslny URL Narodowego Banku Polskiego.
	 */
	public static final String DEFAULT_NBP_BASE_URL = "http://www.nbp.pl/kursy/";
	/**
	 * Nazwa pliku strony ze zbiorczym zestawieniem kursow walut.
	 */
	public static final String CURRENCIES_EXCHANGE_RATES_PAGE = "kursya.html";
	/**
	 * Nazwa katalogu ze zbiorczymi zestawieniami kursow walut w formacie XML.
	 */
	public static final String CURRENCIES_EXCHANGE_RATES_XML_DIR = "xml";
	/**
	 * Parametr konfiguracyjny - URL Narodowego Banku Polskiego.
	 */
	public static final String NBP_BASE_URL_PARAM = "nbpBaseUrl";
	private final String nbpBaseUrl;

	static {
		ModuleManager.registerModule("nbp", NBP.class, 3);
	}

	public NBP(Instance instance) {
		this(instance, null);
	}

	public NBP(Instance instance, Properties config) {
		super(instance, config);
		// ustaw ewentualny nadpisany parametr konfiguracyjny
		String nbpBaseUrl = getConfigParam(NBP_BASE_URL_PARAM);
		this.nbpBaseUrl = Palio.isNotNull(nbpBaseUrl) ? nbpBaseUrl : DEFAULT_NBP_BASE_URL;
	}

	@Override
	public String getVersion() {
		return "1.1.0";
	}

	/**
	 * Zwraca adres URL strony w formacie XML ze zbiorczym zestawieniem kursow
	 * walut NBP.
	 * @return adres URL strony w formacie XML ze zbiorczym zestawieniem kursow
	 * walut NBP
	 * @throws PalioException
	 */
	public String getXMLURL() throws PalioException {
		// Scrapes the summary HTML page rather than building the name, because the XML file name
		// changes with each published table; fetching it costs one extra HTTP request per call.
		String exchangeRatesPageContent = Page.urlContent(this.nbpBaseUrl + CURRENCIES_EXCHANGE_RATES_PAGE);
		// Takes the last "xml/" occurrence on the page and skips past it. If the marker is absent,
		// lastIndexOf gives -1 and pos becomes 3, so the substring below starts at an arbitrary
		// offset instead of failing.
		int pos = exchangeRatesPageContent.lastIndexOf(CURRENCIES_EXCHANGE_RATES_XML_DIR + "/") + CURRENCIES_EXCHANGE_RATES_XML_DIR.length() + 1;
		// Cuts up to and including ".xml"; the +4 is the length of that suffix. If ".xml" does not
		// follow pos, indexOf gives -1 and substring throws.
		String xmlFileName = exchangeRatesPageContent.substring(pos, exchangeRatesPageContent.indexOf(".xml", pos) + 4);
		return this.nbpBaseUrl + CURRENCIES_EXCHANGE_RATES_XML_DIR + "/" + xmlFileName;
	}

	/**
	 * Pobiera biezace zestawienie kursow walut ze strony NBP i tworzy wpis w
	 * bazie danych.
	 * 
	 * @throws PalioException
	 */
	public void downloadCurrentExchangeRates() throws PalioException {
		Sql sql = (Sql) instance.getModule("sql");
		boolean isTransactionStarted = false;
		try {
			// Every comma in the document becomes a dot, so decimal values like "4,1234" parse as
			// numbers in XPath. This also alters commas in any text field, such as currency names.
			String xmlUrlContent = Page.urlContent(this.getXMLURL()).replaceAll(",", ".");
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// bez zewnetrznych encji i DTD
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// Parsing happens before the transaction starts, so a malformed document fails without
			// touching the database and without a rollback.
			Document document = documentBuilder.parse(new InputSource(new StringReader(xmlUrlContent)));
			XPath xPath = XPathFactory.newInstance().newXPath();
			String tabelaKursowNumerTabeli = (String) xPath.evaluate("/tabela_kursow/numer_tabeli/text()", document, XPathConstants.STRING);
			// The publication date has no time part, so it is compared by day against NBP_QUOTES.
			java.util.Date tabelaKursowDataPublikacji = new SimpleDateFormat("yyyy-MM-dd").parse((String) xPath.evaluate("/tabela_kursow/data_publikacji/text()", document,
					XPathConstants.STRING));
			NodeList tabelaKursowPozycje = (NodeList) xPath.evaluate("/tabela_kursow/pozycja", document, XPathConstants.NODESET);
			sql.transactionStart();
			sql.transactionAdd("data");
			// Set only after transactionStart and transactionAdd succeed, so the catch and finally
			// blocks never roll back or stop a transaction that was not opened.
			isTransactionStarted = true;
			// A table already stored for this date ends the import with no writes. The finally
			// block still stops the transaction, but commit is never called on this path.
			if (sql.readLine("select PUBLICATION_DATE from NBP_QUOTES where PUBLICATION_DATE=?", new Object[] { tabelaKursowDataPublikacji }) != null) {
				return;
			}
			Logger.getLogger(instance, "nbp").info("import started");
			sql.write("insert into NBP_QUOTES(PUBLICATION_DATE, TABLE_NUMBER) values(?, ?)", new Object[] { tabelaKursowDataPublikacji, tabelaKursowNumerTabeli });
			for (int i = 0; i < tabelaKursowPozycje.getLength(); i++) {
				Node pozycja = tabelaKursowPozycje.item(i);
				String nazwaWaluty = (String) xPath.evaluate("nazwa_waluty/text()", pozycja, XPathConstants.STRING);
				// XPath NUMBER yields NaN for a missing element, and longValue of NaN is 0, so an
				// absent factor is stored as 0.
				Long przelicznik = new Long(((Double) xPath.evaluate("przelicznik/text()", pozycja, XPathConstants.NUMBER)).longValue());
				String kodWaluty = (String) xPath.evaluate("kod_waluty/text()", pozycja, XPathConstants.STRING);
				// Converts through double, so the value keeps binary noise until setScale(4)
				// rounds it; e.g. 4.1234 becomes exactly 4.1234. A missing rate gives NaN and the
				// BigDecimal constructor throws, which aborts and rolls back the whole import.
				BigDecimal kursSredni = new BigDecimal(((Double) xPath.evaluate("kurs_sredni/text()", pozycja, XPathConstants.NUMBER)).doubleValue()).setScale(4,
						BigDecimal.ROUND_HALF_EVEN);
				// The name is stored only when the code is first seen; later names for the same
				// code are ignored.
				if (sql.readLine("select CODE from NBP_CURRENCIES where CODE=?", new Object[] { kodWaluty }) == null) {
					sql.write("insert into NBP_CURRENCIES(CODE, NAME) values(?, ?)", new Object[] { kodWaluty, nazwaWaluty });
				}
				// Reads the rate from the latest earlier table, not from the one just inserted.
				// The strict < keeps the current date out.
				Object[] oldvalue = sql.readLine("select VALUE from NBP_EXCHANGE_RATES er " + "where CURRENCY_CODE=? and PUBLICATION_DATE="
						+ "(select max(PUBLICATION_DATE) from NBP_QUOTES where PUBLICATION_DATE<?)", new Object[] { kodWaluty, tabelaKursowDataPublikacji });
				BigDecimal oldvaluedecimal;
				// With no earlier table or no earlier rate for this currency, zero is stored, so
				// VALUE-PREVIOUS_VALUE in later queries equals the full rate.
				if (oldvalue == null || oldvalue[0] == null) {
					oldvaluedecimal = DECIMAL_ZERO;
				}
				else {
					oldvaluedecimal = (BigDecimal) oldvalue[0];
				}
				sql.write("insert into NBP_EXCHANGE_RATES(PUBLICATION_DATE, CURRENCY_CODE, FACTOR, VALUE, PREVIOUS_VALUE) values(?, ?, ?, ?, ?)", new Object[] { tabelaKursowDataPublikacji,
						kodWaluty, przelicznik, kursSredni, oldvaluedecimal });
				Logger.getLogger(instance, "nbp").info("rate of exchange for " + kodWaluty + " inserted");
			}
			Logger.getLogger(instance, "nbp").info("import completed");
			// Commits once after all positions, so a failure on any currency leaves no partial
			// table.
			sql.commit();
		}
		catch (Exception ex) {
			if (isTransactionStarted) {
				sql.rollback();
			}
			Logger.getLogger(instance, "nbp").fatal("import failed", ex);
			throw new PalioException(ex);
		}
		finally {
			if (isTransactionStarted) {
				sql.transactionStop();
			}
		}
	}

	/**
	 * Zwraca najbardziej aktualne zestawienie kursow walut na podstawie daty.
	 * 
	 * @param date
	 *            data wg ktorej wyszukiwane sa wspolczynniki
	 * @return wiersz w postaci <code>[PUBLICATION_DATE, TABLE_NUMBER]</code> lub
	 *         null
	 * @throws PalioException
	 */
	public Object[] getQuote(Date date) throws PalioException {
		Sql sql = (Sql) instance.getModule("sql");
		if (date == null) {
			return null;
		}
		return sql.readLine("select PUBLICATION_DATE, TABLE_NUMBER from NBP_QUOTES q where " + "PUBLICATION_DATE = (select max(PUBLICATION_DATE) from NBP_QUOTES where "
				+ "PUBLICATION_DATE<=?)", new Object[] { date });
	}

	/**
	 * Zwraca najbardziej aktualne kursy walut na podstawie daty.
	 * 
	 * @param date
	 *            data wg ktorej wyszukiwane sa kursy walut
	 * @return wiersze w postaci
	 *         <code>[CURRENCY_CODE, FACTOR, VALUE, PREVIOUS_VALUE, CURRENT_DIFF]</code>
	 *         lub null
	 * @throws PalioException
	 */
	public LinkedList<Object[]> getExchangeRates(Date date) throws PalioException {
		Sql sql = (Sql) instance.getModule("sql");
		if (date == null) {
			return null;
		}
		// Finds the latest table on or before the date. The fifth column is VALUE minus
		// PREVIOUS_VALUE, typed as BigDecimal by the last array. Rows are sorted by factor first.
		return sql.read("select CURRENCY_CODE, FACTOR, VALUE, PREVIOUS_VALUE, VALUE-PREVIOUS_VALUE from NBP_EXCHANGE_RATES er where "
				+ "PUBLICATION_DATE = (select max(PUBLICATION_DATE) from NBP_QUOTES where "
				+ "PUBLICATION_DATE<=?) order by FACTOR, CURRENCY_CODE", new Object[] { date }, new Object[] { null, null, null, null, "BigDecimal" });
	}

	/**
	 * Zwraca archiwalne kursy walut dla podanego zakresu dat zestawione dla
	 * podanego kodu tej waluty.
	 * 
	 * @param currencyCode
	 *            kod waluty wg ISO
	 * @param fromDate
	 *            poczatek zakresu dateWzgledem ktorego szukane sa kursy walut
	 * @param toDate
	 *            koniec zakresu, do kiedy szukane sa kursy walut
	 * @return wiersze w postaci
	 *         [PUBLICATION_DATE,VALUE,PREVIOUS_VALUE,CURRENT_DIFF]
	 * @throws PalioException
	 */
	public LinkedList<Object[]> getExchangeRatesArchive(String currencyCode, Date fromDate, Date toDate) throws PalioException {
		Sql sql = (Sql) instance.getModule("sql");
		LinkedList<Object[]> list = null;
		// An end date alone leaves the range open at its start, like the start-only branch below.
		if (toDate != null) {
			list = sql.read("select PUBLICATION_DATE, VALUE, PREVIOUS_VALUE, VALUE-PREVIOUS_VALUE " + "from NBP_EXCHANGE_RATES where " + "CURRENCY_CODE=? and "
					+ "PUBLICATION_DATE between nvl(?, PUBLICATION_DATE) and ? order by PUBLICATION_DATE desc", new Object[] { currencyCode, fromDate, toDate }, new Object[] { null, null, null,
					"BigDecimal" });
		}
		else if (fromDate != null) {
			list = sql.read("select PUBLICATION_DATE, VALUE, PREVIOUS_VALUE, VALUE-PREVIOUS_VALUE " + "from NBP_EXCHANGE_RATES where " + "CURRENCY_CODE=? and "
					+ "PUBLICATION_DATE>=? order by PUBLICATION_DATE desc", new Object[] { currencyCode, fromDate }, new Object[] { null, null, null, "BigDecimal" });
		}
		else {
			list = sql.read("select PUBLICATION_DATE, VALUE, PREVIOUS_VALUE, VALUE-PREVIOUS_VALUE " + "from NBP_EXCHANGE_RATES where " + "CURRENCY_CODE=? "
					+ "order by PUBLICATION_DATE desc", new Object[] { currencyCode }, new Object[] { null, null, null, "BigDecimal" });
		}
		return list;
	}

	/**
	 * Zwraca link do wykresu przedstawiajacego kursy walut z archiwum dla
	 * wybranego zakresu dat dla danego kodu waluty.
	 * 
	 * @param currencyCode
	 *            kod waluty wg ISO
	 * @param fromDate
	 *            poczatek zakresu dateWzgledem ktorego szukane sa kursy walut
	 * @param toDate
	 *            koniec zakresu, do kiedy szukane sa kursy walut
	 * @param id
	 *            identyfikator
	 * @param width
	 *            szerokosc wykresu
	 * @param height
	 *            wysokosc wykresu
	 * @param parameters
	 *            parametry dodatkowe wykresu
	 * @return adres URL do wykresu
	 * @throws PalioException
	 */
	public String getExchangeRatesArchiveChartURL(String currencyCode, Date fromDate, Date toDate, String id, Long width, Long height, Map parameters) throws PalioException {
		// The archive rows, newest first, become the single series of the chart, labelled with the
		// currency code.
		LinkedList<Object[]> list = getExchangeRatesArchive(currencyCode, fromDate, toDate);
		Chart chartModule = (Chart) instance.getModule("chart");
		return chartModule.timeChartURL(id, null, null, width, height, "DAY", Boolean.TRUE,
				new Object[] { new Object[] { currencyCode, list } }, parameters);
	}

	/**
	 * Importuje kursy walut z podanego pliku.
	 * 
	 * @param fileName
	 *            nazwa pliku ze spisanymi kursami walut
	 * @throws PalioException
	 */
	public void importFromFile(String fileName) throws PalioException {
		Sql sql = (Sql) instance.getModule("sql");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String[] tokens = null;
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(fileName)))) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Each line must be factor,code,date,rate,previous rate,table number. Fewer than
				// six fields throws ArrayIndexOutOfBoundsException, except for a table that
				// already exists, where the sixth field is not read.
				tokens = line.split(",");
				java.util.Date tabelaKursowDataPublikacji = dateFormat.parse(tokens[2]);
				Long przelicznik = new Long(tokens[0]);
				String kodWaluty = tokens[1];
				BigDecimal kursSredni = new BigDecimal(tokens[3]);
				BigDecimal kursPoprzedni = new BigDecimal(tokens[4]);
				// Rows run without a transaction, so a failure keeps every line written before it.
				if (sql.readLine("select PUBLICATION_DATE from NBP_QUOTES where PUBLICATION_DATE=?", new Object[] { tabelaKursowDataPublikacji }) == null) {
					sql.write("insert into NBP_QUOTES(PUBLICATION_DATE, TABLE_NUMBER) values(?, ?)", new Object[] { tabelaKursowDataPublikacji, tokens[5] });
				}
				if (sql.readLine("select CODE from NBP_CURRENCIES where CODE=?", new Object[] { kodWaluty }) == null) {
					// With no name in the file, the code is used as the name.
					sql.write("insert into NBP_CURRENCIES(CODE, NAME) values(?, ?)", new Object[] { kodWaluty, kodWaluty });
				}
				sql.write("insert into NBP_EXCHANGE_RATES(PUBLICATION_DATE, CURRENCY_CODE, FACTOR, VALUE, PREVIOUS_VALUE) values(?, ?, ?, ?, ?)", new Object[] {
						tabelaKursowDataPublikacji, kodWaluty, przelicznik, kursSredni, kursPoprzedni });
			}
		}
		catch (Exception ex) {
			// Echoes code, date and table number of the failing line to the current page. Nothing
			// is echoed when the line had fewer than six fields.
			if (tokens != null && tokens.length > 5) {
				Instance.getCurrent().getWriter().println(tokens[1] + " " + tokens[2] + " " + tokens[5]);
			}
			throw new PalioException(ex);
		}
	}

	/**
	 * Zwraca najbardziej aktualny kurs danej waluty wzgledem PLN.
	 * 
	 * @param code
	 *            kod waluty
	 * @param date
	 *            data
	 * @return kurs wzgledem PLN
	 * @throws PalioException
	 */
	public BigDecimal getExchangeRate(String code, Date date) throws PalioException {
		Sql sql = (Sql) instance.getModule("sql");
		if (date == null) {
			return null;
		}
		// Divides the rate by its factor: a table row with factor 100 and rate 0.0312 is the price of
		// 100 units, so this returns 0.000312, the price of one unit.
		Object[] row = sql.readLine("select VALUE, FACTOR from NBP_EXCHANGE_RATES where " + "PUBLICATION_DATE = (select max(PUBLICATION_DATE) from NBP_QUOTES where "
				+ "PUBLICATION_DATE<=?) and " + "CURRENCY_CODE=?", new Object[] { date, code }, new Object[] { "BigDecimal", "BigDecimal" });
		return row == null ? null : ((BigDecimal) row[0]).divide((BigDecimal) row[1]);
	}

	/**
	 * Przelicza z pelna dokladnoscia, zaokragla tylko wynik.
	 * 
	 * @param amount
	 *            kwota do przeliczenia
	 * @param inputCurrencyCode
	 *            kod waluty wejsciowej
	 * @param outputCurrencyCode
	 *            kod waluty wyjsciowej
	 * @param date
	 *            data, wedlug ktorej wyszukiwane sa wspolczynniki do
	 *            przeliczania walut; jesli null wyszukuje wspolczynnik
	 *            wzgledem bierzacej daty
	 * @return kwota
	 * @throws PalioException
	 */
	public BigDecimal convert(BigDecimal amount, String inputCurrencyCode, String outputCurrencyCode, Date date) throws PalioException {
		if (amount == null) {
			throw new NullPointerException("amount");
		}
		if (inputCurrencyCode == null) {
			throw new NullPointerException("inputCurrencyCode");
		}
		if (outputCurrencyCode == null) {
			throw new NullPointerException("outputCurrencyCode");
		}
		if (date == null) {
			date = new Date();
		}

		// At least four decimal places; an amount with more keeps them all.
		amount = amount.setScale(Math.max(4, amount.scale()));
		if (inputCurrencyCode.equals(outputCurrencyCode)) {
			// Equal codes skip all lookups, even for codes with no rates.
			return amount;
		}
		// From PLN the amount is divided by the foreign rate, e.g. 100.0000 / 4.2000 = 23.81 at
		// HALF_UP.
		if (PLN.equals(inputCurrencyCode)) { // konwersja sprowadza sie do
												// pojedynczego dzielenia
			BigDecimal exchangeRate = this.getExchangeRate(outputCurrencyCode, date);
			// A null return means no table was found on or before the date, or there is no rate
			// for this code.
			if (exchangeRate == null) {
				return null;
			}
			// Like the amount, a rate with more than four decimal places (factor 100) keeps them all.
			exchangeRate = exchangeRate.setScale(Math.max(4, exchangeRate.scale()));
			amount = amount.divide(exchangeRate, 2, RoundingMode.HALF_UP);
		}
		else { // konwersja jest mnozeniem przez pobrana wartosc
			BigDecimal exchangeRate = this.getExchangeRate(inputCurrencyCode, date);
			if (exchangeRate == null) {
				return null;
			}
			exchangeRate = exchangeRate.setScale(Math.max(4, exchangeRate.scale()));
			if (PLN.equals(outputCurrencyCode)) {
				// The exact product is rounded to 2 places only at the end, e.g. 10.0000 * 4.2000
				// = 42.00.
				amount = amount.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
			}
			else { // mnozenie przez kurs wejsciowy i dzielenie przez kurs wyjsciowy
				BigDecimal outputExchangeRate = this.getExchangeRate(outputCurrencyCode, date);
				if (outputExchangeRate == null) {
					return null;
				}
				outputExchangeRate = outputExchangeRate.setScale(Math.max(4, outputExchangeRate.scale()));
				// This is a cross rate through PLN with no intermediate rounding, e.g. 10 * 4.2000
				// / 3.5000 = 12.00.
				amount = amount.multiply(exchangeRate).divide(outputExchangeRate, 2, RoundingMode.HALF_UP);
			}
		}
		return amount;
	}

	/**
	 * Przelicza aktualna kwote kurs z pelna dokladnoscia, zaokragla tylko
	 * wynik.
	 * 
	 * @param amount
	 *            kwota do przeliczenia
	 * @param inputCurrencyCode
	 *            kod waluty wejsciowej
	 * @param outputCurrencyCode
	 *            kod waluty wyjsciowej
	 * @return kwota
	 * @throws PalioException
	 */
	public BigDecimal convert(BigDecimal amount, String inputCurrencyCode, String outputCurrencyCode) throws PalioException {
		// A null date makes the four-argument overload use the current time.
		return convert(amount, inputCurrencyCode, outputCurrencyCode, null);
	}
}
