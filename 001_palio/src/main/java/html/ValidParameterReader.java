package html;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads request parameters and names without control characters.
 */
public final class ValidParameterReader {

    private ValidParameterReader() {
    }

    /** The request's parameter, or null (also without a request). */
    public static String getParameter(HttpServletRequest request, String name) {
        return request == null ? null : getParameterName(request.getParameter(name));
    }

    /** The name (or value) without control characters. */
    public static String getParameterName(String name) {
        return name == null ? null : name.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
    }
}
