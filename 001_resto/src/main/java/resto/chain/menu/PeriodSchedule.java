package resto.chain.menu;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.time.PeriodScheduleInfo;

/** A named schedule (lunch hours, weekends, ...) a menu can be limited to. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PeriodSchedule extends LocalizableNamePersistedEntity implements PeriodScheduleInfo.Schedule {
    @ConstructorWithoutArgs
    protected PeriodSchedule() {
    }
}
