package palio.connectors;

import java.util.LinkedList;

import palio.PalioException;

/**
 * The instance's own database (the p_* tables).
 */
public class PalioConnector extends SQLConnectable {

    public PalioConnector(String name, String url, String user, String password) {
        super(name, url, user, password);
    }

    /** All roles: rows [id, name, display_name, description, parent_id]. */
    public LinkedList<Object[]> getRolesList() throws PalioException {
        return read("select id, name, display_name, description, parent_id from p_roles order by name", null, new Object[] {"Long", null, null, null, "Long"});
    }

    /** All privileges: rows [id, name, code, description, p_tree_type_id]. */
    public LinkedList<Object[]> getPrivsList() throws PalioException {
        return read("select id, name, code, description, p_tree_type_id from p_privs order by name", null, new Object[] {"Long", null, null, null, "Long"});
    }

    public void addPrivToRole(Long roleID, Long privID) throws PalioException {
        write("insert into p_privs_roles (p_priv_id, p_role_id) values (?, ?)", new Object[] {privID, roleID});
    }

    public void remPrivFromRole(Long roleID, Long privID) throws PalioException {
        write("delete from p_privs_roles where p_priv_id = ? and p_role_id = ?", new Object[] {privID, roleID});
    }

    /** Deletes the role with its privilege links and its assignments to users. */
    public void deleteRole(Long roleID) throws PalioException {
        write("delete from p_privs_roles where p_role_id = ?", new Object[] {roleID});
        write("delete from p_users_roles_regions where p_role_id = ?", new Object[] {roleID});
        write("delete from p_roles where id = ?", new Object[] {roleID});
    }

    /** Deletes the privilege with its links to roles. */
    public void deletePriv(Long privID) throws PalioException {
        write("delete from p_privs_roles where p_priv_id = ?", new Object[] {privID});
        write("delete from p_privs where id = ?", new Object[] {privID});
    }

    /** Deletes the region with the role assignments in it. */
    public void deleteRegion(Long regionID) throws PalioException {
        write("delete from p_users_roles_regions where p_region_id = ?", new Object[] {regionID});
        write("delete from p_regions where id = ?", new Object[] {regionID});
    }
}
