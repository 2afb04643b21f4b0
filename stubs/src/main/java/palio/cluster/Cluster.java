/*
 * STAND-IN for the cluster messenger, the server that tells the other machines of a cluster to
 * drop cached elements. It cannot be had here: this stand-in only logs each message it would send.
 */
package palio.cluster;

import palio.Instance;
import palio.Logger;

public class Cluster {

    private final Instance instance;

    public Cluster(Instance instance) {
        this.instance = instance;
    }

    private void send(String message) {
        Logger.getLogger(instance, "cluster").info("cluster message: " + message);
    }

    public void sendClearCache(int kind, Long id) {
        send("clearCache " + kind + ' ' + id);
    }

    public void sendClearCache(int kind, Long id, boolean hierarchy) {
        send("clearCache " + kind + ' ' + id + (hierarchy ? " hierarchy" : ""));
    }

    public void sendAddPrivToRole(Long roleID, Long privID) {
        send("addPrivToRole " + roleID + ' ' + privID);
    }
}
