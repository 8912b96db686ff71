/*
 * A persisted, root-cached entity that holds an ordered list of auto-addition items. Every
 * instance passes the same fixed name to Guid.named for its id. getItems returns the live list, so
 * callers add, remove or edit items on it in place.
 */
package resto.front.autoAdditionSettings;

import com.google.common.collect.Lists;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class AutoAdditionSettings extends PersistedEntity {

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private final List<AutoAdditionSettingsItem> items = Lists.newArrayList();

    public AutoAdditionSettings() {
        super(Guid.named("AutoAdditionSettings"));
    }

    @org.jetbrains.annotations.NotNull
    public List<AutoAdditionSettingsItem> getItems() {
        return items;
    }
}
