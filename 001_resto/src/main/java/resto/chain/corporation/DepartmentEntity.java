package resto.chain.corporation;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;

/** A node of the chain's structure that settings and documents can be limited to. */
public abstract class DepartmentEntity extends CorporatedEntity {
    /** The account the department's VAT accumulates on. */
    @Updatable
    @DefaultNull
    private Account vatAccumulator;

    protected DepartmentEntity() {
    }

    protected DepartmentEntity(Guid id, String name) {
        super(id, name);
    }

    @Override
    public DepartmentEntity getDepartment() {
        return this;
    }

    /** The id as text, the key users and settings name departments by. */
    public String getDepartmentId() {
        return getId().format();
    }

    @Nullable
    public Account getVatAccumulator() {
        return vatAccumulator;
    }
}
