package resto.back.employees.payroll;

/** How the work of employees with a role is scheduled and paid. */
public enum RoleScheduleType {
    /** Paid by the hours worked per the schedule. */
    BYTIME,
    /** Paid by the cash sessions worked. */
    BYSESSION,
    /** A fixed salary (see {@code Role#getSteadySalary}). */
    STEADY_SALARY
}
