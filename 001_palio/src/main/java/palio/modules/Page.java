/*
 * Builds the addresses of page runs, redirects the current response and reads the content of other
 * addresses. Every login and logout overload passes its arguments to the private url method, with
 * null for what it omits, and the logout ones also add _Logout=1. Building any such address gives
 * the current request a session if it had none, because the session's ID and key go into the
 * query. The finished query is then checksummed for the current instance.
 */
package palio.modules;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.Utils;
import palio.config.PalioConfig;
import palio.pelements.PSession;

/**
 * Addresses of pages, redirection and reading other addresses.
 */
public final class Page {

    private Page() {
    }

    /**
     * The checksummed address of the page in the current session (created if there is none), with
     * _RowID and the extra parameters when given.
     */
    private static String url(Object pageID, Object rowID, String additionalParams, boolean logout) throws PalioException {
        Current current = Instance.getCurrent();
        // A session is created here, so merely building a link starts one for the visitor.
        if (current.getSession() == null) {
            current.createSession(null);
        }
        PSession session = current.getSession();
        // Only the instance name and the row ID are URL-encoded. The page ID, session ID and key
        // go in through their text form as they are.
        StringBuilder query = new StringBuilder("_Instance=").append(Utils.urlEncode(current.getInstance().getName()))
                .append("&_PageID=").append(pageID)
                .append("&_SessionID=").append(session.getID())
                .append("&_SessionKey=").append(session.getKey());
        if (rowID != null) {
            query.append("&_RowID=").append(Utils.urlEncode(rowID.toString()));
        }
        // additionalParams is appended unencoded, so the caller must pass an already encoded
        // "a=1&b=2" form. An empty text adds no stray '&'.
        if (additionalParams != null && !additionalParams.isEmpty()) {
            query.append('&').append(additionalParams);
        }
        if (logout) {
            query.append("&_Logout=1");
        }
        // The checksum covers the whole finished query, so every parameter, _Logout included, must
        // be appended before this call.
        return "html.run?" + Utils.addCheckSum(current.getInstance(), query.toString());
    }

    public static String login(Object pageID) throws PalioException {
        return url(pageID, null, null, false);
    }

    public static String login(Object pageID, String additionalParams) throws PalioException {
        return url(pageID, null, additionalParams, false);
    }

    /**
     * With a String second argument, Java picks login(Object, String), which treats it as extra
     * parameters. A text row ID needs the three-argument form with null extras.
     */
    public static String login(Object pageID, Object rowID) throws PalioException {
        return url(pageID, rowID, null, false);
    }

    public static String login(Object pageID, Object rowID, String additionalParams) throws PalioException {
        return url(pageID, rowID, additionalParams, false);
    }

    /** The address of the current page that ends the session. */
    public static String logout() {
        Current current = Instance.getCurrent();
        try {
            // The current page's ID is used. The checked exception is wrapped because this
            // overload declares none.
            return url(current.getPageID(), null, null, true);
        } catch (PalioException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String logout(Object pageID) throws PalioException {
        return url(pageID, null, null, true);
    }

    public static String logout(Object pageID, String additionalParams) throws PalioException {
        return url(pageID, null, additionalParams, true);
    }

    public static String logout(Object pageID, Object rowID) throws PalioException {
        return url(pageID, rowID, null, true);
    }

    public static String logout(Object pageID, Object rowID, String additionalParams) throws PalioException {
        return url(pageID, rowID, additionalParams, true);
    }

    /** Redirects the current response to the address. */
    public static void redirectObject(String url) throws PalioException {
        try {
            Instance.getCurrent().getResponse().sendRedirect(url);
        } catch (IOException e) {
            throw new PalioException(e);
        }
    }

    /** The content of the address, read in the server's character set. */
    public static String urlContent(String url) throws PalioException {
        // try-with-resources closes the stream on success and on failure.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read blocks until at least one byte arrives for a non-empty buffer, so the loop ends
            // only at end of stream (-1).
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded with the server's configured charset, whatever charset the
            // response declares.
            return out.toString(PalioConfig.getCharset());
        } catch (IOException e) {
            throw new PalioException(e);
        }
    }
}
