package palio;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;

import palio.config.PalioConfig;

/**
 * URL encoding and the checksum that protects the queries the server builds.
 */
public final class Utils {

    private static final String CHECKSUM = "_CheckSum=";

    private Utils() {
    }

    /** Encodes every character that is not allowed as such in a query value. */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, PalioConfig.getCharset());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Appends s to buf, encoded from position start on (what comes before is copied as it is). */
    public static void urlEncode(String s, StringBuilder buf, int start) {
        buf.append(s, 0, start).append(urlEncode(s.substring(start)));
    }

    public static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, PalioConfig.getCharset());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The hex digest of the instance's checksum key followed by the query. */
    public static String checkSum(Instance instance, String query) {
        MessageDigest digest = instance.getMessageDigest();
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest((instance.getChecksumKey() + query).getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The query with its checksum appended. */
    public static String addCheckSum(Instance instance, String query) {
        return query + '&' + CHECKSUM + checkSum(instance, query);
    }

    /**
     * Verifies the checksum appended to the query.
     *
     * @throws PalioException when it is missing or wrong
     */
    public static void HTTPverifyCheckSum(Instance instance, String query) throws PalioException {
        int position = query == null ? -1 : query.lastIndexOf('&' + CHECKSUM);
        if (position < 0 || !query.substring(position + CHECKSUM.length() + 1).equals(checkSum(instance, query.substring(0, position)))) {
            throw new PalioException(Messages.getLabel("Error.CheckSum"));
        }
    }
}
