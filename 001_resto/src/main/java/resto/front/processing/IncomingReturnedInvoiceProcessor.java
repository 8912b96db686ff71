/*
 * Turns accumulated sale events into an incoming returned invoice and its lines. updateItemStub
 * folds each ItemSaleEvent into an ItemStub. createNewItem then adds a document line from that
 * stub, or updateItem merges a further stub into an existing line. The stub's amount, sum and
 * discount sum are negated on the way into the document. A new line's cost comes from the store
 * balance, a zero value for dishes, or the last store writeoff. The processor's three accounts go
 * into every new document and take part in equality.
 */
package resto.front.processing;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.reports.StoreProductPair;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.IncomingReturnedInvoiceItem;
import resto.back.store.Product;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductKey;
import resto.back.store.ProductType;
import resto.back.store.Store;
import resto.back.store.StoreBalance;
import resto.back.store.WithLocalTaxInfo;
import resto.back.store.balance.StoresProductsBalance;
import resto.back.store.recompute.ProductValue;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.event.StoreBase;
import resto.front.CafeSetup;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;

/**
 * {@link DocumentProcessor} для {@link DocumentType#INCOMING_RETURNED_INVOICE }
 */
@DataClass
public class IncomingReturnedInvoiceProcessor extends AbstractDocumentProcessor {

    /**
     * Passed as the revenue account to the header and to every new document; assertIsValid throws
     * when it is null.
     */
    @NotNull
    private Account revenueAccount;

    /**
     * Not a constructor argument: the public constructor reads it from the current cafe's chart of
     * accounts, so it reflects that setup at construction time; assertIsValid does not check it.
     */
    @NotNull
    private Account revenueDebitAccount;

    /**
     * Passed to the header and every new document alongside the revenue account; assertIsValid
     * throws when it is null.
     */
    @NotNull
    private Account accountTo;

    /**
     * Leaves all three accounts null, so assertIsValid throws for an instance made this way while
     * the fields stay unset.
     */
    @SuppressWarnings("unused")
    protected IncomingReturnedInvoiceProcessor() {
        revenueAccount = null;
        accountTo = null;
        revenueDebitAccount = null;
    }

    public IncomingReturnedInvoiceProcessor(@NotNull Account revenueAccount, @NotNull Account accountTo) {
        this.revenueAccount = revenueAccount;
        this.accountTo = accountTo;
        this.revenueDebitAccount = CafeSetup.getCafe().getChartOfAccounts().getRevenueIncoming();
    }

    /**
     * Gathers what a document needs from the sale event: the incoming date computed for this
     * document type, the event's store, both configured accounts, the conception, the session id
     * and the processing mode.
     */
    public IncomingReturnInvoiceHeader getHeader(ItemSaleEvent saleEvent) {
        return new IncomingReturnInvoiceHeader(SessionWriteoffHelper.calculateDateIncoming(saleEvent, getDocumentType()),
                saleEvent.getOrRetrieveStore(), revenueAccount, accountTo, saleEvent.getConception(), saleEvent.getSession().getId(),
                saleEvent.calculateIncomingReturnedInvoiceProcessingModeOrDefault());
    }

    /**
     * Builds one line from an accumulated stub, looking up cost at the document's date. The price
     * argument is one, and amount, sum, discount sum and NDS sum are sign-flipped: a stub of
     * amount 3 and sum 300 gives a line with -3 and -300, whose income sum is the cost value
     * scaled to -3 through getAverageProductSum.
     */
    public IncomingReturnedInvoiceItem createNewItem(IncomingReturnedInvoice document, ItemStub stub) {
        final ProductValue productValue = getCostForStoreProduct(document.getDateIncoming(), stub.getStore(), stub.getProduct());
        final BigDecimal incomePrice = DecimalUtils.guardNulls(productValue.getCost());
        final BigDecimal incomeSum = DecimalUtils.guardNulls(productValue.getAverageProductSum(stub.getAmount().negate()));

        final IncomingReturnedInvoiceItem item = document.addItem(stub.getProduct(), stub.getStore(), BigDecimal.ONE, stub.getAmount().negate(),
                stub.getSum().negate(), stub.getDiscountSum().negate(), null, incomePrice, incomeSum, stub.getNdsSum().negate(),
                stub.getNdsPercent(), stub.getProductSize(), stub.getAmountFactor());
        item.setSplitVat(stub.isSplitVat());
        // This uses the stub's NDS sum negated, matching the item's sum after discount, which was
        // built from negated values.
        item.setSumWithoutNds(item.getSumAfterDiscount().subtract(stub.getNdsSum().negate()));
        // Derived prices and NDS are recomputed only after the sums above are set, because each
        // recompute reads them.
        item.recomputeAndUpdatePriceWithSum();
        item.recomputeAndUpdateNdsSum();
        item.recomputeAndUpdatePriceWithoutNds();
        // Local tax info is copied rather than added, since the line is new and holds nothing yet.
        WithLocalTaxInfo.copySecondToFirst(item, stub, true);

        return item;
    }

