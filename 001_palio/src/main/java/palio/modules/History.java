/*
 * Records field-level change history into a history table and can also update the source row, as a
 * module registered with the module manager. Every recordChange and recordDateChange overload ends
 * in the ten-argument recordChange. That method compares old and new values and inserts a history
 * row with a pre-fetched id. It then re-tokens all history rows sharing the resource, field, row
 * id and new value (and extra id): the smallest id gets -1, the largest 2, the rest 0, or -2 when
 * only one exists. Shorter overloads fill in the default table, the user from the user module, or
 * the old value read from the source row. The modify*H methods record before they update, so the
 * old value is read before it is overwritten.
 */
package palio.modules;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;

public class History extends Module {

    /**
     * Table used by overloads that take no table name; recordChange fetches its id through the
     * name plus "_s", here "p_history_s". Being protected, subclasses can point those overloads
     * elsewhere.
     */
    protected String defaultHistoryTableName = "p_history";

    private static final String VERSION = "1.2.3";

    static {
      // Runs once at class load, registering this class with ModuleManager under the name
      // "history".
      ModuleManager.registerModule("history", History.class, 2);
    }

    /**
     * The inherited instance supplies the connectors and the user module used below.
     */
    public History(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }



    /**
     * @deprecated Używać metody recordChange
     */
    @Deprecated
    public void recordChanged(String historyTableName, String resourceName, String fieldName, Long rowID, Object oldValue, Object newValue, Long userID, Long extraID) throws PalioException {
        // Both values become their toString text, null staying null; when the texts match nothing
        // is written at all.
        String _oldValue = (oldValue == null) ? null : oldValue.toString();
        String _newValue = (newValue == null) ? null : newValue.toString();
        if(isDifferent(_oldValue, _newValue)) {
            SQLConnectable conn = instance.getDataConnector();
            // Here the id comes from the table's "_S" sequence inside the SQL and the timestamp
            // from the database clock, whereas recordChange fetches the id first and sends a Java
            // Date.
            StringBuilder query = new StringBuilder(1024).append("insert into ").append(historyTableName);
            query.append(" (ID, CREATION_TIMESTAMP, CREATION_USER_ID, RESOURCE_NAME, FIELD_NAME, ROW_ID, OLD_VALUE, NEW_VALUE, TOKEN, EXTRA_ID) ");
            query.append("values(").append( historyTableName).append("_S.nextval, sysdate, ?, lower(?), lower(?), ?, ?, ?, -2, ?)");
            conn.write(query.toString(), new Object[] { userID, resourceName, fieldName, rowID, _oldValue, _newValue, extraID });
            // Reads back the rows for this resource, field and row id whose NEW_VALUE equals the
            // new value, oldest first; extra id is not matched here, and the row just inserted
            // also fits these conditions.
            query = new StringBuilder(1024).append("select ID from ").append(historyTableName);
            query.append(" where ").append( " lower(RESOURCE_NAME) = lower(?) ");
            query.append(" and lower(FIELD_NAME) = lower(?) ");
            query.append(" and ROW_ID = ? ");
            // Oracle's decode treats two nulls as equal, so this also matches null NEW_VALUE rows
            // when the new value is null, which a plain equality would not.
            query.append(" and decode(NEW_VALUE, ?, 1) = 1 ");
            query.append(" order by CREATION_TIMESTAMP ");
            LinkedList rows = conn.read(query.toString(), new Object[] { resourceName, fieldName, rowID, _newValue });
            Number firstId = null;
            Number lastId = null;
            // Because of the ORDER BY, firstId ends as the oldest matching row and lastId as the
            // newest.
            for (Object _row : rows) {
                Object[] row = (Object[]) _row;
                if (firstId == null) {
                    firstId = (Number) row[0];
                }
                lastId = (Number) row[0];
            }
            if (firstId != null) {
                query = new StringBuilder(1024).append("update ").append( historyTableName).append(" set TOKEN = ? where ID = ?");
                // A single match keeps -2; otherwise the oldest gets -1, the newest 2 and, through
                // the next update, all others 0.
                if (firstId.equals(lastId)) {
                    conn.write(query.toString(), new Object[] { Long.valueOf(-2L), firstId });
                } else {
                    conn.write(query.toString(), new Object[] { Long.valueOf(-1L), firstId });
                    conn.write(query.toString(), new Object[] { Long.valueOf(2L), lastId });
                    // Resets every matching row except the oldest and newest to 0.
                    query = new StringBuilder(1024).append("update ").append(historyTableName).append(" set TOKEN = 0 ");
                    query.append(" where ").append(" lower(RESOURCE_NAME) = lower(?) ");
                    query.append(" and lower(FIELD_NAME) = lower(?) ");
                    query.append(" and ROW_ID = ? ");
                    query.append(" and decode(NEW_VALUE, ?, 1) = 1 ");
                    query.append(" and ID <> ? ");
                    query.append(" and ID <> ? ");
                    conn.write(query.toString(), new Object[] { resourceName, fieldName, rowID, _newValue, firstId, lastId });
                }
            }
        }
    }

