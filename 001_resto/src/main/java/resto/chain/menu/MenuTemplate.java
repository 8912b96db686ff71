package resto.chain.menu;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;

/**
 * A planned menu: products with their prices, from which menu change documents are made for the
 * chosen departments and dates (see {@link MenuService#createMenuChangeDocuments}).
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class MenuTemplate extends LocalizableNamePersistedEntity {
    @Updatable
    @NotNull
    private List<MenuTemplateItem> priceTable = new ArrayList<>();

    /** Limits the menu to the schedule's hours; null for a menu in effect all day. */
    @Updatable
    @DefaultNull
    @Nullable
    private PeriodSchedule periodSchedule;

    @DefaultNull
    @Nullable
    private User userCreated;

    @DefaultNull
    @Nullable
    private User userModified;

    @ConstructorWithoutArgs
    protected MenuTemplate() {
    }

    @NotNull
    public List<MenuTemplateItem> getPriceTable() {
        return priceTable;
    }

    @Nullable
    public PeriodSchedule getPeriodSchedule() {
        return periodSchedule;
    }

    public void setUserCreated(@Nullable User userCreated) {
        updating();
        this.userCreated = userCreated;
        update();
    }

    public void setUserModified(@Nullable User userModified) {
        updating();
        this.userModified = userModified;
        update();
    }
}
