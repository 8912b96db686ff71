package resto.back.store;

import com.google.common.base.Function;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Updatable;
import resto.front.User;

/** A store: the account of the goods kept in one place. */
public class Store extends Account {
    public static final Function<Store, DepartmentEntity> DEPARTMENT_FUNCTION = Store::getDepartment;

    /** The department the store belongs to. */
    @Updatable
    @DefaultNull
    @Nullable
    private DepartmentEntity department;

    /** The supplier (another department of the chain) the store stands for in documents, if any. */
    @Updatable
    @DefaultNull
    @Nullable
    private User representativeSupplier;

    @ConstructorWithoutArgs
    protected Store() {
    }

    @Override
    public boolean isStore() {
        return true;
    }

    public DepartmentEntity getDepartment() {
        return department;
    }

    @Nullable
    public User getRepresentativeSupplier() {
        return representativeSupplier;
    }
}
