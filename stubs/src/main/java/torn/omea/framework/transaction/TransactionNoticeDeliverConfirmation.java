/*
 * STAND-IN for the designer server's framework (torn.omea), which cannot be had here: a notice
 * waiting for its sender to confirm it; the confirmation delivers it to the context's listeners.
 */
package torn.omea.framework.transaction;

import torn.omea.framework.server.ServerContext;

public class TransactionNoticeDeliverConfirmation {
	private final ServerContext context;
	private final TransactionNotice notice;

	public TransactionNoticeDeliverConfirmation(ServerContext context, TransactionNotice notice) {
		this.context = context;
		this.notice = notice;
	}

	public TransactionNotice getNotice() {
		return notice;
	}

	public void confirmNoticeDelivered() {
		context.deliver(notice);
	}
}
