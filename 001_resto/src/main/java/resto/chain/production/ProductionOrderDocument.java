/*
 * Maps a production order to the database, with its lines in one eagerly loaded list. The lines
 * are mapped by their document field, cascade on every operation and delete orphans. On load they
 * are sorted by DocumentItem.NumComparator. Processing does nothing beyond what the base class
 * does. clearZeroItems prunes lines from the same list that persistence uses, so the removed lines
 * are deleted when the document is saved.
 */
package resto.chain.production;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.db.ConstructorWithoutArgs;
import resto.db.RootCachedEntity;

/** A production order: the amounts of products a department orders from the production's stores, by blank tab. */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class ProductionOrderDocument extends ProcessableDocument<ProductionOrderItem> {
    /**
     * DELETE_ORPHAN makes a line removed from this list lose its database row, not just its link.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "document")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @NotNull
    private List<ProductionOrderItem> items = new ArrayList<>();

    @ConstructorWithoutArgs
    protected ProductionOrderDocument() {
    }

    @Override
    public DocumentType getType() {
        return DocumentType.PRODUCTION_ORDER;
    }

    @Override
    protected List<ProductionOrderItem> getModifiableItems() {
        // Returns the live list, so the base class edits the persisted collection directly.
        return items;
    }

    @Override
    public void addItem(@NotNull DocumentItem item) {
        // Anything that is not a ProductionOrderItem fails here with ClassCastException.
        items.add((ProductionOrderItem) item);
    }

    /** An order posts nothing: processing only marks it accepted. */
    @Override
    protected void doProcess() {
    }

    /** Drops the lines ordering nothing; whether there were any. */
    public boolean clearZeroItems() {
        // Lines with a null amount stay. Zero in any scale, such as 0.00, has signum 0 and is
        // removed, while negative amounts stay. Returns true if at least one line went.
        return items.removeIf(item -> item.getAmount() != null && item.getAmount().signum() == 0);
    }
}
