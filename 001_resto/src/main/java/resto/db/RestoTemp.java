package resto.db;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * Scratch rows (ids) that live for the duration of one piece of work; the table is emptied on
 * every writable start.
 */
@Entity
@Table(name = RestoTemp.TABLE_NAME)
@Access(AccessType.FIELD)
public class RestoTemp {
    public static final String TABLE_NAME = "RestoTemp";

    @Id
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid id;

    protected RestoTemp() {
        // for Hibernate
    }
}
