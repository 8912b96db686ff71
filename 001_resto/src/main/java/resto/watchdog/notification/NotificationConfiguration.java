package resto.watchdog.notification;

import resto.db.ConstructorWithoutArgs;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * The one configuration of the notifications of watchdog problems; a copy is kept in a file (see
 * {@link NotificationConfigurationDao}) so that it holds while the database is down.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class NotificationConfiguration extends PersistedEntity {
    @ConstructorWithoutArgs
    protected NotificationConfiguration() {
    }
}
