package resto.back.employees;

import resto.db.CachedEntity;

/** A shift in an employee's schedule; the transactions made for it name it by id. */
public abstract class EmployeeScheduleItem extends CachedEntity {
    protected EmployeeScheduleItem() {
    }
}
