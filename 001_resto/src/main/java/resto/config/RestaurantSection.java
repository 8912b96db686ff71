/*
 * Holds a hall's group, default store, table list and terminal set. Each setter shown wraps its
 * change between updating() and update(), the same pair EntityUtil.updateEntity uses around its
 * field copies.
 */
package resto.config;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntityList;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.Terminal;

/** A hall of the restaurant: its tables, the terminals serving it and the store it sells from. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class RestaurantSection extends LocalizableNamePersistedEntity {
    @Updatable
    @DefaultNull
    private Group group;

    @Updatable
    @DefaultNull
    private Store defaultStore;

    /**
     * Initialised here so that it is never null for a newly built section.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private EntityList<Table> tables = new EntityList<>();

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<Terminal> terminals = new HashSet<>();

    @ConstructorWithoutArgs
    protected RestaurantSection() {
    }

    @Nullable
    public Group getGroup() {
        return group;
    }

    public void setGroup(@Nullable Group group) {
        // updating() has to come before the change and update() after it; skipping either leaves
        // the change outside that bracket.
        updating();
        this.group = group;
        update();
    }

    @Nullable
    public Store getDefaultStore() {
        return defaultStore;
    }

    @org.jetbrains.annotations.NotNull
    public EntityList<Table> getTables() {
        // Returns the live list: edits made through it bypass updating() and update().
        return tables;
    }

    public boolean hasTerminal(Terminal terminal) {
        // Membership relies on Terminal's equals and hashCode, because the terminals are kept in a
        // HashSet.
        return terminals.contains(terminal);
    }

    public void addTerminal(Terminal terminal) {
        updating();
        terminals.add(terminal);
        update();
    }

    public void removeTerminal(Terminal terminal) {
        // The check keeps removing an absent terminal from triggering an updating/update cycle.
        if (terminals.contains(terminal)) {
            updating();
            terminals.remove(terminal);
            update();
        }
    }
}
