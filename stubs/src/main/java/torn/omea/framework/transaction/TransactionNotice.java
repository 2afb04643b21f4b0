/*
 * STAND-IN for the designer server's framework (torn.omea), which cannot be had here: the notice
 * of one committed transaction, with the ids of the objects it changed and deleted.
 */
package torn.omea.framework.transaction;

import java.util.Collection;
import java.util.Collections;

public class TransactionNotice {
	private final Object transactionId;
	private final Collection<?> changedObjects;
	private final Collection<?> deletedObjects;

	public TransactionNotice(Object transactionId, Collection<?> changedObjects,
			Collection<?> deletedObjects) {
		this.transactionId = transactionId;
		this.changedObjects = changedObjects != null ? changedObjects : Collections.emptySet();
		this.deletedObjects = deletedObjects != null ? deletedObjects : Collections.emptySet();
	}

	public Object getTransactionId() {
		return transactionId;
	}

	public Collection<?> getChangedObjects() {
		return changedObjects;
	}

	public Collection<?> getDeletedObjects() {
		return deletedObjects;
	}
}
