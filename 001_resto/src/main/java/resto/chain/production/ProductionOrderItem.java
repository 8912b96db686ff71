/*
 * Persistent line of a production order document: a product amount in a unit, plus its store, the
 * tab and position it is shown on, a comment and an original amount. Each item points to its
 * owning document through a many-to-one link. The table is indexed on document_id, the column that
 * the zero-item cleanup queries join on.
 */
package resto.chain.production;

import java.math.BigDecimal;
import java.util.Comparator;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AbstractProductWithUnitDocumentItem;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.ConverterProperties;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;

@Entity
@Access(AccessType.FIELD)
@TableIndexes({
   @TableIndex(columnNames = {"document_id"})
})
public class ProductionOrderItem extends AbstractProductWithUnitDocumentItem {

    // Orders items by tab number first and then by position inside the tab, so tab 1 position 3
    // comes before tab 2 position 1.
    public static final Comparator<ProductionOrderItem> POSITION_COMPARATOR = (o1, o2) -> {
        Comparator<ProductionOrderItem> comparator = Comparator
                .comparing(ProductionOrderItem::getTabNum)
                .thenComparing(ProductionOrderItem::getPosition);
        return comparator.compare(o1, o2);
    };

    // Owning document; it is required, and the getter declares a non-null result.
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ProductionOrderDocument document;

    // Amount kept alongside the current amount; the annotation tells the converter to create no
    // setter, while the plain setter below stays available.
    @ConverterProperties(createSetter = false)
    private BigDecimal amountOriginal = null;
    // Stored as a reference through a custom Hibernate type.
    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    private Store store;
    // Property handle naming the store field, for code that refers to it by name.
    public static final Property<Store> STORE = new Property<>("store");
    // Null by default and changed only through its setter.
    @DefaultNull
    @Type(type="resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid franchiseStoreId;
    private String tabName;
    private int tabNum;
    private String comment;
    private Integer position;

    // No-argument constructor for Hibernate, which creates an instance first and then fills its
    // fields.
    protected ProductionOrderItem() {
    }

    public ProductionOrderItem(@org.jetbrains.annotations.NotNull ProductionOrderDocument document, int num, Product product,
                               BigDecimal amount, MeasureUnit amountUnit, Store store, String tabName, int tabNum, Guid containerId,
                               String comment, Integer position, BigDecimal amountOriginal) {
        // Number, product, amount, unit and container id are kept by the superclass.
        super(num, product, amount, amountUnit, containerId);
        this.document = document;
        this.store = store;
        this.tabName = tabName;
        this.tabNum = tabNum;
        this.comment = comment;
        this.position = position;
        this.amountOriginal = amountOriginal;
    }

    @org.jetbrains.annotations.NotNull
    public ProductionOrderDocument getDocument() {
        return document;
    }

    public BigDecimal getAmountOriginal() {
        return amountOriginal;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public String getTabName() {
        return tabName;
    }

    public int getTabNum() {
        return tabNum;
    }

    public String getComment() {
        return comment;
    }

    public Integer getPosition() {
        return position;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public void setTabNum(int tabNum) {
        this.tabNum = tabNum;
    }

    public void setComment(String comment){
        this.comment = comment;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setAmountOriginal(BigDecimal amountOriginal) {
        this.amountOriginal = amountOriginal;
    }

    @Nullable
    public Guid getFranchiseStoreId() {
        return franchiseStoreId;
    }

    public void setFranchiseStoreId(@Nullable Guid franchiseStoreId) {
        this.franchiseStoreId = franchiseStoreId;
    }

}
