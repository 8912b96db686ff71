/*
 * Persists a delivery as a cached Hibernate entity tied to one group and optionally to one
 * customer and address, with its status stored by name. The Property constants name fields for the
 * criteria queries in DeliveryDao, and FUNCTION_ORDER_ID maps a delivery to its order id. Only
 * order id, customer and address have getters here.
 */
package resto.front.delivery;

import com.google.common.base.Function;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.Group;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.front.address.DeliveryAddress;
import resto.front.customer.Customer;
import resto.front.customer.WithCustomer;

/** An order to be delivered (or picked up) for a customer, taken by a group's terminals. */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class Delivery extends CachedEntity implements WithCustomer {
    /**
     * Guava Function, used to turn collections of deliveries into their order ids.
     */
    public static final Function<Delivery, Guid> FUNCTION_ORDER_ID = Delivery::getOrderId;
    /**
     * Each string must match its field name exactly; renaming group, status or sessionId breaks
     * the criteria that use these constants.
     */
    public static final Property<Group> GROUP = new Property<>("group");
    public static final Property<Status> STATUS = new Property<>("status");
    public static final Property<Guid> SESSION_ID = new Property<>("sessionId");

    /** A delivery is active (OPEN) until it is closed or cancelled. */
    public enum Status { OPEN, CLOSED, CANCELLED }

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid orderId;
    /** The cash session that closed the order; null while it is open. */
    @Nullable
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid sessionId;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Group group;
    /**
     * Stored by constant name; DeliveryDao and CustomerDao treat OPEN as active, so renaming it
     * changes both the stored rows and what those queries return.
     */
    @Enumerated(EnumType.STRING)
    private Status status;
    /**
     * CustomerDao joins through this association to find the deleted customers of open deliveries.
     */
    @ManyToOne
    @Nullable
    private Customer customer;
    @Embedded
    @Nullable
    private DeliveryAddress address;
    @Nullable
    private Date estimatedTimeOfArrival;

    @ConstructorWithoutArgs
    protected Delivery() {
    }

    /**
     * sessionId and estimated arrival start null; customer and address may also be null.
     */
    public Delivery(@NotNull Guid id, @NotNull Guid orderId, @NotNull Group group, @NotNull Status status,
                    @Nullable Customer customer, @Nullable DeliveryAddress address) {
        super(id);
        this.orderId = orderId;
        this.group = group;
        this.status = status;
        this.customer = customer;
        this.address = address;
    }

    public Guid getOrderId() {
        return orderId;
    }

    @Nullable
    @Override
    public Customer getCustomer() {
        return customer;
    }

    /** Null for a pickup. */
    @Nullable
    public DeliveryAddress getAddress() {
        return address;
    }
}
