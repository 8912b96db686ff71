/*
 * Sales document that writes off sold goods as SESSION_WRITEOFF and posts revenue as
 * SALES_REVENUE. It can point by id to an external outgoing invoice and an external production
 * document. Those links are nullable Guids: the object getters resolve them through
 * DocumentService on every call, and the object setters store only the id. After the superclass
 * save or update, the document and its current status go to AutomaticTransferDocumentProcessing.
 * The banquet flag is a nullable Boolean that reads as false when null.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.front.processing.SalesDocumentHeader;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class SalesDocument extends AbstractSalesDocument implements AutomaticTransferDocument {

  /** Внешняя расходная накладная {@link OutgoingInvoice}. */
  @DefaultNull
  @Updatable
  @Type(type = "resto.db.hibernate.type.GuidType")
  @Nullable
  private Guid externalOutgoingInvoiceId;

  /** Внешний {@link ProductionDocument}. */
  @DefaultNull
  @Updatable
  @Type(type = "resto.db.hibernate.type.GuidType")
  @Nullable
  private Guid externalProductionDocumentId;

  /** Признак банкетного документа. */
  @DefaultBool(false)
  private Boolean banquet = false;

  /**
   * Used for persistence. banquet starts false but can be loaded as null, which isBanquet
   * tolerates.
   */
  protected SalesDocument() {
  }

  public SalesDocument(
    @NotNull Date dateIncoming,
    @NotNull String documentNumber,
    Account accountFrom,
    Account accountTo,
    Account revenueDebitAccount,
    boolean banquet) {
    super(dateIncoming, documentNumber, accountFrom, accountTo, revenueDebitAccount);
    this.banquet = banquet;
  }

  public SalesDocument(
      @NotNull Date dateIncoming,
      @NotNull String documentNumber,
      Account accountFrom,
      Account accountTo,
      Account revenueDebitAccount
  ) {
    // Same as the full constructor with banquet = false.
    this(dateIncoming, documentNumber, accountFrom, accountTo, revenueDebitAccount, false);
  }

  @Override
  public DocumentType getType() {
    return DocumentType.SALES_DOCUMENT;
  }

  @Override
  protected TransactionType getRevenueTransactionType() {
    return TransactionType.SALES_REVENUE;
  }

  @Override
  public TransactionType getWriteoffTransactionType() {
    return TransactionType.SESSION_WRITEOFF;
  }

  @Override
  protected SalesDocumentItem createItem(
      Product product,
      @Nullable ProductSize size,
      @NotNull BigDecimal amountFactor,
      Store store,
      BigDecimal amount,
      BigDecimal sum,
      BigDecimal discountSum,
      BigDecimal price
  ) {
    // The item number is items.size() + 1, counted before the item is added. Price and amount
    // units are both the product's main unit, there is no source id, and discountSum goes to the
    // item.
    return new SalesDocumentItem(
        this, items.size() + 1, product, size, amountFactor, store,
        price, amount, sum, discountSum,
        product.getMainUnit(), product.getMainUnit(), null
    );
  }

  @Override
  protected void processSaveOrUpdate() {
    // Automatic transfer processing runs only after the superclass save or update. It uses the
    // status as it stands at that point.
    super.processSaveOrUpdate();
    new AutomaticTransferDocumentProcessing<>().saveWithStatus(this, getStatus());
  }

  @Nullable
  @Override
  public OutgoingInvoice getExternalOutgoingInvoice() {
    // Returns null when no id is stored. A null result from DocumentService passes through the
    // cast as null.
    return getExternalOutgoingInvoiceId() == null ? null :
           (OutgoingInvoice) DocumentService.getDocument(DocumentType.OUTGOING_INVOICE, getExternalOutgoingInvoiceId());
  }

  @Override
  public void setExternalOutgoingInvoice(@Nullable OutgoingInvoice invoice) {
    // Passing null clears the stored id.
    this.setExternalOutgoingInvoiceId(invoice == null ? null : invoice.getId());
  }

  @Nullable
  @Override
  public ProductionDocument getExternalProductionDocument() {
    // Resolved the same way as the outgoing invoice, with the production document type.
    return getExternalProductionDocumentId() == null ? null :
           (ProductionDocument) DocumentService.getDocument(DocumentType.PRODUCTION_DOCUMENT, getExternalProductionDocumentId());
  }

  @Override
  public void setExternalProductionDocument(@Nullable ProductionDocument document) {
    setExternalProductionDocumentId(document == null ? null : document.getId());
  }

  @Nullable
  public Guid getExternalOutgoingInvoiceId() {
    return externalOutgoingInvoiceId;
  }

  /**
   * Sets only the id; no back link is set on the other document.
   * @param externalOutgoingInvoiceId может быть null
   */
  public void setExternalOutgoingInvoiceId(@Nullable Guid externalOutgoingInvoiceId) {
    this.externalOutgoingInvoiceId = externalOutgoingInvoiceId;
  }

  @Nullable
  public Guid getExternalProductionDocumentId() {
    return externalProductionDocumentId;
  }

  /**
   * Sets only the id; no back link is set on the other document.
   */
  public void setExternalProductionDocumentId(@Nullable Guid externalProductionDocumentId) {
    this.externalProductionDocumentId = externalProductionDocumentId;
  }

  public boolean isBanquet() {
    // The field is a Boolean, so a stored null reads as false instead of failing on unboxing.
    return banquet == null ? false : banquet;
  }

  public void setBanquet(boolean banquet) {
    this.banquet = banquet;
  }

  @Override
  public SalesDocumentHeader getHeader() {
    // Builds a new header from this document on each call.
    return new SalesDocumentHeader(this);
  }

}
