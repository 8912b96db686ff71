package resto.back.employees;

import resto.db.CachedEntity;

/** A recorded attendance of an employee; the transactions made for it name it by id. */
public abstract class EmployeeAttendanceEntry extends CachedEntity {
    protected EmployeeAttendanceEntry() {
    }
}
