/*
 * Records, as a deprecated persisted user-action event stored under discriminator UADE, an advance
 * of a sum paid to an employee from an account. The constructor fixes the event type to ADVANCE
 * and fills every field once; the class itself adds only getters.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;

import resto.back.accounting.Account;
import resto.db.FrontSourceEntity;
import resto.db.hibernate.HibernateUtil;
import resto.event.UserActionEvent;
import resto.event.UserActionEventType;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * Выдача авансов сотрудникам.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("UADE")
@Deprecated
@FrontSourceEntity(override = "date ? getSessionOperationalDay(uaEvent.getSessionId())")
public class UserAdvanceEvent extends UserActionEvent {
    /**
     * Employee and account are persisted through the custom ReferenceEntityType Hibernate type
     * rather than a plain association.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User employee;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account account;
    private Date transactionDate;
    private BigDecimal sum;

    protected UserAdvanceEvent() {
        // for Hibernate
    }

    public UserAdvanceEvent(User employee, Date date, Account account, BigDecimal sum, String comment) {
        // The event type is always ADVANCE here; the third superclass argument is passed as null.
        super(date, UserActionEventType.ADVANCE, null);
        this.employee = employee;
        // Stores the result of DateUtils.copyDate rather than the caller's Date object.
        this.transactionDate = DateUtils.copyDate(date);
        this.account = account;
        this.sum = sum;
        // The comment is passed through HibernateUtil.trimComment before it reaches the
        // superclass.
        setComment(HibernateUtil.trimComment(comment));
    }

    public User getEmployee() {
        return employee;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public Account getAccount() {
        return account;
    }

    public BigDecimal getSum() {
        return sum;
    }
}
