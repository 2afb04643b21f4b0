package palio.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The server's configuration file (XML, see README).
 */
public final class PalioConfig {

    private static String charset = "UTF-8";

    private final Element root;

    public PalioConfig(String path) throws Exception {
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
        if (!root.getAttribute("charset").isEmpty()) {
            charset = root.getAttribute("charset");
        }
    }

    /** The character set of pages and requests. */
    public static String getCharset() {
        return charset;
    }

    /** The first child element of that name, or null. */
    public Element get(String name) {
        List<Element> elements = children(root, name);
        return elements.isEmpty() ? null : elements.get(0);
    }

    public List<Element> getInstances() {
        return children(root, "instance");
    }

    /** The child elements of that name. */
    public static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                result.add((Element) node);
            }
        }
        return result;
    }
}
