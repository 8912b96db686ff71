package resto.front.card_processing;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.db.Entity;
import resto.db.Guid;

/**
 * The bonus operations made with a card system in one order, one record an order; cancelled when
 * the order's bonuses were taken back.
 */
@javax.persistence.Entity
@Access(AccessType.FIELD)
public class OrderBonusEvent extends Entity {
    @Embedded
    private OrderInfo order;
    private boolean cancelled;

    protected OrderBonusEvent() {
    }

    public OrderBonusEvent(@NotNull Guid id, @NotNull Guid orderId, boolean cancelled) {
        super(id);
        this.order = new OrderInfo(orderId);
        this.cancelled = cancelled;
    }

    /** The order the bonus operations belong to. */
    @Embeddable
    @Access(AccessType.FIELD)
    public static class OrderInfo {
        @Type(type = "resto.db.hibernate.type.GuidType")
        private Guid orderId;

        protected OrderInfo() {
        }

        OrderInfo(@NotNull Guid orderId) {
            this.orderId = orderId;
        }
    }
}
