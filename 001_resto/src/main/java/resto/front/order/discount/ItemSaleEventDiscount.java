/*
 * Records one discount or increase applied to a sale event, storing the event's id and date
 * alongside the amount so rows can be indexed and loaded by event date. The constructor takes a
 * single sum and routes it into either the discount or the increase column by the isDiscount flag,
 * leaving the other at zero. Records sort increases before discounts, then by discount event and
 * entity id. The nested loader treats the event date as the row timestamp, saves through
 * updateOrMerge and keeps no in-memory cache.
 */
package resto.front.order.discount;

import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.ItemSaleEvent;
import resto.back.store.ProductSize;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.db.loaders.TimestampedEntityLoader;
import resto.utils.DateUtils;

/**
 * ЧЕК-СКИДКА/НАЦЕНКА
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes({@TableIndex(columnNames = "itemSaleEventDate", clustered = true),
                @TableIndex(columnNames = "itemSaleEventId")})
@RootCachedEntity(loader = ItemSaleEventDiscount.ItemSaleEventDiscountsLoader.class)
@FrontSourceEntity(override = "itemSaleEventDate ? ise.getDate()")
public class ItemSaleEventDiscount extends CachedEntity implements Comparable<ItemSaleEventDiscount> {

    // Column handle for the sale event id, which has its own non-clustered table index.
    public static final Property<Guid> ISE = new Property<>("itemSaleEventId");

    // Column handle for the event date; the loader uses it as its timestamp property, and it backs
    // the clustered index.
    public static final ComparableProperty<Date> ISE_DATE =
        new ComparableProperty<>("itemSaleEventDate");

    // Taken from the sale event in the constructor and never reassigned afterwards, since there is
    // no setter.
    @Type(type = "resto.db.hibernate.type.GuidType")
    private @NotNull @org.jetbrains.annotations.NotNull Guid itemSaleEventId;
    // Set from the event at construction; the setter stores a defensive copy, but the getter hands
    // out the stored object itself.
    private @NotNull @org.jetbrains.annotations.NotNull Date itemSaleEventDate;
    // Second sort key in compareTo, after the discount/increase flag.
    @Type(type = "resto.db.hibernate.type.GuidType")
    private @NotNull Guid discountEventId;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private @NotNull @org.jetbrains.annotations.NotNull DiscountType discountType;

    // Exactly one of discountSum and increaseSum holds the amount, and the other is zero;
    // isDiscount decides which.
    private @NotNull @org.jetbrains.annotations.NotNull BigDecimal discountSum;
    private @NotNull @org.jetbrains.annotations.NotNull BigDecimal increaseSum;
    private @NotNull @org.jetbrains.annotations.NotNull BigDecimal dishAmount;

    // False sorts before true under natural Boolean ordering, so increases come first in
    // compareTo.
    private @NotNull boolean isDiscount;
    private int comboAmount;

    // Nothing in this class assigns the combo fields, so on an object built with the public
    // constructor they stay null.
    @DefaultNull
    private @Nullable String comboName;
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private @Nullable Guid comboId;

    @DefaultNull
    private @Nullable String comboGroupName;
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private @Nullable Guid comboGroupId;
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private @Nullable ProductSize comboSize;

    // Leaves the required fields null, so an instance built this way holds valid data only once
    // Hibernate has filled in its columns.
    protected ItemSaleEventDiscount() {
        itemSaleEventId = null; // hibernate initialization
        itemSaleEventDate = null; // hibernate initialization
        discountType = null; // hibernate initialization
        discountSum = null; // hibernate initialization
        increaseSum = null; // hibernate initialization
        dishAmount = null; // hibernate initialization
    }

    public ItemSaleEventDiscount(
        @org.jetbrains.annotations.NotNull ItemSaleEvent itemSaleEvent,
        Guid discountEventId,
        @org.jetbrains.annotations.NotNull DiscountType discountType,
        @org.jetbrains.annotations.NotNull BigDecimal sum,
        @org.jetbrains.annotations.NotNull BigDecimal dishAmount,
        boolean isDiscount,
        int comboAmount) {

        // Each record gets a freshly generated id, so two discounts on the same event are separate
        // rows.
        super(Guid.next());

        itemSaleEventId = itemSaleEvent.getId();
        itemSaleEventDate = itemSaleEvent.getDate();
        this.discountEventId = discountEventId;
        this.discountType = discountType;
        // Example: sum 150 with isDiscount true gives discountSum 150 and increaseSum 0; with
        // isDiscount false it gives discountSum 0 and increaseSum 150.
        this.discountSum = isDiscount ? sum : BigDecimal.ZERO;
        this.increaseSum = isDiscount ? BigDecimal.ZERO : sum;
        this.dishAmount = dishAmount;
        this.isDiscount = isDiscount;
        this.comboAmount = comboAmount;
    }

    // Always returns 0 regardless of state.
    public int getItemsCount() {
        return 0;
    }

    public @org.jetbrains.annotations.NotNull Guid getItemSaleEventId() {
        return itemSaleEventId;
    }

    public void setItemSaleEventDate(@org.jetbrains.annotations.NotNull Date itemSaleEventDate) {
        // The copy keeps later changes to the caller's Date object from altering the stored value.
        this.itemSaleEventDate = DateUtils.copyDate(itemSaleEventDate);
    }

    public @org.jetbrains.annotations.NotNull Date getItemSaleEventDate() {
        return itemSaleEventDate;
    }

    public Guid getDiscountEventId() {
        return discountEventId;
    }

    public @org.jetbrains.annotations.NotNull DiscountType getDiscountType() {
        return discountType;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getDiscountSum() {
        return discountSum;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getIncreaseSum() {
        return increaseSum;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getDishAmount() {
        return dishAmount;
    }

    // The amount of dishes is the only value fields besides the date that can change after
    // construction.
    public void setDishAmount(@org.jetbrains.annotations.NotNull BigDecimal dishAmount) {
        this.dishAmount = dishAmount;
    }

    public boolean isDiscount() {
        return isDiscount;
    }

    public int getComboAmount() {
        return comboAmount;
    }

    public @Nullable String getComboName() {
        return comboName;
    }

    public @Nullable Guid getComboId() {
        return comboId;
    }

    public @Nullable String getComboGroupName() {
        return comboGroupName;
    }

    public @Nullable Guid getComboGroupId() {
        return comboGroupId;
    }

    public @Nullable ProductSize getComboSize() {
        return comboSize;
    }

    @Override
    public int compareTo(@org.jetbrains.annotations.NotNull ItemSaleEventDiscount o) {
        // Orders by flag (increases first), then discount event id, then entity id. Example: an
        // increase with any ids sorts before a discount, and two discounts of the same event are
        // ordered by their own ids.
        return Comparator
            .comparing(ItemSaleEventDiscount::isDiscount, Ordering.natural())
            .thenComparing(ItemSaleEventDiscount::getDiscountEventId)
            .thenComparing(ItemSaleEventDiscount::getId)
            .compare(this, o);
    }

    // Loads these records by their event-date timestamp.
    public static class ItemSaleEventDiscountsLoader extends TimestampedEntityLoader<ItemSaleEventDiscount> {

        protected ItemSaleEventDiscountsLoader() {
            // Registers the entity class, the event-date column and an extractor that reads that
            // same date from each entity, plus two loader flags.
            super(
                ItemSaleEventDiscount.class,
                ItemSaleEventDiscount.ISE_DATE,
                entity -> entity.getItemSaleEventDate(),
                true,
                false);
        }

        @Override
        public void save(@org.jetbrains.annotations.NotNull ItemSaleEventDiscount entity) {
            // Persists through updateOrMerge, so saving an already-stored record updates it
            // instead of inserting a new row.
            updateOrMerge(entity);
        }

        public boolean isCacheable() {
            return false;
        }

        public boolean isPreloadRequired() {
            return false;
        }

        @Override
        public boolean isCachedInMemory(ItemSaleEventDiscount entity) {
            // Delegates to isCacheable, which returns false, so no entity is kept in memory.
            return isCacheable();
        }
    }
}
