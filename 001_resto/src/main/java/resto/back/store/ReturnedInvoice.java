/*
 * Records goods sent back to a supplier against an incoming invoice. Items are added with a
 * computed price. When processed, each item writes off its store's stock to the document's
 * accountTo and supplier, and also produces a revenue posting whose sum depends on whether the
 * store's costs exclude VAT. The storeCostAffected flag is fixed at construction and selects both
 * the writeoff transaction type and whether the writeoff sum comes from each item's income price.
 * Only the incoming invoice id is kept. createRecord resolves that id for the list caption, and
 * the nested loader uses it to pull returned invoices into a cached date range.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ReturnedInvoiceListRecord;
import resto.back.store.producer.DocumentProducerHelper;
import resto.back.store.producer.ProducerDocument;
import resto.back.store.producer.WithProducer;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DependsOn;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.front.CafeSetup;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

/**
 * Расходная (возвратная расходная) накладная предназначена для списания части товара, возвращаемой по 
 * {@link IncomingInvoice приходной накладной}. 
 */
@Entity
@RootCachedEntity(loader = ReturnedInvoice.LinkedReturnedInvoiceLoader.class)
@Access(AccessType.FIELD)
@TableIndexes({
        // The incomingInvoiceId index serves lookups by incoming invoice id, such as the IN
        // subquery built by LinkedReturnedInvoiceLoader.
        @TableIndex(columnNames = "incomingInvoiceId"),
        @TableIndex(columnNames = "storeCostAffected")
})
@DependsOn(IncomingInvoice.class)
public class ReturnedInvoice extends AbstractOutgoingDocument<ReturnedInvoiceItem> implements ProducerDocument<ReturnedInvoice, ReturnedInvoiceItem> {
  /** Идентификатор приходной {@link IncomingInvoice}, по которой происходит возврат товаров. */
  @Type(type = "resto.db.hibernate.type.GuidType")
  private Guid incomingInvoiceId = null;
  // This class gives no setter for this flag, so only the full constructor or field-level
  // persistence sets it. The no-arg constructor leaves it false.
  @DefaultBool(false)
  private boolean storeCostAffected;

  // Criteria handle for the incomingInvoiceId column; the loader uses it to build an isIn filter
  // against a subquery of incoming invoice ids.
  public static final Property<Guid> INCOMING_INVOICE_ID = new Property<Guid>("incomingInvoiceId");

  // Used for persistence. incomingInvoiceId stays null and storeCostAffected stays false until
  // fields are loaded.
  @ConstructorWithoutArgs(publicInSharp = true)
  protected ReturnedInvoice() {
  }

  public ReturnedInvoice(@NotNull Date dateIncoming,
                         User supplier,
                         @NotNull String documentNumber,
                         Account supplierAccount,
                         Account revenueDebitAccount,
                         Guid incomingInvoiceId,
                         boolean storeCostAffected) {
    // supplierAccount is passed for two consecutive account arguments of the superclass
    // constructor.
    super(dateIncoming, supplier, documentNumber, supplierAccount, supplierAccount, revenueDebitAccount);
    this.incomingInvoiceId = incomingInvoiceId;
    this.storeCostAffected = storeCostAffected;
  }

  // The price comes from amount and sum through AbstractInvoiceItem.calcPrice. The item number is
  // items.size() + 1, taken before the add, so items are numbered from 1 in insertion order. Both
  // units are the product's main unit, and there is no source id or supplier product.
  public ReturnedInvoiceItem addItem(final Product product, Store storeFrom,
                                     final BigDecimal amount,
                                     final BigDecimal sum) {
    BigDecimal price = AbstractInvoiceItem.calcPrice(amount, sum, product, null);
    final ReturnedInvoiceItem item = new ReturnedInvoiceItem(items.size() + 1,
        product, storeFrom, price, amount, sum, product.getMainUnit(), product.getMainUnit(), this, null);
    item.recomputeAndUpdatePriceWithoutNds();

    items.add(item);
    return item;
  }

  @Override
  protected void doProcessPartially(Collection<ReturnedInvoiceItem> itemsToProcess) {
    // accountTo is copied into revenueAccount before the superclass processes the items, so that
    // step sees accountTo as the revenue account.
    revenueAccount = accountTo;
    super.doProcessPartially(itemsToProcess);
  }

  @Override
  public Account getRevenueDebitAccount() {
    // The stored revenueDebitAccount is not read here. The account is looked up from the document
    // type each call, with null as the second argument.
    return DocumentHelper.getRevenueDebitAccountFor(getType(), null);
  }

  @Override
  protected TransactionType getRevenueTransactionType() {
    return TransactionType.RETURNED_INVOICE_REVENUE;
  }

  @Override
  public TransactionType getWriteoffTransactionType() {
    // For example, a document built with storeCostAffected = true posts writeoffs as
    // RETURNED_INVOICE_COST_AFFECTED, and otherwise as RETURNED_INVOICE.
    return isStoreCostAffected() ? TransactionType.RETURNED_INVOICE_COST_AFFECTED : TransactionType.RETURNED_INVOICE;
  }

  @Override
  public DocumentType getType() {
    return DocumentType.RETURNED_INVOICE;
  }

  public Guid getIncomingInvoiceId() {
    return incomingInvoiceId;
  }

