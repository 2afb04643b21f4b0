/*
 * STAND-IN for the designer server's framework (torn.omea), which cannot be had here: an
 * in-process server context. It keeps its listeners and delivers each transaction notice to them
 * once its delivery is confirmed.
 */
package torn.omea.framework.server;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

public class ServerContext {
	private final List<ContextListener> listeners = new CopyOnWriteArrayList<ContextListener>();
	private final AtomicLong transactions = new AtomicLong();

	public void addContextListener(ContextListener listener) {
		listeners.add(listener);
	}

	/**
	 * A notice of a transaction made outside the context: ids of the objects it created (not
	 * passed on, the listeners here are told of changed and deleted objects only), changed and
	 * deleted; null for none.
	 */
	public TransactionNoticeDeliverConfirmation createExternalTransactionNotice(
			Collection<?> createdObjects, Collection<?> changedObjects,
			Collection<?> deletedObjects) {
		return new TransactionNoticeDeliverConfirmation(this, new TransactionNotice(
				Long.valueOf(transactions.incrementAndGet()), changedObjects, deletedObjects));
	}

	/** Tells every listener that the transaction of the notice committed. */
	public void deliver(TransactionNotice notice) {
		for (ContextListener listener : listeners) {
			listener.transactionCommited(notice);
		}
	}
}
