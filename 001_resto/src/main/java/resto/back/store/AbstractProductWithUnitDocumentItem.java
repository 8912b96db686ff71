package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;
import resto.validate.SimpleValidationInfo;

/**
 * A document line: an amount of a product in a unit, possibly in a container (packing). Lines are
 * rows of their own table, saved with their document.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractProductWithUnitDocumentItem extends Entity implements ProductDocumentItem {
    private int num;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;

    private BigDecimal amount;

    /** The unit the amount is entered in. */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private MeasureUnit amountUnit;

    /** The container of the product the amount is counted in; null: the main unit. */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid containerId;

    protected AbstractProductWithUnitDocumentItem() {
    }

    protected AbstractProductWithUnitDocumentItem(int num, @NotNull Product product, BigDecimal amount,
                                                  @Nullable MeasureUnit amountUnit, @Nullable Guid containerId) {
        super(Guid.next());
        this.num = num;
        this.product = product;
        this.amount = amount;
        this.amountUnit = amountUnit;
        this.containerId = containerId;
    }

    @Override
    public int getNum() {
        return num;
    }

    @Override
    public Product getProduct() {
        return product;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @Nullable
    public Guid getContainerId() {
        return containerId;
    }

    /** The container the amount is counted in, if the product has it. */
    @Nullable
    public Container getContainer() {
        return containerId == null || product == null ? null : product.getContainerById(containerId);
    }

    /** Checks made before the document is processed: a product that exists, an amount. */
    public void validateBeforeProcessing(@NotNull SimpleValidationInfo validationInfo) {
        if (product == null || product.isDeleted()) {
            validationInfo.error(String.format("Item %d: the product %s is missing or deleted", num, product));
        }
        if (amount == null) {
            validationInfo.error(String.format("Item %d: no amount", num));
        }
    }

    @Override
    protected String toStringOverride() {
        return String.format("%s[%d] %s x %s", super.toStringOverride(), num, product, amount);
    }
}
