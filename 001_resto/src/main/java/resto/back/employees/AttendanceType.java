package resto.back.employees;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** A kind of attendance (work, sick leave, holiday...) a shift may be recorded as. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class AttendanceType extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected AttendanceType() {
    }
}
