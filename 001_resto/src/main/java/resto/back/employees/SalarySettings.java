package resto.back.employees;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/** The restaurant's payroll settings (one instance). */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class SalarySettings extends PersistedEntity {
    /** A standard month: 21 working days of 8 hours. */
    private static final int DEFAULT_WORKING_HOURS_PER_MONTH = 168;

    /** The hours of a month of full-time work, to turn a monthly salary into an hourly rate and back. */
    @Updatable
    @DefaultNumber(DEFAULT_WORKING_HOURS_PER_MONTH)
    private int workingHoursPerMonth = DEFAULT_WORKING_HOURS_PER_MONTH;

    @ConstructorWithoutArgs
    protected SalarySettings() {
    }

    public SalarySettings(Guid id) {
        super(id);
    }

    public int getWorkingHoursPerMonth() {
        return workingHoursPerMonth;
    }

    public void setWorkingHoursPerMonth(int workingHoursPerMonth) {
        updating();
        this.workingHoursPerMonth = workingHoursPerMonth;
        update();
    }
}
