/*
 * Models a disassembly document that breaks an amount of one product from a source store into
 * several output products for a target store, one output per item. On processing, it spreads the
 * document amount over the items, weighted by each item's main-product percent, and saves two
 * accounting transactions per item. The first is an outgoing transaction that carries that item's
 * share of the source product on the storeFrom side. The second is an incoming transaction that
 * carries the item's own amount on the storeTo side. The percents must add up to the required
 * total, which is checked both when processing and when a user saves with status PROCESSED.
 */
package resto.back.store;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;

import resto.DisplayableException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.db.RootCachedEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;

/**
 * Документ "Разборка"
 */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class DisassembleDocument extends AbstractSingleProductProcessingDocument {

    /**
     * Items are loaded eagerly, sorted by DocumentItem.NumComparator and owned by the document:
     * with cascade ALL and DELETE_ORPHAN, an item removed from this list is deleted together with
     * the document's changes.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "document", fetch = FetchType.EAGER)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private final List<DisassembleDocumentItem> items = Lists.newArrayList();

    protected DisassembleDocument() {
    }

    public DisassembleDocument(@org.jetbrains.annotations.NotNull String documentNumber,
                               @org.jetbrains.annotations.NotNull Date dateIncoming, Store storeFrom, Store storeTo,
                               @org.jetbrains.annotations.NotNull Product product,
                               @org.jetbrains.annotations.NotNull BigDecimal amount) {
        super(documentNumber, dateIncoming, storeFrom, storeTo, product, amount);
    }

    @Override
    protected String getRecordSummaryDelimiter() {
        return "->";
    }

    @Override
    protected void doProcessPartially(@SuppressWarnings("UnusedParameters") Collection itemsToProcess) {
        // Checks the percent total before anything is saved, so a DisplayableException here stops
        // processing before any transaction exists.
        validateTotalRatio();
        // Reads the percents in list order, so weights[i] and productsAmounts[i] both belong to
        // items.get(i).
        BigDecimal[] weights = new BigDecimal[items.size()];

        for (int i = 0; i < items.size(); i++) {
            DisassembleDocumentItem nextItem = items.get(i);
            weights[i] = nextItem.getMainProductAmountPercent();
        }

        // Hands the document amount and the weights to DecimalUtils.distributeProportionally with
        // MATH_AMOUNT_STRATEGY; the result has one entry per item and is read by index below.
        BigDecimal[] productsAmounts = DecimalUtils.distributeProportionally(getAmount(), weights, DecimalUtils.MATH_AMOUNT_STRATEGY);

        for (int i = 0; i < items.size(); i++) {
            // Both transactions are of type DISASSEMBLE, use the document date and are linked to
            // this document and the item. The outgoing one has the main product and its share on
            // storeFrom and only the item product, with no amount, on storeTo. The incoming one
            // leaves storeFrom empty and puts the item's amount of its product on storeTo.
            final DisassembleDocumentItem nextItem = items.get(i);

            // расходная
            new AccountingTransaction(new TransactionSettings(getDateIncoming(), TransactionType.DISASSEMBLE,
                    new AccountingTransactionPart(getStoreFrom(), getProduct(),productsAmounts[i]),
                    new AccountingTransactionPart(getStoreTo(), nextItem.getProduct(), null)), this, nextItem).save();

            // приходная
            new AccountingTransaction(new TransactionSettings(getDateIncoming(), TransactionType.DISASSEMBLE,
                    new AccountingTransactionPart(getStoreFrom(), null, null),
                    new AccountingTransactionPart(getStoreTo(), nextItem.getProduct(), nextItem.getAmount())), this, nextItem).save();
        }
    }

    @Override
    public DocumentType getType() {
        return DocumentType.DISASSEMBLE_DOCUMENT;
    }

    @Override
    protected List<DisassembleDocumentItem> getModifiableItems() {
        // Returns the live list, so callers of this hook change the persisted items directly.
        return items;
    }

    public void addItem(@org.jetbrains.annotations.NotNull DisassembleDocumentItem item) {
        // Appends the item as given; the percent total is not checked here, only on processing or
        // when saving as PROCESSED.
        items.add(item);
    }

    @Override
    protected @org.jetbrains.annotations.NotNull BigDecimal calculateWeightIn() {
        // The incoming weight is the main product's weight, and the outgoing weight below is the
        // items' weight; both come from base class helpers.
        return calculateProductWeight();
    }

    @Override
    protected @org.jetbrains.annotations.NotNull BigDecimal calculateWeightOut() {
        return calculateIngredientsWeight();
    }

    @Override
    public void validateOnUserSave(DocumentStatus newStatus) {
        super.validateOnUserSave(newStatus);
        // The total is enforced only for the PROCESSED status, so documents saved with any other
        // status may hold any percent total.
        if (newStatus == DocumentStatus.PROCESSED) {
            validateTotalRatio();
        }
    }

    private void validateTotalRatio() {
        // Sums every item's percent; with no items the sum is zero.
        BigDecimal totalRatio = BigDecimal.ZERO;
        for (DisassembleDocumentItem nextItem : items) {
            totalRatio = totalRatio.add(nextItem.getMainProductAmountPercent());
        }
        // Compares with DecimalUtils.areEqual instead of BigDecimal.equals, which would reject 100
        // against 100.00; the message shows the required and actual totals as percents.
        if (!DecimalUtils.areEqual(DisassembleDocumentItem.TOTAL_REQUIRED_MAIN_PRODUCT_AMOUNT_PERCENT, totalRatio)) {
            throw new DisplayableException(
                    String.format(LocalizationUtil.getMessage(RestoServerErrors.AmountOfInterestCostsShouldBe),
                            DecimalUtils.formatPercent(DisassembleDocumentItem.TOTAL_REQUIRED_MAIN_PRODUCT_AMOUNT_PERCENT),
                            DecimalUtils.formatPercent(totalRatio)));
        }
    }
}
