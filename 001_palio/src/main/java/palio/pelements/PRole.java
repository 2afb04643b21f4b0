package palio.pelements;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import palio.Instance;
import palio.PalioException;

/**
 * A role (p_roles), a node of the role tree, with its own privileges (p_privs_roles).
 */
public final class PRole extends PElement {

    private static final String COLUMNS = "id, parent_id, name, display_name, description";
    private static final Object[] TYPES = {"Long", "Long", "String", "String", "String"};

    private final Long id;
    private Long parentID;
    private String name;
    private String displayName;
    private String description;
    private final Set<Long> privs = ConcurrentHashMap.newKeySet();

    /** Creates the role in the database. */
    public PRole(Instance instance, Long parentID, String name, String displayName, String description) throws PalioException {
        super(instance);
        this.id = instance.getPalioConnector().getSequence("p_roles_s");
        this.parentID = parentID;
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        instance.getPalioConnector().write("insert into p_roles (" + COLUMNS + ") values (?, ?, ?, ?, ?)",
                new Object[] {id, parentID, name, displayName, description});
    }

    private PRole(Instance instance, Object[] row) throws PalioException {
        super(instance);
        this.id = (Long) row[0];
        this.parentID = (Long) row[1];
        this.name = (String) row[2];
        this.displayName = (String) row[3];
        this.description = (String) row[4];
        for (Object[] priv : instance.getPalioConnector().read("select p_priv_id from p_privs_roles where p_role_id = ?", new Object[] {id}, new Object[] {"Long"})) {
            privs.add((Long) priv[0]);
        }
    }

    /** The role whose column (id or name) has the value, or null. */
    public static PRole load(Instance instance, String column, Object value) throws PalioException {
        Object[] row = instance.getPalioConnector().readLine("select " + COLUMNS + " from p_roles where " + column + " = ?", new Object[] {value}, TYPES);
        return row == null ? null : new PRole(instance, row);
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

    /** Whether the privilege is given to this role itself (not through the roles below it). */
    public boolean hasPriv(Long privID) {
        return privID != null && privs.contains(privID);
    }

    /** The privileges given to this role itself. */
    public Set<Long> getPrivs() {
        return Collections.unmodifiableSet(privs);
    }

    /** Adds the privilege to the cached role only (the link row is written by PalioConnector.addPrivToRole). */
    public void addPriv(Long privID) {
        privs.add(privID);
    }

    public void setParentID(Long parentID) {
        this.parentID = parentID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Writes the set fields to the database. */
    public void save() throws PalioException {
        instance.getPalioConnector().write("update p_roles set parent_id = ?, name = ?, display_name = ?, description = ? where id = ?",
                new Object[] {parentID, name, displayName, description, id});
    }
}
