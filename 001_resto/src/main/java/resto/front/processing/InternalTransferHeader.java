package resto.front.processing;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import resto.back.store.InternalTransfer;

/** An internal transfer of a session: one per pair of stores. */
public class InternalTransferHeader extends DocumentHeader {
    public InternalTransferHeader(@NotNull InternalTransfer transfer) {
        super(new DateTime(transfer.getDateIncoming()), null, transfer.getSessionId(), transfer.getStoreFrom(), transfer.getStoreTo());
    }
}
