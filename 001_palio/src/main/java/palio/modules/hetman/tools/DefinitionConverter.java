/*
 * Converts an XMI state machine into the process XML that the hetman classes read. A first pass
 * over every element collects the vertices and writes a state element for each non-pseudo vertex.
 * A second pass resolves each transition's source and target references and attaches a transition
 * element to its source state, or sets the process's initial state. The resulting DOM is then
 * serialized as indented text.
 */
package palio.modules.hetman.tools;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import palio.PalioException;
import palio.modules.hetman.ConfigUtils;

/**
 * Turns a UML state machine in XMI (1.x: UML:SimpleState, UML:FinalState, UML:Pseudostate of kind
 * initial, UML:Transition with its source, target and name) into a process definition: each state's
 * id is the prefix and its name, its label the name; final states are last and successful; the
 * initial pseudostate's transition names the initial state.
 */
public final class DefinitionConverter {

	private DefinitionConverter() {
	}

	public static String fromUML(String processName, String processPrefix, String processManager, String inputXml) throws PalioException {
		try {
			// A null prefix becomes empty, so ids are the bare names: prefix "ord_" and name
			// "Paid" give id "ord_Paid" and label "Paid".
			String prefix = processPrefix != null ? processPrefix : "";
			// Holds pseudostates as well as states, so a transition leaving the initial
			// pseudostate can still find its source.
			Map<String, Element> vertices = new HashMap<String, Element>();
			Map<String, Element> states = new LinkedHashMap<String, Element>();
			Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element process = out.createElement("process");
			out.appendChild(process);
			process.setAttribute("name", processName);
			if (processManager != null) {
				process.setAttribute("manager", processManager);
			}
			// The "*" query walks every element at any depth in document order, so nested state
			// machines are included.
			NodeList all = ConfigUtils.parse(inputXml).getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element) all.item(i);
				String kind = localName(e);
				String id = e.getAttribute("xmi.id");
				// Elements without xmi.id are skipped, such as the xmi.idref references inside a
				// transition's ends, so a reference is never counted as a second state.
				if (id.isEmpty() || !(kind.equals("SimpleState") || kind.equals("FinalState") || kind.equals("Pseudostate"))) {
					continue;
				}
				vertices.put(id, e);
				if (!kind.equals("Pseudostate")) {
					Element state = out.createElement("state");
					String name = e.getAttribute("name").isEmpty() ? id : e.getAttribute("name");
					state.setAttribute("id", prefix + name);
					state.setAttribute("label", name);
					if (kind.equals("FinalState")) {
						state.setAttribute("last", "true");
						state.setAttribute("success", "true");
					}
					states.put(id, state);
					process.appendChild(state);
				}
			}
			// A separate pass means every vertex is known before any transition is resolved,
			// whatever order they appear in.
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element) all.item(i);
				if (!localName(e).equals("Transition") || e.getAttribute("xmi.id").isEmpty()) {
					continue;
				}
				Element source = vertices.get(end(e, "Transition.source"));
				Element target = states.get(end(e, "Transition.target"));
				// Transitions into pseudostates, or with an end that cannot be resolved, are
				// dropped.
				if (source == null || target == null) {
					continue;
				}
				if (localName(source).equals("Pseudostate")) {
					if ("initial".equals(source.getAttribute("kind"))) {
						// When several initial transitions exist, the last one in document order
						// decides the initial state.
						process.setAttribute("initial", target.getAttribute("id"));
					}
					// Transitions leaving other kinds of pseudostate are dropped.
					continue;
				}
				Element transition = out.createElement("transition");
				transition.setAttribute("destination", target.getAttribute("id"));
				transition.setAttribute("label", e.getAttribute("name").isEmpty() ? target.getAttribute("label") : e.getAttribute("name"));
				// The source here is a SimpleState or FinalState, so it always has an entry in
				// states.
				states.get(source.getAttribute("xmi.id")).appendChild(transition);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter xml = new StringWriter();
			transformer.transform(new DOMSource(out), new StreamResult(xml));
			return xml.toString();
		} catch (Exception e) {
			throw PalioException.putException(e);
		}
	}

	/** The name without its namespace prefix (UML:SimpleState: SimpleState). */
	private static String localName(Element e) {
		String name = e.getTagName();
		// Without a colon indexOf gives -1, so the whole name is kept.
		return name.substring(name.indexOf(':') + 1);
	}

	/** The xmi.idref of the first referring element under the transition's end (source or target). */
	private static String end(Element transition, String endName) {
		// Only direct children of the transition are matched against the end name, but references
		// below that child are searched at any depth.
		for (Node n = transition.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName((Element) n).equals(endName)) {
				NodeList refs = ((Element) n).getElementsByTagName("*");
				for (int i = 0; i < refs.getLength(); i++) {
					String ref = ((Element) refs.item(i)).getAttribute("xmi.idref");
					if (!ref.isEmpty()) {
						return ref;
					}
				}
			}
		}
		// A null here finds nothing in either map, so the transition is skipped.
		return null;
	}
}
