/*
 * A persistent entity for one line of a write-off document, adding to the common item fields a
 * required many-to-one back-reference to the owning WriteoffDocument. The table is indexed on the
 * writeoffDocument_id column. This back-reference is the owning side of WriteoffDocument.items, so
 * it decides which list an item appears in after loading.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;

@Entity
@Access(AccessType.FIELD)
@TableIndexes({ @TableIndex(columnNames = "writeoffDocument_id") })
public class WriteoffDocumentItem extends AbstractProductsWriteoffDocumentItem {

    @ManyToOne
    @NotNull
    private WriteoffDocument writeoffDocument;


    // Protected no-argument constructor needed by JPA.
    protected WriteoffDocumentItem() {
        // Nothing to do.
    }

    public WriteoffDocumentItem(WriteoffDocument writeoffDocument, int num, @org.jetbrains.annotations.NotNull Product product,
                                @Nullable ProductSize productSize, @org.jetbrains.annotations.NotNull BigDecimal amountFactor,
                                @org.jetbrains.annotations.NotNull BigDecimal amount,
                                @Nullable MeasureUnit amountUnit, @Nullable Guid containerId) {
        super(num, product, productSize, amountFactor, amount, amountUnit, containerId);
        // Only the back-reference is set here; the item is not added to the document's list.
        // WriteoffDocument.addItem does that.
        this.writeoffDocument = writeoffDocument;
    }

    @Override
    public WriteoffDocument getDocument() {
        return writeoffDocument;
    }
}
