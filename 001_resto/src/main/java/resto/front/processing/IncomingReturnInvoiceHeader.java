/*
 * Builds the header that groups a session's incoming returned invoice sales. The store, the
 * revenue account, the target account and the processing mode become header parts, so
 * DocumentHeader's equals and hashCode put two sales into one document only when all of these
 * match and the date, conception and session match too.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.back.accounting.Account;
import resto.back.store.IncomingReturnedInvoiceProcessingMode;
import resto.back.store.Store;
import resto.config.Conception;
import resto.db.Guid;

/** An incoming returned invoice of a session: one per store, accounts and processing mode. */
public class IncomingReturnInvoiceHeader extends DocumentHeader {
    @NotNull
    private final Store store;
    @Nullable
    private final IncomingReturnedInvoiceProcessingMode processingMode;

    public IncomingReturnInvoiceHeader(@NotNull DateTime dateIncoming, @NotNull Store store, @Nullable Account revenueAccount,
                                       @Nullable Account accountTo, @Nullable Conception conception, @Nullable Guid sessionId,
                                       @Nullable IncomingReturnedInvoiceProcessingMode processingMode) {
        // The parts are compared as a list, position by position, so the store, both accounts and
        // the mode must all be equal; a null account or mode equals only another null.
        super(dateIncoming, conception, sessionId, store, revenueAccount, accountTo, processingMode);
        this.store = store;
        this.processingMode = processingMode;
    }

    @NotNull
    public Store getStore() {
        return store;
    }

    @Nullable
    public IncomingReturnedInvoiceProcessingMode getProcessingMode() {
        return processingMode;
    }
}
