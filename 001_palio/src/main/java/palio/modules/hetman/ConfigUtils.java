package palio.modules.hetman;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import palio.Instance;
import palio.PalioException;
import palio.compiler.PalioCode;

/**
 * Reading of process definitions (XML) and running of their code slots.
 */
public final class ConfigUtils {

	private ConfigUtils() {
	}

	/** A new XPath (XPath objects are not thread-safe). */
	public static XPath getXPath() {
		return XPathFactory.newInstance().newXPath();
	}

	/** The root element of the XML text. */
	public static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/** The child elements of the given name, in document order. */
	public static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** The attribute's value, null when it is absent or empty. */
	static String attribute(Element e, String name) {
		String value = e.getAttribute(name);
		return value.isEmpty() ? null : value;
	}

	/** The code of the first child of the given name, null when there is none or it is blank. */
	static String code(Element parent, String name) {
		List<Element> list = children(parent, name);
		String code = list.isEmpty() ? null : list.get(0).getTextContent();
		return code == null || code.trim().isEmpty() ? null : code;
	}

	/** The &lt;param name="..."&gt;value&lt;/param&gt; children. */
	static Map<String, Object> params(Element parent) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (Element param : children(parent, "param")) {
			params.put(param.getAttribute("name"), param.getTextContent());
		}
		return params;
	}

	/**
	 * Runs the code (a page code template) in the current request with instanceId and the given
	 * names and values bound; returns what it assigned to result.
	 */
	static Object execute(String code, Object instanceId, Object... namesAndValues) throws PalioException {
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("instanceId", instanceId);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			variables.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return PalioCode.compile(code).execute(Instance.getCurrent(), variables);
	}
}