  public void setIncomingInvoiceId(Guid incomingInvoiceId) {
    this.incomingInvoiceId = incomingInvoiceId;
  }

  /**
   * Флаг, при котором сумма списания считается по цене оприходования позиций.
   */
  public boolean isStoreCostAffected() {
    return storeCostAffected;
  }

  @Override
  public ReturnedInvoiceListRecord createRecord() {
    // Base list fields are copied first. The caption is filled only when incomingInvoiceId is set
    // and the DAO finds that invoice. If either is missing, the caption is left unset. The lookup
    // runs on every call.
    final ReturnedInvoiceListRecord record = new ReturnedInvoiceListRecord();
    record.copyFrom(super.createRecord());
    if (incomingInvoiceId != null) {
      final DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
      final IncomingInvoice incomingInvoice = documentsDao.getDocument(IncomingInvoice.class, incomingInvoiceId);
      if (incomingInvoice != null) {
        record.setIncomingInvoiceCaption(LocalizationUtil.getMessage(
          RestoServerResources.RETURNEDINVOICE_DATE,
          incomingInvoice.getDocumentNumber(),
          DateUtils.DATE_FORMAT.format(incomingInvoice.getDateIncoming())
        ));
      }
    }
    return record;
  }

  @Override
  protected void processItemWriteoff(ReturnedInvoiceItem item) {
    // Each item gets one transaction dated dateIncoming. One part takes the product and amount
    // from the item's store, and the other puts the same product and amount on accountTo for the
    // supplier.
    final AccountingTransaction transaction = new AccountingTransaction(
       new TransactionSettings(
         dateIncoming,
         getWriteoffTransactionType(),
         new AccountingTransactionPart(item.getStore(), item.getProduct(), item.getAmount()),
         new AccountingTransactionPart(accountTo, getSupplier(), item.getProduct(), item.getAmount())
       ),
       this,
       item
    );

    // In cost-affected mode the sum is incomePrice × amount, for example 12.50 × 4 = 50.00. A null
    // income price throws NullPointerException here, before save, so no transaction is stored for
    // that item. Otherwise no sum is set by this method.
    if (isStoreCostAffected()) {
      final BigDecimal incomePrice = Objects.requireNonNull(
        item.getIncomePrice(),
        String.format("IncomingInvoiceItem %s must be not null for store cost affected invoice %s",
          item,
          invoice)
      );
      transaction.setSum(incomePrice.multiply(item.getAmount()));
    }

    // The VAT sum is copied only for stores that keep costs without VAT.
    if (StoreUtil.isUsingCostsWithoutNds(item.getStore())) {
      transaction.setSumNds(item.getSumNds());
    }
    // Saved last, after the sum and the VAT sum have been applied.
    transaction.save();
  }

  @Override
  public Account getOutgoingNdsAccount() {
    // Outgoing VAT goes to the suppliers account of the current cafe setup.
    return CafeSetup.getCafe().getAccounts().getSuppliersAccount();
  }

  @Override
  protected BigDecimal getRevenueSum(ReturnedInvoiceItem item) {
    // Example: sum after discount 118, sum without VAT 100, so VAT is 18. A store using costs
    // without VAT gets 100 and any other store gets 118. When VAT is 0, the full sum is returned,
    // which then equals the sum without VAT.
    final BigDecimal fullSum = item.getSumAfterDiscount();
    final BigDecimal sumWithoutNds = item.getSumWithoutNds();
    final BigDecimal ndsSum = fullSum.subtract(sumWithoutNds);
    if (StoreUtil.isUsingCostsWithoutNds(item.getStore()) && (ndsSum.signum() != 0)) {
      return sumWithoutNds;
    } else {
      return fullSum;
    }
  }

/**
 * Загружает также {@linkplain ReturnedInvoice возвратные накладные}, связанные с
 * приходными накладными из заданного интервала.
 */
public static class LinkedReturnedInvoiceLoader extends LoadedDocuments.Loader {

  /**
   * A subquery selects the ids of incoming invoices dated inside the interval, using the loader's
   * inclusive setting. It is OR'd with the base date filter, so a returned invoice dated outside
   * the interval still loads when its incoming invoice falls inside.
   */
  @Override
  protected @NotNull Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
    final DetachedCriteria innerCriteria = DetachedCriteria.forClass(IncomingInvoice.class)
      .setProjection(IncomingInvoice.ID.value())
      .add(createDateCriterion(dateInterval, IncomingInvoice.DATE_INCOMING, inclusive));
    return HibernateUtil.or(super.createFilterCriterion(dateInterval), ReturnedInvoice.INCOMING_INVOICE_ID.isIn(innerCriteria));
  }
}

  // PRODUCERS

  @Override
  public void restoreProducers(@Nullable ReturnedInvoice oldDocument) throws IllegalArgumentException {
    // Delegates to the shared producer helper with this document and the previous version, which
    // may be null.
    DocumentProducerHelper.restoreProducers(this, oldDocument);
  }

  @SuppressWarnings("unchecked")
  @NotNull
  @Override
  public Map<Guid, WithProducer> getItemsWithProducer() {
    // The helper's result is keyed by Guid. The unchecked warning comes from its generic return
    // type.
    return DocumentProducerHelper.getItemsWithProducer(this);
  }

}
