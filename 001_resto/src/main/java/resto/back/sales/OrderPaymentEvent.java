package resto.back.sales;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.core.RestoServiceLocator;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.front.ICafeSession;
import resto.front.User;
import resto.front.card.AuthData;

/**
 * The payment of an order in a cash session: the sums paid by payment kind (cash, card, credit,
 * ...), the order's sum after discount, its cashier and guests.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = RestoEventLoader.class)
@TableIndexes({
        @TableIndex(columnNames = {"date"}, clustered = true),
        @TableIndex(columnNames = "orderId")
})
public class OrderPaymentEvent extends RestoEvent {
    public static final Property<Guid> SESSION_ID = new Property<>("sessionId");

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid orderId;

    @Column(name = "session_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid sessionId;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private User cashier;

    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "OrderPaymentEvent"), @Parameter(name = "fieldName", value = "auth")})
    @DefaultNull
    @Nullable
    private AuthData auth;

    private BigDecimal orderSumAfterDiscount;

    /** Paid by the kind of payment (CASH, CARD, CREDIT, ...). */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "OrderPaymentEvent"), @Parameter(name = "fieldName", value = "paymentByType")})
    private Map<TransactionType, BigDecimal> paymentByType = new HashMap<>();

    /** The order was written off (served at the house's expense), not paid. */
    @DefaultBool(false)
    private boolean writeoff;

    /** The guests of the order. */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "OrderPaymentEvent"), @Parameter(name = "fieldName", value = "customerIds")})
    private Set<Guid> customerIds = new LinkedHashSet<>();

    /** Coupon numbers of the order by coupon series (the upgrade script v9_2 fills it from the old columns). */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "OrderPaymentEvent"), @Parameter(name = "fieldName", value = "couponInfos")})
    @Column(nullable = false)
    private Map<String, List<String>> couponInfos = new HashMap<>();

    protected OrderPaymentEvent() {
    }

    public Guid getOrderId() {
        return orderId;
    }

    public Guid getSessionId() {
        return sessionId;
    }

    /** The cash session of the payment, as the entity manager holds it. */
    @Nullable
    public ICafeSession getSession() {
        return sessionId == null ? null : RestoServiceLocator.get(EntityManager.class).get(ICafeSession.class, sessionId);
    }

    @Nullable
    public User getCashier() {
        return cashier;
    }

    @Nullable
    public AuthData getAuth() {
        return auth;
    }

    public BigDecimal getOrderSumAfterDiscount() {
        return orderSumAfterDiscount;
    }

    public boolean isWriteoff() {
        return writeoff;
    }

    @NotNull
    public Map<TransactionType, BigDecimal> getPaymentByType() {
        return Collections.unmodifiableMap(paymentByType);
    }

    @NotNull
    public Collection<Guid> getCustomerIds() {
        return Collections.unmodifiableSet(customerIds);
    }

    /**
     * Adds the guest to the order unless it is there, also as an order-guest row (see
     * {@link OrderCustomer}); marks the event changed when asked.
     */
    public void addCustomerIfNecessary(@NotNull Guid customerId, boolean update) {
        if (customerIds.contains(customerId)) {
            return;
        }
        if (update) {
            updating();
        }
        customerIds.add(customerId);
        HibernateSession.get().merge(new OrderCustomer(getDate(), getId(), orderId, customerId));
        if (update) {
            update();
        }
    }
}
