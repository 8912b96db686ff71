package resto.chain.corporation;

import resto.db.ConstructorWithoutArgs;

/** A restaurant of the chain. */
public class Department extends DepartmentEntity {
    @ConstructorWithoutArgs
    protected Department() {
    }
}
