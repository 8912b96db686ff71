package resto.back.employees;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;

import resto.back.accounting.AccountingTransaction;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.Property;

/**
 * A transaction with an employee as a counteragent (pay, penalties, bonuses), made for a shift of
 * the employee's schedule or for an attendance entry.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("CAT")
public class CounteragentTransaction extends AccountingTransaction {
    public static final Property<Guid> SCHEDULE_ITEM_ID = new Property<>("scheduleItemId");
    public static final Property<Guid> ATTENDANCE_ENTRY_ID = new Property<>("attendanceEntryId");

    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid scheduleItemId;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid attendanceEntryId;

    protected CounteragentTransaction() {
    }
}
