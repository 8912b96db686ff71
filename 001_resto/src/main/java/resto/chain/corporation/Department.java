/*
 * A concrete department node built from an id and a localized name, with a no-argument constructor
 * marked for persistence.
 */
package resto.chain.corporation;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.localization.LocalizedMessages;

/** A restaurant of the chain. */
public class Department extends DepartmentEntity {
    @ConstructorWithoutArgs
    protected Department() {
    }

    public Department(Guid id, LocalizedMessages name) {
        super(id, name);
    }
}
