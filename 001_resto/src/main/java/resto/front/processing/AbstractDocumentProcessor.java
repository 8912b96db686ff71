package resto.front.processing;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductKey;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.config.Conception;
import resto.db.DataClass;
import resto.event.StoreBase;

/**
 * A document processor that sums a session's sales per product into item stubs and writes them
 * into store documents of one type, one document per header. It serves the departments of its
 * payment type (see ConfigurablePaymentType) and, when set, one conception.
 */
@DataClass
public abstract class AbstractDocumentProcessor
        implements DocumentProcessor<DocumentHeader, StoreBase, ProductDocumentItem, PartiallyProcessableDocument<?, ?>>,
        MultiDepartmentableEntity {
    @Nullable
    private Set<DepartmentEntity> departments;
    @Nullable
    private Conception conception;

    protected AbstractDocumentProcessor() {
    }

    @NotNull
    public abstract DocumentType getDocumentType();

    /** Whether the documents carry the local taxes of the sales. */
    public boolean isLocalTaxSupported() {
        return false;
    }

    /** The header of the document the sale goes into. */
    public abstract DocumentHeader getHeader(StoreBase base);

    /** Adds the sale to the stub of its product. */
    public abstract void updateItemStub(@NotNull ProductKey key, @NotNull ItemStub stub, @NotNull StoreBase base);

    /** A new item of the document from the stub. */
    public abstract ProductDocumentItem createNewItem(AbstractDocument document, ItemStub stub);

    /** Adds the stub to the document's existing item of its product. */
    public abstract void updateItem(ProductDocumentItem item, ItemStub stub);

    /** A new document of the header, without items. */
    @NotNull
    protected abstract AbstractDocument createNewDocumentSpecific(DocumentHeader header);

    @Nullable
    @Override
    public Conception getConception() {
        return conception;
    }

    @Nullable
    @Override
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    @Override
    public void setDepartments(@Nullable Set<DepartmentEntity> departments) {
        this.departments = departments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractDocumentProcessor that = (AbstractDocumentProcessor) o;
        return Objects.equals(departments, that.departments) && Objects.equals(conception, that.conception);
    }

    @Override
    public int hashCode() {
        return Objects.hash(departments, conception);
    }
}
