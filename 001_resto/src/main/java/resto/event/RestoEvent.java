package resto.event;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.utils.DateUtils;

/**
 * Something that happened at a moment: the base of the event rows (sales, store movements, user
 * actions, reports). Each concrete event class has its own table with a {@code date} column.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class RestoEvent extends CachedEntity {
    public static final ComparableProperty<Date> DATE = new ComparableProperty<>("date");

    private Date date;

    protected RestoEvent() {
    }

    /** A new event with a new id. */
    protected RestoEvent(Date date) {
        super(Guid.next());
        this.date = DateUtils.copyDate(date);
    }

    public Date getDate() {
        return date;
    }
}
