package resto.front.reserve.dao;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.config.Group;
import resto.db.hibernate.TypedCriteria;
import resto.front.reserve.Reserve;

/** Reservations read from the database. */
public class ReservesDao {
    /** The group's reservations that are neither closed nor cancelled. */
    @NotNull
    public List<Reserve> getActiveByGroup(@NotNull Group group) {
        return TypedCriteria.forClass(Reserve.class).add(Reserve.GROUP.isEqualTo(group))
                .add(Reserve.STATUS.isEqualTo(Reserve.Status.OPEN)).list();
    }
}
