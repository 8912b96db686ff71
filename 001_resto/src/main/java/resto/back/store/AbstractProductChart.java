/*
 * Base for time-table entries keyed by product that hold a list of chart items. Subclasses own the
 * item storage through getModifiableItems. getItems exposes a read-only view, so changes go
 * through addItem and removeItem. addItem also sets the item's back-reference to the chart, and
 * validate reports any item whose chart has a different id.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.validate.ValidationInfo;

/**
 * Базовый класс для таблицы продукта.
 *
 * @param <TItem> тип элемента таблицы
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractProductChart <TItem extends AbstractProductChartItem> extends AbstractKeyedTimeTableItem<Product> {
    /** Машинное название свойства product. */
    public static final Property<Product> PRODUCT = new Property<>("product");

    /** Продукт, к которому относится таблица. */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Product product;

    @ConstructorWithoutArgs
    protected AbstractProductChart() {
        // The product is null only after this no-argument construction, so it must be set before
        // use.
        this.product = null;
    }

    protected AbstractProductChart(Date applyingDate, @org.jetbrains.annotations.NotNull Product product) {
        super(applyingDate);
        this.product = product;
    }

    protected AbstractProductChart(Guid id, Date applyingDate, @org.jetbrains.annotations.NotNull Product product) {
        super(id, applyingDate);
        this.product = product;
    }

    @Override
    public Product getKey() {
        return product;
    }

    /**
     * Метод-заглушка, вызываемый перед сохранением.
     */
    public void beforeSave() {
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        super.validate(info);
        for (TItem item : getItems()) {
            // Items are matched to the chart by id, not by object identity, so an item pointing to
            // another instance with the same id passes.
            if (!item.getChart().getId().equals(this.getId())) {
                info.error(item + " isn't item of " + this, null);
            }
        }
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return this.product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        // The product change is wrapped in updating() and update().
        this.updating();
        this.product = product;
        this.update();
    }

    /**
     * Возвращает неизменяемый список элементов таблицы.
     */
    @org.jetbrains.annotations.NotNull
    public List<TItem> getItems() {
        // A view over the subclass list, so later additions and removals show through it.
        return Collections.unmodifiableList(this.getModifiableItems());
    }

    protected abstract List<TItem> getModifiableItems();

    public void addItem(TItem chartItem) {
        // Sets the back-reference after adding, which is what validate checks.
        this.getModifiableItems().add(chartItem);
        chartItem.setChart(this);
    }

    public abstract TItem addItem(Product product,  BigDecimal amount);

    public boolean removeItem(TItem item) {
        // Returns true only if the item was in the list; the item's chart reference is left
        // unchanged.
        return this.getModifiableItems().remove(item);
    }
}