    /**
     * @deprecated Nie używać. Użyć zamiast tego isDifferent(String,String)
     */
    @Deprecated
    public boolean equals(Object oldValue, Object newValue) {
        // Both null count as equal and a null old value with a non-null new one as unequal;
        // otherwise oldValue.equals decides. With two parameters this overloads, not overrides,
        // Object.equals.
        if (oldValue == null && newValue == null) {
            return true;
        }
        if (oldValue != null) {
            return oldValue.equals(newValue);
        }
        return false;
    }

    /**
     * Sprawdza czy dane parametry są takie same czy inne.
     * @param value1 pierwszy parametr
     * @param value2 drugi parametr
     */
    protected boolean isDifferent(String value1, String value2) {
        // Exactly one null means different, e.g. (null, "a") gives true.
        if ((value1 == null && value2 != null) || (value1 != null && value2 == null)) {
            return true;
        }
        // Both null here, so they count as the same.
        if (value1 == null) {
            return false;
        }
        // Plain text comparison, case-sensitive: ("a", "a") gives false, ("a", "A") true.
        return !(value1.equals(value2));
    }

    /**
     * Returns the id of the written history row, or null when nothing is written; a null
     * connectorName selects the instance's data connector.
     */
    public Long recordChange(String connectorName, String historyTableName, String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId, Long extraId, String saveAlways) throws PalioException {
        Long historyRowId = null;

        // A missing or empty table, resource or field name, or a null row id, returns null without
        // touching the database; null values and user id are allowed.
        if(historyTableName == null || resourceName == null || fieldName == null || rowId == null
                || "".equals(historyTableName) || "".equals(resourceName) || "".equals(fieldName)) {
            return null;
        }

        // Mapping null to "" lets the test below treat both alike: any other text, even "false",
        // forces a write.
        if(saveAlways == null) {
        	saveAlways = "";
        }

        // Empty strings count as null, so "" to null is no change. Example: old "", new null,
        // saveAlways "" returns null with no row; with saveAlways "y" a row is still written.
        if (isDifferent("".equals(oldValue) ? null : oldValue, "".equals(newValue) ? null : newValue) || !"".equals(saveAlways)) {
            // Stored values lose every apostrophe, e.g. "O'Brien" becomes "OBrien", and empty
            // strings become null; the match query below uses these stripped values too.
            if(oldValue == null || "".equals(oldValue)) {
                oldValue = null;
            } else {
                oldValue = oldValue.replace("'", "");
            }
            if(newValue == null || "".equals(newValue)) {
                newValue = null;
            } else {
                newValue = newValue.replace("'", "");
            }
            // The named connector is cast to SQLConnectable, so a connector of another type fails
            // with ClassCastException.
            SQLConnectable connector = (connectorName == null) ? instance.getDataConnector() : (SQLConnectable)instance.getConnector(connectorName);
            // The id is obtained before the insert so it can be written explicitly and returned.
            historyRowId = connector.getSequence(historyTableName + "_s");

            // Dodaj nowy rekord do historii
            StringBuilder insertQuery = new StringBuilder(1024).append("insert into ");
            insertQuery.append(historyTableName);
            insertQuery.append(" (id, creation_timestamp, creation_user_id, resource_name, field_name, row_id, old_value, new_value, token");
            // extra_id and its placeholder are added only when extraId is set, keeping columns and
            // params in step: nine parameters with it, eight without.
            insertQuery.append((extraId != null) ? ", extra_id) " : ") ");
            insertQuery.append(" values(?,?,?,?,?,?,?,?,-2");
            insertQuery.append((extraId != null) ? ",?)" : ")");
            Object[] params = null;
            if(extraId != null) {
                // Resource and field names are stored lower-cased, matching the lower-cased values
                // used in the where clause below; the timestamp is the application clock.
                params = new Object[]{historyRowId, new Date(), userId, resourceName.toLowerCase(), fieldName.toLowerCase(), rowId, oldValue, newValue, extraId};
            } else {
                params = new Object[]{historyRowId, new Date(), userId, resourceName.toLowerCase(), fieldName.toLowerCase(), rowId, oldValue, newValue};
            }
            connector.write(insertQuery.toString(), params);


            // Pobierz wszystkie rekordy o zadanym zasobie, polu, id i nowej wartości
            StringBuilder tokenQueryWhere = new StringBuilder(1024).append(" where resource_name=? and field_name=? and row_id=? ");
            List<Object> whereParams = new ArrayList<Object>();
            whereParams.add(resourceName.toLowerCase());
            whereParams.add(fieldName.toLowerCase());
            whereParams.add(rowId);
            // A null new value needs "is null", since "=?" bound to null matches no row in SQL.
            if(newValue != null) {
                tokenQueryWhere.append(" and new_value=? ");
                whereParams.add(newValue);
            } else {
                tokenQueryWhere.append(" and new_value is null ");
            }
            // With extraId set, only rows with that extra id are re-tokened; without it, rows
            // match whatever their extra id.
            if(extraId != null) {
                tokenQueryWhere.append(" and extra_id=? ");
                whereParams.add(extraId);
            }
            StringBuilder tokenQuery = new StringBuilder(1024).append("select id from ").append(historyTableName);
            tokenQuery.append(tokenQueryWhere);

            // whereParams must follow the placeholder order of tokenQueryWhere: resource, field,
            // row id, then new value and extra id when present.
            LinkedList tokenRows = connector.read(tokenQuery.toString(), whereParams.toArray());
            Number firstId = null;
            Number lastId = null;
            // There is no ORDER BY, so firstId and lastId are the numerically smallest and largest
            // ids, not the first and last rows read. Example: ids 22, 10, 15 give firstId 10 and
            // lastId 22.
            for(Object tokenRow : tokenRows) {
                final Object[] row = (Object[]) tokenRow;
                if(firstId == null) {
                    firstId = (Number)row[0];
                }
                if(lastId == null) {
                    lastId = (Number)row[0];
                }
                if(((Number) row[0]).longValue() < firstId.longValue()) {
                    firstId = (Number)row[0];
                }
                if(((Number) row[0]).longValue() > lastId.longValue()) {
                    lastId = (Number)row[0];
                }
            }
            // An empty read leaves firstId null and no token is changed.
            if(firstId != null) {
                tokenQuery = new StringBuilder(1024).append("update ").append(historyTableName).append(" set token=? where id=?");
                if(firstId.equals(lastId)) {
                    // Pierwszy zapis danej wartości, ustaw token -2 (blank, first)
                    connector.write(tokenQuery.toString(), new Object[]{Long.valueOf(-2L), firstId});
                } else {
                    // Nowa wartość istnieje (jest w historii) więc nie można zmieniać wartości tokena na blank (-2)
                    connector.write(tokenQuery.toString(), new Object[]{Long.valueOf(-1L), firstId});
                    // Continuing the example, 10 gets -1, 22 gets 2, and the update below sets 15
                    // to 0.
                    connector.write(tokenQuery.toString(), new Object[]{Long.valueOf(2L), lastId});
                    // Reusing the same where clause makes this update touch exactly the rows just
                    // read, minus the two end rows.
                    tokenQuery = new StringBuilder(1024).append("update ").append(historyTableName).append(" set token=0 ");
                    tokenQuery.append(tokenQueryWhere);
                    tokenQuery.append(" and id<>? ");
                    tokenQuery.append(" and id<>? ");
                    // A copy keeps whereParams in placeholder order, with the two excluded ids
                    // appended for the trailing id<>? pair.
                    List<Object> updateParams = new ArrayList<Object>(whereParams);
                    updateParams.add(firstId);
                    updateParams.add(lastId);
                    connector.write(tokenQuery.toString(), updateParams.toArray());
                }
            }
        }
        // Null when values matched and saveAlways was empty, otherwise the id of the inserted row.
        return historyRowId;
    }

    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId, Long extraId, String saveAlways) throws PalioException {
        // A null connector name means the instance's data connector.
        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, extraId, saveAlways);
    }

    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId, Long extraId) throws PalioException {
        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, extraId, null);
    }

    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId) throws PalioException {
        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, null, null);
    }

    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String oldValue, String newValue) throws PalioException {
        // Fetches the "user" module through the instance before User.userID() is read; the
        // returned module is not kept. Other overloads follow the same order.
        instance.getModule("user");
        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, User.userID(), null, null);
    }

    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        String oldValue = null;
        // The old value is the current content of fieldName in resourceName for the row whose id
        // equals rowId; the two names go into the SQL text, only rowId is bound.
        StringBuilder query = new StringBuilder(1024).append("select ").append(fieldName).append(" from ").append(resourceName).append(" where id=?");
        Object[] row = instance.getDataConnector().readLine(query.toString(), new Object[]{rowId});
        // No row or a null column leaves oldValue null, so any non-empty newValue counts as a
        // change.
        if (row != null && row[0] != null) {
            oldValue = row[0].toString();
        }
        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, null, null);
    }

    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        instance.getModule("user");
        return recordChange(historyTableName, resourceName, fieldName, rowId, newValue, User.userID());
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId, Long extraId, String saveAlways) throws PalioException {
        // Passes saveAlways through; overloads without it pass null, which records only real
        // changes.
        return recordChange(null, defaultHistoryTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, extraId, saveAlways);
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId, Long extraId) throws PalioException {
        return recordChange(defaultHistoryTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, extraId);
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId) throws PalioException {
        return recordChange(defaultHistoryTableName, resourceName, fieldName, rowId, oldValue, newValue, userId);
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String oldValue, String newValue) throws PalioException {
        return recordChange(defaultHistoryTableName, resourceName, fieldName, rowId, oldValue, newValue);
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        // The old value is read from the resource row by the six-argument overload.
        return recordChange(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, userId);
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        return recordChange(defaultHistoryTableName, resourceName, fieldName, rowId, newValue);
    }

    public Long recordDateChange(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, String dateFormat, Long userId) throws PalioException {
        String oldValue = null;
        // to_char renders the stored date with dateFormat, so the old value is text in the
        // caller's format; an unchanged date given in that same format compares equal and no row
        // is written.
        StringBuilder query = new StringBuilder(1024).append("select to_char(").append(fieldName).append(",?) from ").append(resourceName).append(" where id=?");
        Object[] row = instance.getDataConnector().readLine(query.toString(), new Object[]{dateFormat, rowId});
        if (row != null && row[0] != null) {
            oldValue = row[0].toString();
        }
        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, null, null);
    }

    public Long recordDateChange(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, String dateFormat) throws PalioException {
        instance.getModule("user");
        return recordDateChange(historyTableName, resourceName, fieldName, rowId, newValue, dateFormat, User.userID());
    }

    public Long recordDateChange(String resourceName, String fieldName, Long rowId, String newValue, String dateFormat, Long userId) throws PalioException {
        return recordDateChange(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, dateFormat, userId);
    }

    public Long recordDateChange(String resourceName, String fieldName, Long rowId, String newValue, String dateFormat) throws PalioException {
        instance.getModule("user");
        return recordDateChange(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, dateFormat, User.userID());
    }

    public void modify(String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        // Updates one column of the row with this id; no history is written here.
        StringBuilder query = new StringBuilder(1024).append("update ").append(resourceName).append(" set ").append(fieldName).append("=? where id=?");
        instance.getDataConnector().write(query.toString(), new Object[]{newValue, rowId});
    }

    public void modifyAndTrim(String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        // Collapses each whitespace run to one space and trims the ends, e.g. "  a \t b " becomes
        // "a b"; a null newValue throws NullPointerException.
        modify(resourceName, fieldName, rowId, newValue.replaceAll("\\s+", " ").trim());
    }

    public void modifyDate(String resourceName, String fieldName, Long rowId, String newValue, String dateFormat) throws PalioException {
        // to_date parses newValue with dateFormat, so the text must fit that format for the
        // database to accept it.
        StringBuilder query = new StringBuilder(1024).append("update ").append(resourceName).append(" set ").append(fieldName).append("=to_date(?,?) where id=?");
        instance.getDataConnector().write(query.toString(), new Object[]{newValue, dateFormat, rowId});
    }


    /**
     * Modyfikuje zapis + zapisuje historię.
     */
    public void modifyH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        // Recording comes first because the old value is read from the resource row, which the
        // next update overwrites.
        recordChange(historyTableName, resourceName, fieldName, rowId, newValue, userId);
        modify(resourceName, fieldName, rowId, newValue);
    }

    public void modifyH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        instance.getModule("user");
        modifyH(historyTableName, resourceName, fieldName, rowId, newValue, User.userID());
    }

    public void modifyH(String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        modifyH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, userId);
    }

    public void modifyH(String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        instance.getModule("user");
        modifyH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, User.userID());
    }

    public void modifyAndTrimH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        // Whitespace is normalised once, so the history row and the column get the same text.
        modifyH(historyTableName, resourceName, fieldName, rowId, newValue.replaceAll("\\s+", " ").trim(), userId);
    }

    public void modifyAndTrimH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        instance.getModule("user");
        modifyAndTrimH(historyTableName, resourceName, fieldName, rowId, newValue, User.userID());
    }

    public void modifyAndTrimH(String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        modifyAndTrimH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, userId);
    }

    public void modifyAndTrimH(String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        instance.getModule("user");
        modifyAndTrimH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, User.userID());
    }

    public void modifyDateH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, String dateFormat, Long userId) throws PalioException {
        // Recording first lets to_char read the date still in place before modifyDate replaces it.
        recordDateChange(historyTableName, resourceName, fieldName, rowId, newValue, dateFormat, userId);
        modifyDate(resourceName, fieldName, rowId, newValue, dateFormat);
    }

    public void modifyDateH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, String dateFormat) throws PalioException {
        instance.getModule("user");
        modifyDateH(historyTableName, resourceName, fieldName, rowId, newValue, dateFormat, User.userID());
    }

    public void modifyDateH(String resourceName, String fieldName, Long rowId, String newValue, String dateFormat, Long userId) throws PalioException {
        // Uses defaultHistoryTableName as the history table.
        modifyDateH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, dateFormat, userId);
    }

    public void modifyDateH(String resourceName, String fieldName, Long rowId, String newValue, String dateFormat) throws PalioException {
        instance.getModule("user");
        modifyDateH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, dateFormat, User.userID());
    }
}
