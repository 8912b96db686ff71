/*
 * Adds a persisted VAT percent to an accounting transaction. The VAT sum is handed to the
 * inherited setSumNds, so the only state this class keeps is the percent.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionSettings;
import resto.config.Conception;
import resto.db.DefaultNull;
import resto.db.Guid;

/** A transaction of goods that carries the VAT percent (and VAT sum) of what it moves. */
@Entity
@Access(AccessType.FIELD)
public abstract class AbstractVatTransaction extends AccountingTransaction {
    @DefaultNull
    @Nullable
    private BigDecimal ndsPercent;

    protected AbstractVatTransaction() {
    }

    protected AbstractVatTransaction(Guid id, TransactionSettings settings, @Nullable Guid documentId, @Nullable String documentNumber,
                                     @Nullable Conception conception, @Nullable Guid documentItemId,
                                     @Nullable BigDecimal ndsPercent, @Nullable BigDecimal sumNds) {
        // Identity, settings, document reference, conception and line id all go to
        // AccountingTransaction unchanged.
        super(id, settings, documentId, documentNumber, conception, documentItemId);
        this.ndsPercent = ndsPercent;
        // The sum goes through the inherited setter, since the field it sets belongs to the
        // superclass.
        setSumNds(sumNds);
    }
}
