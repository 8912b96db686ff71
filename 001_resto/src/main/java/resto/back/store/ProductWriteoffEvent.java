/*
 * Stores one line of an assembly write-off document as a persisted, cached event. The public
 * constructor copies the date, product, size, amount factor, amount, document id and number, item
 * id, conception and session from the document and its item. The caller supplies the transaction
 * type, source store, target account and counteragent. ProductWriteoffTransaction reads the store,
 * account, incoming product, date, type and session back from here to build its two accounting
 * parts. undoProcess deletes the transactions that the transactions DAO links to this event.
 * Changes to the session and amount are wrapped in updating()/update() calls inherited from
 * RestoEvent.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.config.Conception;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Sparse;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.IndexedProperty;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.front.User;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

@Entity
@RootCachedEntity(loader = RestoEventLoader.class)
@Access(AccessType.FIELD)
@TableIndexes(
        {
                // The document-id index serves lookups by document, and the clustered index orders
                // rows by source store and then date; every column in both indexes is also listed
                // among the Sparse exceptions.
                @TableIndex(columnNames = "writeoffDocumentId"),
                @TableIndex(columnNames = {"storeFrom", "date"}, clustered = true)
        }
)
@Sparse(exceptColumns = {
        "date",
        "storeFrom",
        "accountTo",
        "product",
        "writeoffDocumentId",
        "documentItemId",
        "writeoffDocumentNumber"
})
public class ProductWriteoffEvent extends RestoEvent implements WithProductSize {

    // These property names are the field names as strings, so "sessionId" names the field even
    // though its column is session_id; TYPE is the only indexed one and AMOUNT the only comparable
    // one.
    public static final IndexedProperty<TransactionType> TYPE = new IndexedProperty<>("type");

    public static final Property<Product> PRODUCT = new Property<>("product");
    public static final Property<Product> INCOMING_OVERRIDE_PRODUCT = new Property<>("incomingOverrideProduct");
    public static final ComparableProperty<Decimal> AMOUNT = new ComparableProperty<>("amount");
    public static final Property<Store> STORE_FROM = new Property<>("storeFrom");
    public static final Property<Account> ACCOUNT_TO = new Property<>("accountTo");
    public static final Property<Account> COUNTERAGENT_TO = new Property<>("counteragentTo");
    public static final Property<RestaurantSection> COOKING_PLACE = new Property<>("cookingPlace");
    public static final Property<Guid> SESSION_ID = new Property<>("sessionId");
    public static final Property<Guid> WRITEOFF_DOCUMENT_ID = new Property<>("writeoffDocumentId");
    public static final Property<Guid> DOCUMENT_ITEM_ID = new Property<>("documentItemId");

    @Column(length = 20)
    @Type(type = "resto.back.accounting.TransactionTypeMapping")
    private TransactionType type;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private ProductSize productSize;

    // Copied from the document item by the public constructor; the getter declares it non-null.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountFactor;

    // When set, getIncomingProduct returns this instead of product, so the receiving side of the
    // transaction books a different product than the one written off.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private Product incomingOverrideProduct;

    // Held as Decimal and converted to BigDecimal on each getAmount call; negate flips its sign in
    // place.
    @Type(type = "resto.db.hibernate.type.DecimalType")
    private Decimal amount;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store storeFrom;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountTo;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User counteragentTo;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private RestaurantSection cookingPlace;

    @Column(name = "session_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid sessionId;

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid writeoffDocumentId;

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid documentItemId;

    private String writeoffDocumentNumber;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private Conception conception;

    // No-argument constructor for the persistence layer, which fills the fields from the row.
    protected ProductWriteoffEvent() {
        amountFactor = null;
    }
    
    public <TItem extends AssemblyWriteoffItem> ProductWriteoffEvent(TransactionType type, Store storeFrom, Account accountTo,
                                                                     User counteragentTo, @org.jetbrains.annotations.NotNull AssemblyWriteoffDocument<TItem> doc, @org.jetbrains.annotations.NotNull TItem item) {
        // The event date is the document's incoming date; ProductWriteoffTransaction uses it as
        // the transaction date through getDate().
        super(doc.getDateIncoming());
        this.type = type;
        this.storeFrom = storeFrom;
        this.accountTo = accountTo;
        this.counteragentTo = counteragentTo;
        this.product = item.getProduct();
        this.productSize = item.getProductSize();
        this.amountFactor = item.getAmountFactor();
        // The item amount is converted to Decimal here, so getAmount returns it back as
        // BigDecimal.
        this.amount = Decimal.valueOf(item.getAmount());
        this.writeoffDocumentId = doc.getId();
        this.conception = doc.getConception();
        this.writeoffDocumentNumber = doc.getDocumentNumber();
        this.documentItemId = item.getId();
        this.sessionId = doc.getSessionId();
    }

    public int getItemsCount() {
        return 0;
    }

    public Guid getSessionId() {
        return sessionId;
    }

    // updating() runs before the field changes and update() runs after it, bracketing the
    // modification.
    public void setSessionId(Guid sessionId) {
        updating();
        this.sessionId = sessionId;
        update();
    }

    public BigDecimal getAmount() {
        return amount.toBigDecimal();
    }

    public Store getStoreFrom() {
        return storeFrom;
    }

    public Account getAccountTo() {
        return accountTo;
    }

    public User getCounteragentTo() {
        return counteragentTo;
    }

    public RestaurantSection getCookingPlace() {
        return cookingPlace;
    }

    public void setCookingPlace(RestaurantSection cookingPlace) {
        this.cookingPlace = cookingPlace;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    @Override
    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountFactor() {
        return amountFactor;
    }

    public void setAmountFactor(@org.jetbrains.annotations.NotNull BigDecimal amountFactor) {
        this.amountFactor = amountFactor;
    }

    public boolean isProduction() {
        return type == TransactionType.PRODUCTION;
    }

    // TRANSFORMATION yields zero and every other type yields the full amount; for example, an
    // amount of 5 gives 5 under PRODUCTION but 0 under TRANSFORMATION.
    public BigDecimal getProductionAmount() {
        return type == TransactionType.TRANSFORMATION ? BigDecimal.ZERO : getAmount();
    }

    // Fetches both services from the locator and deletes every transaction the DAO returns for
    // this event; the event itself is not deleted.
    public void undoProcess() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        em.deleteAll(transactionsDao.getByWriteoffEvent(this));
    }

    public String getWriteoffDocumentNumber() {
        return writeoffDocumentNumber;
    }

    public Guid getWriteoffDocumentId() {
        return writeoffDocumentId;
    }

    public Guid getDocumentItemId() {
        return documentItemId;
    }

    public TransactionType getType() {
        return type;
    }

    public void setType(TransactionType type) {
        this.type = type;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }


    // Reverses the stored amount, so 3 becomes -3, with the same updating()/update() bracket as
    // setSessionId.
    public void negate() {
        updating();
        amount = DecimalUtils.nullSafeNegate(amount);
        update();
    }

    public Product getIncomingOverrideProduct() {
        return incomingOverrideProduct;
    }

    public void setIncomingOverrideProduct(Product incomingOverrideProduct) {
        this.incomingOverrideProduct = incomingOverrideProduct;
    }

    // For example, if flour is written off with bread as the override, this returns bread; without
    // an override it returns flour.
    public Product getIncomingProduct() {
        return incomingOverrideProduct == null ? product : incomingOverrideProduct;
    }
}
