/*
 * Stores one counted stock of a single store and its lines. Processing turns each line into a
 * ProductInventoryEvent, which is saved and then runs its rules. Undoing finds the stored events
 * of this inventory by its id, undoes every one and then deletes them. The lines are owned by the
 * document: they load with it, stay sorted by number, and are saved and deleted along with it.
 */
package resto.back.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.config.Conception;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.TypedCriteria;
import resto.core.RestoServiceLocator;

/**
 * The stock of a store as counted: processing brings each counted product's book balance to the
 * amount found, through an inventory event per line (see {@link ProductInventoryEvent}).
 */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class IncomingInventory extends resto.back.documents.ProcessableDocument<IncomingInventoryItem> {
    /**
     * The one store of the inventory, set by the constructor; getAllStores reports only this
     * store.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store store;

    /** Where a surplus goes; null: the cafe's inventory surplus account. */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Account accountSurplus;

    /** Where a shortage goes; null: the cafe's inventory shortage account. */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Account accountShortage;

    /**
     * Nothing in this class assigns it; it is only read through getConception.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Conception conception;

    /**
     * Nothing in this class assigns it; it is only read through getSessionId.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid sessionId;

    /**
     * DELETE_ORPHAN means a line removed from this list is deleted when the document is saved, not
     * just unlinked. NumComparator keeps the lines ordered by number.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "inventory")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @NotNull
    private List<IncomingInventoryItem> items = new ArrayList<>();

    /**
     * Leaves every field unset; used when the entity is built from stored data.
     */
    @ConstructorWithoutArgs
    protected IncomingInventory() {
    }

    /**
     * Conception and session id stay null and the item list starts empty.
     */
    public IncomingInventory(@NotNull String documentNumber, @NotNull Date dateIncoming, @NotNull Store store,
                             @Nullable Account accountSurplus, @Nullable Account accountShortage) {
        super(documentNumber, dateIncoming);
        this.store = store;
        this.accountSurplus = accountSurplus;
        this.accountShortage = accountShortage;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_INVENTORY;
    }

    @Override
    protected List<IncomingInventoryItem> getModifiableItems() {
        return items;
    }

    /**
     * Appends the line without checking its number; anything other than an IncomingInventoryItem
     * fails the cast with a ClassCastException.
     */
    @Override
    public void addItem(@NotNull DocumentItem item) {
        items.add((IncomingInventoryItem) item);
    }

    public Store getStore() {
        return store;
    }

    @Nullable
    public Account getAccountSurplus() {
        return accountSurplus;
    }

    @Nullable
    public Account getAccountShortage() {
        return accountShortage;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    @Nullable
    public Guid getSessionId() {
        return sessionId;
    }

    /**
     * Builds a new mutable set on each call, so a caller may change it without touching the
     * document.
     */
    @NotNull
    @Override
    public Set<Store> getAllStores() {
        Set<Store> stores = new HashSet<>();
        stores.add(store);
        return stores;
    }

    /**
     * Each event gets the inventory, the line, its product and the amount found, in the product's
     * main unit. The event is saved before its rules run. No lines means no events.
     */
    @Override
    protected void doProcessPartially(Collection<IncomingInventoryItem> itemsToProcess) {
        for (IncomingInventoryItem item : itemsToProcess) {
            ProductInventoryEvent event = new ProductInventoryEvent(this, item, item.getProduct(), item.getAmount());
            event.save();
            event.processRules();
        }
    }

    /** Removes the events of the inventory with their corrections. */
    @Override
    protected void doUndoProcess() {
        // An inventory with no stored events undoes and deletes nothing.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        List<ProductInventoryEvent> events = new ArrayList<>();
        for (ProductInventoryEvent stored : TypedCriteria.forClass(ProductInventoryEvent.class)
                .add(ProductInventoryEvent.INVENTORY_ID.isEqualTo(getId())).list()) {
            // Prefers the copy the entity manager already holds, so the undo acts on that object;
            // falls back to the query's own result when it holds none.
            ProductInventoryEvent held = em.get(ProductInventoryEvent.class, stored.getId());
            events.add(held != null ? held : stored);
        }
        // Every event is undone before any is deleted.
        events.forEach(ProductInventoryEvent::undoProcess);
        em.deleteAll(events);
    }
}
