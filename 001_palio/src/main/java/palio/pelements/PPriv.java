/*
 * Privileges are created by inserting a row and loaded by looking one up by a column. Both paths
 * build the object through the private row constructor, which keeps only the id and the code;
 * getIndexedValue returns that code.
 */
package palio.pelements;

import palio.Instance;
import palio.PalioException;

/**
 * A privilege (p_privs), found by its code.
 */
public final class PPriv extends PElement {

    private static final String COLUMNS = "id, p_tree_type_id, name, code, description";
    private static final Object[] TYPES = {"Long", "Long", "String", "String", "String"};

    private final Long id;
    private final String code;

    /** Creates the privilege in the database. */
    public PPriv(Instance instance, Long typeID, String name, String code, String description) throws PalioException {
        // The row has only four cells because the row constructor reads just index 0 (the new id
        // from p_privs_s) and index 3 (the code); the insert below then uses the id field that
        // call set.
        this(instance, new Object[] {instance.getPalioConnector().getSequence("p_privs_s"), typeID, name, code});
        instance.getPalioConnector().write("insert into p_privs (" + COLUMNS + ") values (?, ?, ?, ?, ?)",
                new Object[] {id, typeID, name, code, description});
    }

    private PPriv(Instance instance, Object[] row) {
        super(instance);
        this.id = (Long) row[0];
        this.code = (String) row[3];
    }

    /** The privilege whose column (id or code) has the value, or null. */
    public static PPriv load(Instance instance, String column, Object value) throws PalioException {
        // The column name becomes part of the statement text while the value is bound as a
        // parameter; when no row matches, the result is null instead of an exception.
        Object[] row = instance.getPalioConnector().readLine("select " + COLUMNS + " from p_privs where " + column + " = ?", new Object[] {value}, TYPES);
        return row == null ? null : new PPriv(instance, row);
    }

    @Override
    public Long getID() {
        return id;
    }

    /** The code. */
    @Override
    public String getIndexedValue() {
        return code;
    }
}
