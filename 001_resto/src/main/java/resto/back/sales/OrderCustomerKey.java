/*
 * Composite identifier for OrderCustomer, named by its @IdClass: an immutable pair of order id and
 * customer id with value equality. Its field names and column mappings repeat the entity's two @Id
 * fields, which is how the persistence layer matches a key to a row.
 */
package resto.back.sales;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;

@Embeddable
public class OrderCustomerKey implements Serializable {

    @Column(name = "orderId")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid orderId;
    @Column(name = "customerId")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid customerId;

    /**
     * Both fields are final, so even the empty constructor must assign them; the nulls are
     * replaced only when the persistence layer writes the fields directly.
     */
    @ConstructorWithoutArgs
    protected OrderCustomerKey() {
        orderId = null;
        customerId = null;
    }

    public OrderCustomerKey(@org.jetbrains.annotations.NotNull Guid orderId,
                            @org.jetbrains.annotations.NotNull Guid customerId) {
        this.orderId = orderId;
        this.customerId = customerId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getCustomerId() {
        return customerId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        OrderCustomerKey that = (OrderCustomerKey) o;
        // Only the two ids decide equality and hashCode, so any two keys naming the same order and
        // customer are interchangeable in maps and lookups.
        return Objects.equals(orderId, that.orderId) && Objects.equals(customerId, that.customerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orderId, customerId);
    }

    @Override
    public String toString() {
        // Prints the order id first and then the customer id, the same order as the constructor
        // arguments.
        return String.format("{%s %s}", orderId, customerId);
    }
}
