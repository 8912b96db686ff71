/*
 * Holds the fields shared by VAT invoice lines: a position number, an optional description and an
 * optional tax category. They are set once through the id-taking constructor and stored by field
 * access.
 */
package resto.back.vatinvoice.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.TaxCategory;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;

/** A line of a VAT invoice: what was sold, under which tax category. */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractVatInvoiceItem extends Entity {
    /**
     * Taken as given by the constructor, with no check on range or duplicates within the invoice.
     */
    private int num;

    @DefaultNull
    @Nullable
    private String description;

    /**
     * Mapped through the reference entity type; null when the line names no category.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private TaxCategory taxCategory;

    protected AbstractVatInvoiceItem() {
    }

    protected AbstractVatInvoiceItem(@NotNull Guid id, int num, @Nullable String description, @Nullable TaxCategory taxCategory) {
        super(id);
        this.num = num;
        this.description = description;
        this.taxCategory = taxCategory;
    }
}
