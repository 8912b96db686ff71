package resto.back.store;

import resto.back.accounting.Account;
import resto.db.ConstructorWithoutArgs;

/** A store: the account of the goods kept in one place. */
public class Store extends Account {
    @ConstructorWithoutArgs
    protected Store() {
    }

    @Override
    public boolean isStore() {
        return true;
    }
}
