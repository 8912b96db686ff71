package resto.chain.corporation;

import javax.persistence.MappedSuperclass;

import resto.db.CachedEntity;
import resto.db.Guid;

/** A cached entity of its own table that belongs to one department; the subclass holds the department field. */
@MappedSuperclass
public abstract class SimpleDepartmentableEntity extends CachedEntity implements DepartmentableEntity {
    protected SimpleDepartmentableEntity() {
    }

    protected SimpleDepartmentableEntity(Guid id) {
        super(id);
    }
}