    @NotNull
    protected IncomingReturnedInvoice createNewDocumentSpecific(IncomingReturnInvoiceHeader header) {
        final IncomingReturnedInvoice document = new IncomingReturnedInvoice(header.getDateIncoming().toDate(),
                null,
                "",
                revenueAccount,
                accountTo,
                revenueDebitAccount,
                null,
                header.getProcessingMode(),
                true, false);
        document.setDefaultStore(header.getStore());
        document.setSessionId(header.getSessionId());
        return document;
    }

    public void updateItem(IncomingReturnedInvoiceItem receiptItem, ItemStub stub) {
        // The ProductValue is built from the line's income sum and amount before any field
        // changes, so the existing per-line cost is what gets scaled. For example, a line at
        // amount -2 and income sum -100 with a stub amount of 1 gets a new amount of -3, and its
        // income sum is rescaled from (-100, -2) to -3. Moving setAmount above this line would
        // make the scaling use the already-updated amount.
        final ProductValue productValue = new ProductValue(receiptItem.getIncomeSum(), receiptItem.getAmount());
        // ! меняем должны брать сумму по ПЕРЕМЕННОЙ - количествам тары ПРОДАННЫМ и ОПРИХОДОВАННЫМ, а не по константе - количество порций в упаковке
        receiptItem.setIncomeSum(productValue.getAverageProductSum(receiptItem.getAmount().add(stub.getAmount().negate())));
        receiptItem.setSum(receiptItem.getSum().add(stub.getSum().negate()));
        receiptItem.setDiscountSum(receiptItem.getDiscountSum().add(stub.getDiscountSum().negate()));
        receiptItem.setAmount(receiptItem.getAmount().add(stub.getAmount().negate()));
        // Percent, split flag, size and factor are overwritten by the latest stub rather than
        // accumulated.
        receiptItem.setNdsPercent(stub.getNdsPercent());
        receiptItem.setSplitVat(stub.isSplitVat());
        receiptItem.setProductSize(stub.getProductSize());
        receiptItem.setAmountFactor(stub.getAmountFactor());
        receiptItem.recomputeAndUpdatePriceWithSum();
        receiptItem.recomputeAndUpdatePriceWithoutNds();
        receiptItem.recomputeAndUpdateNdsSum();
        // Local tax totals are added here, unlike the copy in createNewItem, since the line
        // already holds earlier stubs.
        WithLocalTaxInfo.addSecondToFirst(receiptItem, stub, true);
    }

