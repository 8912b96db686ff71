/*
 * Stores one link between an order and a customer, stamped with the payment event that produced it
 * and that event's date. Rows are identified by the pair orderId plus customerId, mirrored field
 * for field in OrderCustomerKey, while date and orderPaymentEventId are plain columns that
 * updateFrom keeps in step with the event. The index annotations cluster rows by date and add a
 * lookup by payment event that carries customer, order and date along with it. Instances come
 * either from the persistence layer through the protected empty constructor or from callers
 * through the four-argument constructor.
 */
package resto.back.sales;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.utils.DateUtils;

/**
 * Таблица отношения заказ-клиент.
 */
@Entity
@Embeddable
@IdClass(OrderCustomerKey.class)
@Access(AccessType.FIELD)
@TableIndexes({
        // Кластерный по дате
        @TableIndex(columnNames = "date", clustered = true),
        @TableIndex(columnNames = {"customerId", "orderId"}),
        // Поиск с включением
        @TableIndex(columnNames = "orderPaymentEventId", includedColumnNames = {"customerId", "orderId", "date"}),
})
public class OrderCustomer implements Serializable {
    
    // Предекларированные поля
    public static final Property<Guid> ORDER_ID = new Property<>("orderId");
    
    @Column(name = "date")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date date;
    // Points at the id column of the payment event row and is the key of the index with included
    // columns, so a search by event can return customer, order and date from the index alone.
    @Column(name = "orderPaymentEventId")
    @JoinColumns(@JoinColumn(name = "orderPaymentEventId", referencedColumnName = "id"))
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid orderPaymentEventId;
    // Together with customerId this forms the identifier; the field name must stay equal to
    // OrderCustomerKey.orderId because @IdClass pairs the two by name, and ORDER_ID refers to it
    // by the same string.
    @Column(name = "orderId")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Id
    private Guid orderId;
    // Final, so updateFrom can move a row to another order or payment event but never to another
    // customer.
    @Column(name = "customerId")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Id
    private final Guid customerId;

    
    @ConstructorWithoutArgs
    protected OrderCustomer() {
        // customerId is final, so every constructor must assign it; these nulls last only until
        // the persistence layer writes the fields directly, as field access is declared on the
        // class.
        date = null;
        orderPaymentEventId = null;
        orderId = null;
        customerId = null;
    }

    public OrderCustomer(@org.jetbrains.annotations.NotNull Date date,
                         @org.jetbrains.annotations.NotNull Guid orderPaymentEventId, 
                         @org.jetbrains.annotations.NotNull Guid orderId,
                         @org.jetbrains.annotations.NotNull Guid customerId) {
        this.date = DateUtils.copyDate(date);
        this.orderPaymentEventId = orderPaymentEventId;
        this.orderId = orderId;
        this.customerId = customerId;
    }

    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return date;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getOrderPaymentEventId() {
        return orderPaymentEventId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getCustomerId() {
        return customerId;
    }

    /** Обновляет данные по строке платежа */
    public void updateFrom(@org.jetbrains.annotations.NotNull OrderPaymentEvent ope) {
        // All three assignments take their values from the event and only customerId is left as it
        // was, so one row can be re-pointed at another payment event of the same customer.
        this.orderPaymentEventId = ope.getId();
        this.date = ope.getDate();
        this.orderId = ope.getOrderId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        OrderCustomer that = (OrderCustomer) o;
        // All four fields take part, so two links with the same order and customer still differ
        // when their date or payment event differs, unlike OrderCustomerKey, which compares only
        // the id pair; hashCode hashes the same four fields to stay consistent with this.
        return Objects.equals(date, that.date)
                && Objects.equals(orderPaymentEventId, that.orderPaymentEventId)
                && Objects.equals(orderId, that.orderId)
                && Objects.equals(customerId, that.customerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, orderPaymentEventId, orderId, customerId);
    }

    @Override
    public String toString() {
        // %tF prints the date as year-month-day and %<tT reuses that same argument for
        // hours:minutes:seconds; the payment event id is left out of the text.
        return String.format("{%tF %<tT %s %s}", date, orderId, customerId);
    }

    /** Сортировка по идентификатору клиента */
    public static class NumComparator implements Comparator<OrderCustomer> {
        @Override
        public int compare(OrderCustomer o1, OrderCustomer o2) {
            // Only customer ids are compared, so two rows of the same customer count as equal in a
            // sort whatever their order or date.
            return o1.getCustomerId().compareTo(o2.getCustomerId());
        }
    }
}
