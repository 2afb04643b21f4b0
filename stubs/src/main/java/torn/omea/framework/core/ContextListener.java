/*
 * STAND-IN for the designer server's framework (torn.omea), which cannot be had here: what a
 * listener of a ServerContext is told.
 */
package torn.omea.framework.core;

import torn.omea.framework.transaction.TransactionNotice;

public interface ContextListener {
	void contextOpened();

	void contextClosed();

	/** A transaction whose notice was confirmed delivered (the name as the callers spell it). */
	void transactionCommited(TransactionNotice notice);
}
