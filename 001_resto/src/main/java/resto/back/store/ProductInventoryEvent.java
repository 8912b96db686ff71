/*
 * Persists the amount of one product that an inventory count says a store should hold at a date,
 * and turns it into a correcting transaction. processRules asks TransactionsDao for the actual
 * total at this event's date, store and product. It compares that total with the required amount,
 * picks the surplus or shortage account, and saves a ProductInventoryCorrection that points back
 * to this event. undoProcess passes the event to TransactionsDao.deleteInventoryCorrection, and
 * reprocess runs undo before process so rerunning the rules starts from the state before this
 * event's correction.
 */
package resto.back.store;

import com.google.common.annotations.VisibleForTesting;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.dao.LoadedStoreEvents;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.front.CafeSetup;
import resto.utils.DateUtils;

/**
 * Событие отслеживания остатков продуктов для инвентаризации.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = RestoEventLoader.class)
@TableIndexes({
    // Two indexes: one on the inventory document id, and a clustered one that orders rows by
    // store, then date.
    @TableIndex(columnNames = "inventory_id"),
    @TableIndex(columnNames = {"store", "date"}, clustered = true)
})
public class ProductInventoryEvent extends RestoEvent {
    // Each Property names a mapped field by its Java field name, so renaming a field also means
    // changing the string here.
    public static final Property<Guid> INVENTORY_ID = new Property<>("inventoryId");
    public static final Property<Guid> INVENTORY_ITEM_ID = new Property<>("inventoryItemId");
    public static final Property<Store> STORE = new Property<>("store");
    public static final Property<Product> PRODUCT = new Property<>("product");

    // The explicit column name must match the "inventory_id" column listed in the table index
    // above.
    @Column(name = "inventory_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid inventoryId;

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid inventoryItemId;

    private String inventoryNumber;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store store;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;

    // The counted amount the inventory says should be in the store; processRules measures the
    // ledger total against it.
    private BigDecimal amountRequired;

    // May be null, for example on stub events. processRules then falls back to the cafe-wide
    // inventory surplus account.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountSurplus;

    // When null, processRules falls back to the cafe-wide inventory shortage account.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountShortage;

    // Set only by the document-based constructor, and stays null otherwise.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Conception conception;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid sessionId;

    // No-argument constructor for Hibernate, which fills the fields directly through field access.
    protected ProductInventoryEvent() {
    }

    // Takes the date, store, accounts, document number, conception and session from the inventory
    // document. Only the id comes from the item, while the product and required amount are passed
    // separately.
    public ProductInventoryEvent(
            final @NotNull IncomingInventory inventory,
            final @NotNull IncomingInventoryItem item,
            final @NotNull Product product,
            final @NotNull BigDecimal amountRequired) {
        this(inventory.getDateIncoming(),
                inventory.getStore(),
                product,
                amountRequired,
                inventory.getAccountSurplus(),
                inventory.getAccountShortage());

        this.inventoryId = inventory.getId();
        this.inventoryNumber = inventory.getDocumentNumber();
        this.conception = inventory.getConception();
        this.sessionId = inventory.getSessionId();
        this.inventoryItemId = item.getId();
    }

    @VisibleForTesting
    public ProductInventoryEvent(
            final @NotNull Date date,
            final @NotNull Store store,
            final @NotNull Product product,
            final @NotNull BigDecimal amountRequired,
            final @NotNull Account accountSurplus,
            final @NotNull Account accountShortage) {
        super(date);
        this.store = store;
        this.product = product;
        this.amountRequired = amountRequired;
        this.accountSurplus = accountSurplus;
        this.accountShortage = accountShortage;
    }

    // The token parameter is never read, so only code that can obtain a LoadedStoreEvents token
    // can build such a stub. Date, required amount and accounts are left unset.
    @SuppressWarnings("UnusedParameters")
    public ProductInventoryEvent(
            final Store store,
            final Product product,
            final LoadedStoreEvents.ProductInventoryEventStubCreationToken stubCreationToken) {
        this.store = store;
        this.product = product;
    }

    public int getItemsCount() {
        return 0;
    }

    public Guid getInventoryId() {
        return inventoryId;
    }

    public Guid getInventoryItemId() {
        return inventoryItemId;
    }

    public String getInventoryNumber() {
        return inventoryNumber;
    }

    public Store getStore() {
        return store;
    }

    public Product getProduct() {
        return product;
    }

    public BigDecimal getAmountRequired() {
        return amountRequired;
    }

    public Account getAccountSurplus() {
        return accountSurplus;
    }

    public Account getAccountShortage() {
        return accountShortage;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public Guid getSessionId() {
        return sessionId;
    }

    public void undoProcess() {
        final TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        transactionsDao.deleteInventoryCorrection(this);
    }

    public void reprocess() {
        undoProcess();
        processRules();
    }

    // Worked example: required 10 and actual 7 give a difference of 3, which picks the surplus
    // account and a correction of -3. Required 10 and actual 12 give -2, which picks the shortage
    // account and a correction of +2. A zero difference goes to the surplus side, and a zero
    // correction is still saved.
    public void processRules() {
        final BigDecimal amountActual = RestoServiceLocator
                .get(TransactionsDao.class)
                .getTotalAmount(getDate(), getStore(), getProduct());
        final BigDecimal difference = amountRequired.subtract(amountActual);
        final Account toAccount;
        if (difference.signum() >= 0) {
            toAccount = accountSurplus != null ? accountSurplus : CafeSetup.getCafe().getAccounts().getInventorySurplus();
        } else {
            toAccount = accountShortage != null ? accountShortage : CafeSetup.getCafe().getAccounts().getInventoryShortage();
        }
        // Negating turns required minus actual into actual minus required, so the correction
        // amount has the opposite sign to the difference.
        updateCorrection(toAccount, getDate(), difference.negate());
    }

    private void updateCorrection(final Account toAccount, final Date date, final BigDecimal amount) {
        final ProductInventoryCorrection newCorrection = new ProductInventoryCorrection(date, toAccount, amount, this);
        // The correction is booked to the department of the event's store.
        newCorrection.setDepartment(store.getDepartment());
        newCorrection.save();
    }

    @Override
    protected String toStringOverride() {
        // Stub events can have no date, so formatting is skipped when the date is null.
        final String formatedDate = getDate() == null ? null : DateUtils.TIMESTAMP_FORMAT.format(getDate());
        return String.format(
                "%s{date: %s, store: %s, product: %s, amountRequired: %s}",
                super.toStringOverride(),
                formatedDate,
                store, product, amountRequired);
    }
}
