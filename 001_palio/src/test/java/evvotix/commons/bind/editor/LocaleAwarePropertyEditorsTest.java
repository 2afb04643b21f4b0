package evvotix.commons.bind.editor;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.ServerTestSupport;

/**
 * The property editors called from page code: text parsed in the language of the request (lang
 * module), blank text giving null; the binding fault's message translated into that language.
 */
public class LocaleAwarePropertyEditorsTest extends ServerTestSupport {

	@BeforeClass
	public static void startServer() throws Exception {
		startServer("<module name='lang' class='palio.modules.Lang'/>");
	}

	/** Runs code as a page in the language (null: the instance's, pl). */
	private static String run(String code, String language) throws Exception {
		return get(query(page(null, code, true)) + (language != null ? "&_Locale=" + language : ""));
	}

	/** The number and the date (yyyy-MM-dd) the editors make of the texts, or "refused". */
	private static String edit(String number, String date, String language) throws Exception {
		return run("<% def n = new evvotix.commons.bind.editor.LocaleAwareBigDecimalPropertyEditor();"
				+ " def d = new evvotix.commons.bind.editor.LocaleAwareDatePropertyEditor('d MMMM yyyy');"
				+ " try { n.setAsText('" + number + "'); d.setAsText('" + date + "');"
				+ " out.print(n.value + '|' + (d.value ? new java.text.SimpleDateFormat('yyyy-MM-dd').format(d.value) : null)) }"
				+ " catch (org.apache.commons.beanutils.ConversionException e) { out.print('refused') } %>", language);
	}

	@Test
	public void textIsParsedInTheLanguageOfTheRequest() throws Exception {
		assertEquals("12.5|2024-05-05", edit("12,5", "5 maja 2024", null));
		assertEquals("125|2024-05-05", edit("12,5", "5 May 2024", "en"));
	}

	@Test
	public void blankTextGivesNullAndForeignTextIsRefused() throws Exception {
		assertEquals("null|null", edit(" ", "", "en"));
		assertEquals("refused", edit("1", "5 May 2024", null));
	}

	@Test
	public void faultMessageIsTranslated() throws Exception {
		String code = "${new evvotix.commons.bind.BindingFault('price', 'x', 'conversion', null).localizedMessage}"
				+ "|${palio.Groovy.module('lang').currentLanguage()}|${palio.Groovy.module('lang').getTranslation('none')}";
		assertEquals("Błędna wartość|pl|none", run(code, null));
		assertEquals("Wrong value|en|none", run(code, "en"));
	}
}
