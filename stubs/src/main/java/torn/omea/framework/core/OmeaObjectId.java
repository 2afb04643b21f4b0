/*
 * STAND-IN for the designer server's framework (torn.omea), which cannot be had here: the id of
 * one object of a pool.
 */
package torn.omea.framework.core;

public interface OmeaObjectId {
	OmeaPool getPool();
}
