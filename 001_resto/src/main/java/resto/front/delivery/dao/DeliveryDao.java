package resto.front.delivery.dao;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.config.Group;
import resto.db.Guid;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.delivery.Delivery;

/** Deliveries read from the database. */
public class DeliveryDao {
    /** The group's deliveries that are neither closed nor cancelled. */
    @NotNull
    public List<Delivery> getActiveByGroup(@NotNull Group group) {
        return TypedCriteria.forClass(Delivery.class).add(Delivery.GROUP.isEqualTo(group))
                .add(Delivery.STATUS.isEqualTo(Delivery.Status.OPEN)).list();
    }

    /** The deliveries closed in the given cash sessions. */
    @NotNull
    public List<Delivery> getBySessionIds(@NotNull Collection<Guid> sessionIds) {
        return PropertyUtil.split1(sessionIds, part ->
                TypedCriteria.forClass(Delivery.class).add(Delivery.SESSION_ID.isIn(part)).list());
    }
}
