package palio.pelements;

import java.util.LinkedList;

import palio.Instance;
import palio.PalioException;

/**
 * A page: header and body objects, mime type, protection and the privileges that open it.
 */
public class PPage extends PElement {

    private final Long id;
    private final String code;
    private final Long headerID;
    private final Long bodyID;
    private final String mimeType;
    private final boolean isProtected;
    private final boolean noChecksum;
    private final Object[] privs;

    private PPage(Instance instance, Object[] row, Object[] privs) {
        super(instance);
        this.id = (Long) row[0];
        this.code = (String) row[1];
        this.headerID = (Long) row[2];
        this.bodyID = (Long) row[3];
        this.mimeType = row[4] != null ? (String) row[4] : "text/html";
        this.isProtected = "Y".equals(row[5]);
        this.noChecksum = "Y".equals(row[6]);
        this.privs = privs;
    }

    /** The page of that id, or null. */
    public static PPage load(Instance instance, Long id) throws PalioException {
        Object[] row = instance.getPalioConnector().readLine(
                "select p.id, p.code, p.p_object_id_header, p.p_object_id_body, m.value, p.is_protected, p.no_checksum"
                + " from p_pages p left join p_mime_types m on m.id = p.p_mime_type_id where p.id = ?",
                new Object[] {id}, new Object[] {"Long", "String", "Long", "Long", "String", "String", "String"});
        if (row == null) {
            return null;
        }
        LinkedList<Object[]> privs = instance.getPalioConnector().read("select p_priv_id from p_pages_privs where p_page_id = ?",
                new Object[] {id}, new Object[] {"Long"});
        Object[] privIDs = new Object[privs.size()];
        for (int i = 0; i < privIDs.length; i++) {
            privIDs[i] = privs.get(i)[0];
        }
        return new PPage(instance, row, privIDs);
    }

    @Override
    public Long getID() {
        return id;
    }

    @Override
    public Object getIndexedValue() {
        return code;
    }

    public String getCode() {
        return code;
    }

    public Long getHeaderID() {
        return headerID;
    }

    public Long getBodyID() {
        return bodyID;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean getNoChecksum() {
        return noChecksum;
    }

    /**
     * A page that is not protected opens for everyone; a protected one needs a session with a user
     * and, when the page has privileges, one of them in the session's region.
     */
    public boolean canAccess(PSession session) {
        if (!isProtected) {
            return true;
        }
        if (session == null || session.getUserID() == null) {
            return false;
        }
        return privs.length == 0 || session.hasOneOfPrivsID(privs, session.getRegionID());
    }
}
