/*
 * Base persistent record for one line of a sale: the product sold, its order and position, price,
 * amount and sums, the store, plus an optional comment and parent id. All concrete kinds share one
 * table; the three-character dtype string column tells them apart and is indexed for filtering by
 * kind. The Property and ComparableProperty constants name fields by string for queries, the
 * comparable ones over the BigDecimal amounts. Every field is read and written through plain
 * getters and setters with no checks.
 */
package resto.back.sales;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorColumn(discriminatorType = DiscriminatorType.STRING, name = "dtype", length = 3)
@TableIndexes(
        @TableIndex(columnNames = "dtype")
)
public abstract class SaleItem extends resto.db.Entity {

    /**
     * Kept as a raw id column rather than a mapped association, so reading a line does not pull in
     * its order; ORDER_ID refers to this field by name.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid orderId;

    public static final Property<Guid> ORDER_ID = new Property<>("orderId");

    /**
     * Primitive int, so a line whose position was never set reads as 0.
     */
    private int orderNum;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product dishInfo;

    public static final Property<Product> DISH_INFO = new Property<>("dishInfo");

    private BigDecimal dishPrice;

    public static final ComparableProperty<BigDecimal> DISH_PRICE = new ComparableProperty<BigDecimal>("dishPrice");

    private BigDecimal dishAmount;

    public static final ComparableProperty<BigDecimal> DISH_AMOUNT = new ComparableProperty<BigDecimal>("dishAmount");

    /**
     * Nothing here derives dishSum from dishPrice and dishAmount or subtracts dishDiscountSum;
     * each amount is set on its own, so callers must keep them consistent.
     */
    private BigDecimal dishSum;

    public static final ComparableProperty<BigDecimal> DISH_SUM = new ComparableProperty<BigDecimal>("dishSum");

    /**
     * Unlike price, amount and sum, this amount has no property constant here.
     */
    private BigDecimal dishDiscountSum;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store store;

    public static final Property<Store> STORE = new Property<>("store");

    @DefaultNull
    private String comment;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid parentId;

    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(Guid orderId) {
        this.orderId = orderId;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public Product getDishInfo() {
        return dishInfo;
    }

    public void setDishInfo(Product dishInfo) {
        this.dishInfo = dishInfo;
    }

    public BigDecimal getDishPrice() {
        return dishPrice;
    }

    public void setDishPrice(BigDecimal dishPrice) {
        this.dishPrice = dishPrice;
    }

    public BigDecimal getDishAmount() {
        return dishAmount;
    }

    public void setDishAmount(BigDecimal dishAmount) {
        this.dishAmount = dishAmount;
    }

    public BigDecimal getDishSum() {
        return dishSum;
    }

    public void setDishSum(BigDecimal dishSum) {
        this.dishSum = dishSum;
    }

    public BigDecimal getDishDiscountSum() {
        return dishDiscountSum;
    }

    public void setDishDiscountSum(BigDecimal dishDiscountSum) {
        this.dishDiscountSum = dishDiscountSum;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Guid getParentId() {
        return parentId;
    }

    public void setParentId(Guid parentId) {
        this.parentId = parentId;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }
}
