package palio.pelements;

import palio.Instance;
import palio.PalioException;

/**
 * A region (p_regions), a node of the region tree, found by its name.
 */
public final class PRegion extends PElement {

    private static final String COLUMNS = "id, parent_id, name, display_name";
    private static final Object[] TYPES = {"Long", "Long", "String", "String"};

    private final Long id;
    private final String name;

    /** Creates the region in the database. */
    public PRegion(Instance instance, Long parentID, String name, String displayName) throws PalioException {
        this(instance, new Object[] {instance.getPalioConnector().getSequence("p_regions_s"), parentID, name, displayName});
        instance.getPalioConnector().write("insert into p_regions (" + COLUMNS + ") values (?, ?, ?, ?)", new Object[] {id, parentID, name, displayName});
        instance.clear(9, id); // the region tree is read again
    }

    private PRegion(Instance instance, Object[] row) {
        super(instance);
        this.id = (Long) row[0];
        this.name = (String) row[2];
    }

    /** The region whose column (id or name) has the value, or null. */
    public static PRegion load(Instance instance, String column, Object value) throws PalioException {
        Object[] row = instance.getPalioConnector().readLine("select " + COLUMNS + " from p_regions where " + column + " = ?", new Object[] {value}, TYPES);
        return row == null ? null : new PRegion(instance, row);
    }

    @Override
    public Long getID() {
        return id;
    }

    /** The name. */
    @Override
    public String getIndexedValue() {
        return name;
    }
}
