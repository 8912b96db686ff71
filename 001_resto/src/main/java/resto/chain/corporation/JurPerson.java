package resto.chain.corporation;

import resto.db.ConstructorWithoutArgs;
import resto.db.Updatable;

/** A legal entity of the chain; the departments below it trade under its requisites. */
public class JurPerson extends CorporatedEntity {
    @Updatable
    private String address;
    /** The taxpayer identification number. */
    @Updatable
    private String inn;

    @ConstructorWithoutArgs
    protected JurPerson() {
    }

    @Override
    public DepartmentEntity getDepartment() {
        throw new UnsupportedOperationException("A legal entity has no single department");
    }

    public String getAddress() {
        return address;
    }

    public String getInn() {
        return inn;
    }
}
