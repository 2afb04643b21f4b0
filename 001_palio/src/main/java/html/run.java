/*
 * Answers every HTTP method through service. It resolves the instance and page from cleaned
 * parameters, checks the query checksum unless the page opts out, finds the session by explicit id
 * and key or else by cookie, applies _Logout, checks access and then runs the page. Each refusal
 * goes through writeErrorPage, which resets the response and writes an escaped HTML page with the
 * status. runPage builds a Current for the request and runs the header object and then the body
 * object into one writer. Its finally block fires the finish event, clears the thread's context,
 * flushes the writer and stops the SQL transaction.
 */
package html;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.config.PalioConfig;
import palio.connectors.SQLTransaction;
import palio.modules.hetman.ProcessManager;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PSession;

/**
 * The page servlet: {@code html.run?_Instance=NAME&_PageID=ID} runs the page's header and body
 * code into the response.
 */
public final class run extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** Writes errors of page code into the page. */
    static final ErrorFormatter FORMATTER = new ErrorFormatter() {
        @Override
        public void writeError(PrintWriter writer, String message, String error) {
            // Message and error are escaped so their text cannot break the page markup; the second
            // line appears only when an error text is given.
            writer.print("<div class=\"palio-error\">" + escape(message) + (error != null ? "<br/>" + escape(error) : "") + "</div>");
        }

        @Override
        public void writeError(PrintWriter writer, String message, Throwable exception) {
            // A null exception passes a null error, so only the message is written.
            writeError(writer, message, exception != null ? exception.toString() : null);
        }
    };

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The encoding must be set before the first parameter is read, because it only applies to
        // parameters read after it.
        request.setCharacterEncoding(PalioConfig.getCharset());
        String instanceName = ValidParameterReader.getParameter(request, "_Instance");
        String pageID = ValidParameterReader.getParameter(request, "_PageID");
        Instance instance = PalioServer.getInstance(instanceName);
        if (!instanceEnabled(instance, request)) {
            mainErrorFormatNotFound(response, Messages.getLabel("Error.NoInstance") + instanceName);
            return;
        }
        try {
            // Only an all-digit id is loaded, so Long.valueOf gets digits; a missing or
            // non-numeric id such as 12a gives page null and the NoPage 404.
            PPage page = pageID != null && pageID.matches("\\d+") ? PPage.load(instance, Long.valueOf(pageID)) : null;
            if (page == null) {
                mainErrorFormatNotFound(response, Messages.getLabel("Error.NoPage") + pageID);
                return;
            }
            try {
                // The checksum is verified over the raw query string; a failure answers 403 with
                // the exception's message.
                if (!page.getNoChecksum()) {
                    Utils.HTTPverifyCheckSum(instance, request.getQueryString());
                }
            } catch (PalioException ex) {
                mainErrorFormat(response, Messages.getLabel("Error.Name"), ex.getMessage(), HttpServletResponse.SC_FORBIDDEN, null);
                return;
            }
            PSession session = getSession(instance, request);
            // Any _Logout value, even an empty one, ends the session. The cookie is dropped only
            // when it names this session, and the page then runs without a session.
            if (session != null && ValidParameterReader.getParameter(request, "_Logout") != null) {
                session.logout();
                instance.removeCookieSession(response, request, session.getID());
                session = null;
            }
            // Access is checked after logout, so a page that needs a session answers 403 to a
            // request that has just logged out.
            if (!page.canAccess(session)) {
                mainErrorFormat(response, Messages.getLabel("Error.Name"), Messages.getLabel("Error.Access"), HttpServletResponse.SC_FORBIDDEN, null);
                return;
            }
            // Set before runPage asks for the writer, because a charset set after getWriter no
            // longer changes the writer's encoding.
            response.setContentType(page.getMimeType() + "; charset=" + PalioConfig.getCharset());
            runPage(instance, page, session, request, response);
        } catch (PalioException ex) {
            // The status comes from the exception's code; a code that is not a Number gives 500.
            mainErrorFormat(response, Messages.getLabel("Error.Name"), ex.getMessage(), ex.getCode(), null);
        }
    }

    /** The session that _SessionID and _SessionKey name, else the one of the session cookie. */
    private static PSession getSession(Instance instance, HttpServletRequest request) {
        String id = ValidParameterReader.getParameter(request, "_SessionID");
        String key = ValidParameterReader.getParameter(request, "_SessionKey");
        if (id != null && id.matches("\\d+")) {
            return instance.getSession(Long.valueOf(id), key);
        }
        return instance.getCookieSession(request);
    }

    private static void runPage(Instance instance, PPage page, PSession session, HttpServletRequest request, HttpServletResponse response)
            throws PalioException, IOException {
        Map<String, String> headers = new HashMap<>();
        // getHeader returns the first value of a name, so a repeated header keeps only its first
        // value in the map.
        for (Enumeration<String> names = request.getHeaderNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            headers.put(name, request.getHeader(name));
        }
        Current current = new Current(instance, FORMATTER, "www", page, request, response, request.getParameterMap(), session,
                request.getRemoteAddr(), headers, request.getScheme(), request.getServerName(), request.getRequestURI(),
                request.getQueryString());
        PrintWriter writer = response.getWriter();
        current.setWriter(writer);
        current.fireExecutionStarted();
        try {
            // The header runs before the body into the same writer; a null id or an object that
            // does not load is skipped.
            for (Long objectID : new Long[] {page.getHeaderID(), page.getBodyID()}) {
                PObject object = objectID != null ? PObject.load(instance, objectID) : null;
                if (object != null) {
                    object.execute(current, null);
                }
            }
        } catch (PalioException e) {
            // reported where it happened
        } finally {
            current.fireExecutionFinished();
            // Removes the thread-local context so a pooled thread does not carry this request's
            // Current into the next one.
            Instance.setCurrent(null);
            ProcessManager.endProcessExecutionContext();
            writer.flush();
            SQLTransaction.stop(); // what the page left open is rolled back
        }
    }

    /** False for no instance or a disabled one. */
    public static boolean instanceEnabled(Instance instance, HttpServletRequest request) {
        return instance != null && instance.isEnabled();
    }

    /** Answers 404 with the message. */
    public static void mainErrorFormatNotFound(HttpServletResponse response, String message) {
        writeErrorPage(response, HttpServletResponse.SC_NOT_FOUND, Messages.getLabel("Error.Name"), message, null);
    }

    /** Answers with an error page: the status is the code when it is a number, else 500. */
    public static void mainErrorFormat(HttpServletResponse response, String title, String message, Object code, Object details) {
        // For example, code 403 as an Integer gives status 403, while a String code gives 500.
        int status = code instanceof Number ? ((Number) code).intValue() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        writeErrorPage(response, status, title, message, details);
    }

    private static void writeErrorPage(HttpServletResponse response, int status, String title, String message, Object details) {
        try {
            // Reset drops buffered output and headers, including the page's content type. On a
            // response already committed it throws IllegalStateException, which is caught below
            // and only logged.
            response.reset();
            response.setStatus(status);
            response.setContentType("text/html; charset=" + PalioConfig.getCharset());
            PrintWriter out = response.getWriter();
            out.print("<html><head><title>" + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1><p>"
                    + escape(message) + "</p>" + (details != null ? "<p>" + escape(details.toString()) + "</p>" : "") + "</body></html>");
            out.flush();
        } catch (IOException | IllegalStateException e) {
            palio.Logger.error("Can't write error page: " + message);
        }
    }

    private static String escape(String text) {
        // The ampersand is replaced first so the entities added by the later replacements stay
        // intact, e.g. "<" becomes "&lt;" and not "&amp;lt;"; null becomes an empty string.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
