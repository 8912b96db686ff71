/*
 * Turns each item of an outgoing-goods document into accounting transactions. Processing runs
 * write-offs for all items first, then a sale for each item: an optional VAT transfer, the revenue
 * posting, an optional discount posting, and up to five local-tax postings. Every posting goes
 * through saveTransaction, which negates it when a subclass asks for that. The revenue, expense
 * and discount accounts are filled from cafe-wide defaults the first time their getters run.
 * Partial reprocessing is allowed only when the header, supplier and accounts match the old
 * document. Undo removes the document's transactions and write-off events.
 */
package resto.back.store;

import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.OutgoingDocumentListRecord;
import resto.back.documents.ProcessableDocument;
import resto.back.localTax.LocalTaxInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.db.hibernate.Property;
import resto.front.CafeSetup;
import resto.front.User;
import resto.utils.DecimalUtils;

/**
 * Документ расхода товара.
 *
 * @param <T> тип элетентов документа
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractOutgoingDocument<T extends AbstractInvoiceItem<?>> extends AbstractInvoiceDocument<T> implements WithRevenueDebitAccount {
    /**
     * Счет выручки.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected Account revenueAccount;
    /**
     * Descriptor not null property revenueAccount
     */
    public static final Property<Account> REVENUE_ACCOUNT = new Property<>("revenueAccount");

    /**
     * Счет дебита по выручке. Например, если товар продан за наличные,
     * деньги будут зачислены на счет «Наличные деньги».
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    protected Account revenueDebitAccount;

    /** Счет расходов */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected Account accountTo;
    /**
     * Decriptor для expenseAccount
     */
    public static final Property<Account> EXPENSE_ACCOUNT = new Property<>("accountTo");

    /**
     * Счет скидок
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected Account discountsAccount;

    /**
     * Leaves every account null; the getters fill the revenue, expense and discount accounts with
     * defaults later.
     */
    protected AbstractOutgoingDocument() {
    }

    /**
     * A null revenue or expense account is replaced by the cafe default on the first getter call,
     * but a null revenueDebitAccount stays null because its getter has no default. The discounts
     * account is not set here.
     */
    protected AbstractOutgoingDocument(@NotNull Date dateIncoming, @Nullable User supplier, @NotNull String documentNumber,
                                       @Nullable Account revenueAccount, @Nullable Account accountTo, @Nullable Account revenueDebitAccount) {
        super(dateIncoming, supplier, documentNumber);
        this.revenueAccount = revenueAccount;
        this.revenueDebitAccount = revenueDebitAccount;
        this.accountTo = accountTo;
    }

    /**
     * Возвращает счет выручки.
     */
    @NotNull
    public Account getRevenueAccount() {
        // The default is stored in the field, so once the getter has run, a later change to the
        // cafe setup no longer affects this document.
        if (revenueAccount == null) {
            revenueAccount = getDefaultRevenueAccount();
        }
        return revenueAccount;
    }

    /**
     * Вычисляет дефолтное значение для счета выручки.
     */
    public static Account getDefaultRevenueAccount() {
        return CafeSetup.getCafe().getAccounts().getRevenuesWithoutDiscountsAccount();
    }

    /**
     * Задает счет выручки.
     */
    public void setRevenueAccount(Account revenueAccount) {
        this.revenueAccount = revenueAccount;
    }

    /** Счет дебита по выручке. */
    @Override
    @Nullable
    public Account getRevenueDebitAccount() {
        return revenueDebitAccount;
    }

    /** Задает счет дебита по выручке. */
    @Override
    public void setRevenueDebitAccount(@Nullable Account revenueDebitAccount) {
        // The change is wrapped in updating() and update(), the same pair setProduct uses in the
        // product chart.
        updating();
        this.revenueDebitAccount = revenueDebitAccount;
        update();
    }

    /**
     * Счет куда идет расход.
     */
    @NotNull
    public Account getAccountTo() {
        if (accountTo == null) {
            accountTo = getDefaultAccountTo();
        }
        return accountTo;
    }

    /**
     * Счет расходов по умолчанию.
     */
    public static Account getDefaultAccountTo() {
        return CafeSetup.getCafe().getAccounts().getCostOfGoodsSold();
    }

    /**
     * Задает соответствующее свойство документа.
     */
    public void setAccountTo(Account accountTo) {
        this.accountTo = accountTo;
    }

    public Account getDiscountsAccount() {
        // Same lazy default as the other accounts, taken from the cafe's discounts account.
        if (discountsAccount == null) {
            discountsAccount = CafeSetup.getCafe().getAccounts().getDiscountsAccount();
        }
        return discountsAccount;
    }

    public void setDiscountsAccount(Account discountsAccount) {
        this.discountsAccount = discountsAccount;
    }

    /**
     * Subclasses supply the transaction type for their write-off postings.
     */
    public abstract TransactionType getWriteoffTransactionType();

    /**
     * Нужно ли отрицать проводки документа.
     */
    protected boolean shouldBeNegated() {
        // The default keeps signs as built; a subclass that returns true makes saveTransaction
        // negate every posting before it is saved.
        return false;
    }

    /**
     * The account that receives VAT in a sale's VAT posting; subclasses may override it.
     */
    public Account getOutgoingNdsAccount() {
        return getDefaultSalesNdsAccount();
    }

    @Override
    protected void doProcessPartially(Collection<T> itemsToProcess) {
        // Write-offs for all items run before any sale posting.
        processWriteoffs(itemsToProcess);
        processSales(itemsToProcess);
    }

    /**
     * Вызывает обработку продаж для всех переданных позиций и сохраняет получающиеся транзакции.
     *
     * @param itemsToProcess позиции
     */
    protected void processSales(Collection<T> itemsToProcess) {
        for (T item : itemsToProcess) {
            processItemSale(item);
        }
    }

    /**
     * Вызывает обработку списаний для всех переданных позиций и сохраняет получающиеся транзакции.
     *
     * @param itemsToProcess позиции
     */
    protected void processWriteoffs(Collection<T> itemsToProcess) {
        for (T item : itemsToProcess) {
            processItemWriteoff(item);
        }
    }

    private void processLocalTax(T item, @Nullable LocalTaxInfo localTaxInfo, final boolean isSale) {
        // Empty slots and zero sums produce no posting.
        if (localTaxInfo == null || DecimalUtils.isZero(localTaxInfo.getSum())) {
            return;
        }
        // For a sale, the tax sum goes from the revenue debit account to the tax's own account;
        // for example, a tax of 5 posts 5 along that direction, and a return posts it the other
        // way.
        AccountingTransactionPart from = new AccountingTransactionPart(getRevenueDebitAccount(), getSupplier(), item.getProduct(), item.getAmount());
        AccountingTransactionPart to = new AccountingTransactionPart(localTaxInfo.getLocalTax().getAccount(), getSupplier(), item.getProduct(), item.getAmount());
        if (!isSale) {// if item is returned => debit and credit should be swapped
            AccountingTransactionPart temp = to;
            to = from;
            from = temp;
        }
        TransactionSettings settings = new TransactionSettings(getDateIncoming(), getLocalTaxTransactionType(), from, to, localTaxInfo.getSum());
        // The department comes from the item's store, not from the document.
        settings.department(item.getStore().getDepartment());
        saveTransaction(item, settings);
    }

    /**
     * Обработка продажи отдельной позиции.
     *
     * @param item Позиция документа
     */
    protected void processItemSale(T item) {
        Date processDate = getDateIncoming();
        Store store = item.getStore();
        DepartmentEntity departmentEntity = store.getDepartment();
        // This VAT sum also includes the VAT carried by local taxes.
        BigDecimal ndsSum = item.getSumNdsWithLocalTaxesNds();
        // The VAT posting, from the store's VAT account to the outgoing VAT account, is made only
        // for stores that keep costs without VAT, and only when the sum is nonzero.
        if (StoreUtil.isUsingCostsWithoutNds(store) && ndsSum.signum() != 0) {
            TransactionSettings settings = new TransactionSettings(
                    processDate,
                    getNdsTransactionType(),
                    new AccountingTransactionPart(StoreUtil.getNdsAccount(store), item.getProduct(), item.getAmount()),
                    new AccountingTransactionPart(getOutgoingNdsAccount(), getSupplier(), item.getProduct(), item.getAmount()),
                    ndsSum
            ).department(departmentEntity);
            saveTransaction(item, settings);
        }

        // The revenue posting is made for every item, even with a zero sum; its amount comes from
        // getRevenueSum.
        TransactionSettings settings = new TransactionSettings(
                processDate,
                getRevenueTransactionType(),
                new AccountingTransactionPart(getRevenueAccount(), item.getProduct(), item.getAmount()),
                new AccountingTransactionPart(getRevenueDebitAccount(), getSupplier()),
                getRevenueSum(item)
        ).department(departmentEntity);
        saveTransaction(item, settings);

        // The discount posting, from the revenue account to the discounts account, is skipped when
        // the discount is zero.
        if (item.getDiscountSum().signum() != 0) {
            TransactionSettings settings1 = new TransactionSettings(
                    processDate,
                    getDiscountTransactionType(),
                    new AccountingTransactionPart(getRevenueAccount(), item.getProduct(), item.getAmount()),
                    new AccountingTransactionPart(getDiscountsAccount(), getSupplier(), item.getProduct(), item.getAmount()),
                    item.getDiscountSum()
            ).department(departmentEntity);
            saveTransaction(item, settings1);
        }

        // Local taxes are posted last, in sale direction.
        processLocalTaxes(item, true);
    }

    /**
     * Revenue is the sum after discount plus the local taxes including their VAT; for example, 100
     * after discount with taxes totalling 10 gives 110.
     */
    protected BigDecimal getRevenueSum(T item) {
        BigDecimal revenueSum = item.getSumAfterDiscount();
        if (item instanceof WithLocalTaxInfo) {
            BigDecimal localTaxesSums = WithLocalTaxInfo.getTotalSumWithVat((WithLocalTaxInfo) item);
            revenueSum = revenueSum.add(localTaxesSums);
        }
        return revenueSum;
    }

    protected void processLocalTaxes(T item, final boolean isSale) {
        // Items without local-tax info produce no postings; otherwise the five slots are processed
        // in order.
        if (item instanceof WithLocalTaxInfo) {
            WithLocalTaxInfo withLocalTaxInfo = (WithLocalTaxInfo) item;
            processLocalTax(item, withLocalTaxInfo.getLocalTaxInfo1(), isSale);
            processLocalTax(item, withLocalTaxInfo.getLocalTaxInfo2(), isSale);
            processLocalTax(item, withLocalTaxInfo.getLocalTaxInfo3(), isSale);
            processLocalTax(item, withLocalTaxInfo.getLocalTaxInfo4(), isSale);
            processLocalTax(item, withLocalTaxInfo.getLocalTaxInfo5(), isSale);
        }
    }

    /**
     * Сохранение проводки.
     *
     * @param settings настройки транзакции
     */
    protected void saveTransaction(T item, TransactionSettings settings) {
        // Each posting records this document and the item as its source before it is saved.
        AccountingTransaction transaction = new AccountingTransaction(settings, this, item);
        if (shouldBeNegated()) {
            transaction.negate();
        }
        transaction.save();
    }

    protected abstract void processItemWriteoff(T item);

    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument<T> oldDocument) {
        // The cast throws ClassCastException if the old document is not an outgoing document.
        AbstractOutgoingDocument<T> doc = (AbstractOutgoingDocument<T>) oldDocument;
        // Getters are compared rather than fields, so an unset account is compared as its default;
        // as a side effect, the defaults are stored on both documents.
        return areDocumentHeadersEqual(oldDocument) &&
                Objects.equal(getSupplier(), doc.getSupplier()) &&
                Objects.equal(getAccountTo(), doc.getAccountTo()) &&
                Objects.equal(getDiscountsAccount(), doc.getDiscountsAccount()) &&
                Objects.equal(getRevenueAccount(), doc.getRevenueAccount()) &&
                Objects.equal(getRevenueDebitAccount(), doc.getRevenueDebitAccount()) &&
                Objects.equal(getDefaultStore(), doc.getDefaultStore());
    }

    @Override
    protected boolean areItemsEquivalent(T item, T oldItem) {
        // Two items are treated as unchanged when product, store, amount, sums, discount, VAT
        // percent and sum without VAT all match, and local taxes are compared only when the item
        // carries them.
        return Objects.equal(item.getProduct(), oldItem.getProduct()) &&
                Objects.equal(item.getStore(), oldItem.getStore()) &&
                DecimalUtils.areEqual(item.getAmount(), oldItem.getAmount()) &&
                DecimalUtils.areEqual(item.getSum(), oldItem.getSum()) &&
                DecimalUtils.areEqual(item.getDiscountSum(), oldItem.getDiscountSum()) &&
                DecimalUtils.areEqual(item.getNdsPercent(), oldItem.getNdsPercent()) &&
                DecimalUtils.areEqual(item.getSumWithoutNds(), oldItem.getSumWithoutNds()) &&
                (!(item instanceof WithLocalTaxInfo) || WithLocalTaxInfo.equals((WithLocalTaxInfo) item, (WithLocalTaxInfo) oldItem));
    }

    protected static TransactionType getDiscountTransactionType() {
        return TransactionType.DISCOUNT;
    }

    protected abstract TransactionType getRevenueTransactionType();


    protected static TransactionType getNdsTransactionType() {
        return TransactionType.NDS_SALES;
    }

    protected static TransactionType getLocalTaxTransactionType() {
        return TransactionType.LOCAL_TAX_SALES;
    }

    @Override
    protected void doUndoProcess() {
        // Full undo removes all of this document's transactions first, then its write-off events.
        removeDocumentAccountingTransactions();
        removeDocumentWriteoffEvents();
    }

    @Override
    public void doUndoProcessPartially(Collection<T> itemsToUnprocess) {
        // Partial undo does the same, but only for the given items.
        removeItemsAccountingTransactions(itemsToUnprocess);
        removeItemsWriteoffs(itemsToUnprocess);
    }

    @Override
    public OutgoingDocumentListRecord createRecord() {
        OutgoingDocumentListRecord aRecord = new OutgoingDocumentListRecord();
        // Starts from the base record's fields, then adds the outgoing-specific ones; the account
        // getters used here fill in defaults.
        aRecord.copyFrom(super.createRecord());
        aRecord.setStore(getDefaultStore());
        aRecord.setEditable(true);
        aRecord.setDisableUserSaving(getDisableUserSaving());
        aRecord.setRevenueAccount(getRevenueAccount());
        aRecord.setExpenseAccount(getAccountTo());
        return aRecord;
    }

    public static Account getDefaultSalesNdsAccount() {
        // Read from the cafe's account set on each call, with nothing cached.
        return CafeSetup.getCafe().getAccounts().getSalesNdsAccount();
    }
}