    /**
     * Adds one sale event into the stub. Store, product, size, factor and split flag are
     * overwritten on each call, while amount, sum, discount sum, NDS sum and local taxes
     * accumulate. The NDS percent is set only through setNdsPercentIfSupported, and this processor
     * reports NDS as supported.
     */
    public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub stub, @NotNull ItemSaleEvent event) {
        stub.setStore(event.getOrRetrieveStore());
        stub.setProduct(productKey.getProduct());
        stub.setProductSize(productKey.getProductSize());
        stub.setAmountFactor(productKey.getAmountFactor());
        stub.setNdsPercentIfSupported(event.getNdsPercent(), this);
        stub.setSplitVat(event.isSplitVat());
        stub.setAmount(stub.getAmount().add(event.getDishAmount()));
        stub.setSum(stub.getSum().add(event.getDishSum()));
        // The stub's discount sum accumulates the dish sum minus its discount; for example, a sum
        // of 200 with a discount of 20 adds 180.
        final BigDecimal sumMinusDishDiscount = event.getDishSum().subtract(event.getDishDiscountSum());
        stub.setDiscountSum(stub.getDiscountSum().add(sumMinusDishDiscount));
        stub.setNdsSum(stub.getNdsSum().add(event.getNdsSum()));
        WithLocalTaxInfo.addSecondToFirst(stub, event, false);
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.INCOMING_RETURNED_INVOICE;
    }

    @Override
    public boolean isNdsSupported() {
        return true;
    }
    
    @Override
    public boolean isLocalTaxSupported() {
        return true;
    }

    /**
     * Cost is chosen in three steps. First comes the store balance at the date when both its
     * amount and sum are non-zero; for example, 10 units worth 500 give ProductValue(500, 10).
     * Otherwise dishes get zero. Otherwise the value of the most recent store writeoff at or
     * before the date is used, or zero if there is none.
     */
    @NotNull
    private static ProductValue getCostForStoreProduct(@NotNull Date dateIncoming, @NotNull Store store, @NotNull Product product) {

        final TransactionsDao dao = RestoServiceLocator.get(TransactionsDao.class);
        // Both maps are queried for just this store and product, then combined into a balance for
        // that store.
        final AmountMap<StoreProductPair, BigDecimal> amountMap = dao.getTotalDetailedAmountByStoresProducts(dateIncoming, Lists.newArrayList(store), Lists.newArrayList(product));
        final AmountMap<StoreProductPair, BigDecimal> sumMap = dao.getTotalDetailedSumByStoresProducts(dateIncoming, Lists.newArrayList(store), Lists.newArrayList(product));

        final StoreBalance balance = new StoresProductsBalance(dateIncoming, amountMap, sumMap).getBalance(store);
        // A null balance, or a zero amount or sum, falls through, so no value is built from an
        // empty balance.
        if (balance != null
                && !DecimalUtils.isZero(balance.getAmount(product))
                && !DecimalUtils.isZero(balance.getSum(product))) {
            return new ProductValue(balance.getSum(product), balance.getAmount(product));
        }

        //для блюд без остатка на складе себестоимость нулевая
        if (product.getType() == ProductType.DISH) {
            return new ProductValue(BigDecimal.ZERO, BigDecimal.ZERO);
        }

        //иначе берём себестоимость из последнего списания со склада
        final Iterator<? extends TransactionWrapper> transactions = dao.selectRange(IntervalCriteria.lessOrEqualsThan(dateIncoming), store, product,
                TransactionsDao.SortOrder.DESCENDING);
        // Transactions arrive newest first, so the first writeoff met is the latest; other
        // transaction kinds are skipped.
        TransactionWrapper lastWriteoffTransaction = null;
        while(transactions.hasNext()) {
            final TransactionWrapper trn = transactions.next();
            if (trn.isStoreWriteoff()) {
                lastWriteoffTransaction = trn;
                break;
            }
        }
        return lastWriteoffTransaction == null ? new ProductValue(BigDecimal.ZERO, BigDecimal.ZERO) : lastWriteoffTransaction.getProductValue();
    }

    /**
     * Throws a displayable error for the first of the two configured accounts that is null;
     * revenueDebitAccount is not checked.
     */
    public void assertIsValid() {
        if (revenueAccount == null) {
            throw DisplayableException.error(RestoServerErrors.PaymentTypeRevenueAccountIsNull);
        }
        if (accountTo == null) {
            throw DisplayableException.error(RestoServerErrors.PaymentTypeAccountToIsNull);
        }
    }

    /**
     * Equal only when the superclass agrees and all three accounts match, including the debit
     * account taken from the chart of accounts.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj)
                && obj instanceof IncomingReturnedInvoiceProcessor
                && Objects.equals(getRevenueAccount(), ((IncomingReturnedInvoiceProcessor) obj).getRevenueAccount())
                && Objects.equals(getRevenueDebitAccount(), ((IncomingReturnedInvoiceProcessor) obj).getRevenueDebitAccount())
                && Objects.equals(getAccountTo(), ((IncomingReturnedInvoiceProcessor) obj).getAccountTo());
    }

    /**
     * Hashes the superclass hash with the same three accounts that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getRevenueAccount(), getRevenueDebitAccount(), getAccountTo());
    }

    @NotNull
    public Account getRevenueAccount() {
        return revenueAccount;
    }

    @NotNull
    public Account getRevenueDebitAccount() {
        return revenueDebitAccount;
    }

    @NotNull
    public Account getAccountTo() {
        return accountTo;
    }

    /**
     * This and the overrides below cast to the invoice-specific types and delegate; passing any
     * other header, base, item or document type throws ClassCastException.
     */
    @Override
    @NotNull
    protected AbstractDocument createNewDocumentSpecific(DocumentHeader header) {
        return createNewDocumentSpecific((IncomingReturnInvoiceHeader) header);
    }

    @Override
    public void updateItemStub(@NotNull ProductKey key, @NotNull ItemStub stub, @NotNull StoreBase base) {
        updateItemStub(key, stub, (ItemSaleEvent) base);
    }

    @Override
    public void updateItem(ProductDocumentItem item, ItemStub stub) {
        updateItem((IncomingReturnedInvoiceItem) item, stub);
    }

    @Override
    public ProductDocumentItem createNewItem(AbstractDocument document, ItemStub stub) {
        return createNewItem((IncomingReturnedInvoice) document, stub);
    }

    @Override
    public DocumentHeader getHeader(StoreBase base) {
        return getHeader((ItemSaleEvent) base);
    }
}
