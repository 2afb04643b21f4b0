/*
 * STAND-IN for the designer server's framework (torn.omea), which cannot be had here: a named
 * pool of objects.
 */
package torn.omea.framework.core;

public interface OmeaPool {
	String getId();
}
