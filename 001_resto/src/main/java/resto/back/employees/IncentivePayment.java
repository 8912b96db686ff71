/*
 * Records an incentive-program payment to an employee for a cash session as a persisted, in-memory
 * cached transaction. The constructor hands the employee to the session-transaction constructor
 * rather than keeping it here, and getEmployee reads it back from the from part's counteragent.
 * Only the program is stored by this class. The nested Loader fills the cache, keyed on the
 * transaction date.
 */
package resto.back.employees;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.TransactionType;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.TimestampedEntityLoader;
import resto.front.ICafeSession;
import resto.front.User;
import resto.incentive.IncentiveProgram;

/**
 * A payment to an employee under an incentive program for a cash session (INCENTIVE_PAYMENT or
 * TARIFF_PERCENT); the employee is the counteragent of the {@code from} side. Kept in memory for the
 * incentive look-ups.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("IncP")
@RootCachedEntity(loader = IncentivePayment.Loader.class)
public class IncentivePayment extends CafeSessionTransaction {
    /**
     * Guava Function views of the getters, for code that takes a Function rather than a method
     * reference.
     */
    public static final Function<IncentivePayment, IncentiveProgram> FUNCTION_PROGRAM = IncentivePayment::getProgram;
    public static final Function<IncentivePayment, User> FUNCTION_EMPLOYEE = IncentivePayment::getEmployee;
    public static final Function<IncentivePayment, Guid> FUNCTION_SESSION_ID = IncentivePayment::getSessionId;

    /**
     * Persisted as a reference to the program entity, not as an embedded copy.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private IncentiveProgram program;

    /**
     * The no-argument constructor is the one Hibernate uses to rebuild a payment from its row.
     */
    protected IncentivePayment() {
    }

    public IncentivePayment(Date date, TransactionType type, Account accountFrom, Account accountTo, BigDecimal sum,
            User employee, ICafeSession session, IncentiveProgram program) {
        // The employee is the sixth argument; getEmployee finds it only because it ends up as the
        // counteragent of the from part.
        super(date, type, accountFrom, accountTo, sum, employee, null, null, session, null, null);
        this.program = program;
    }

    public IncentiveProgram getProgram() {
        return program;
    }

    public User getEmployee() {
        return getFromPart().getCounteragent();
    }

    /**
     * The loader reads the payments by their transaction date, using the DATE property for the
     * query and FUNCTION_DATE on loaded objects.
     */
    static class Loader extends TimestampedEntityLoader<IncentivePayment> {
        public Loader() {
            super(IncentivePayment.class, AccountingTransaction.DATE, AccountingTransaction.FUNCTION_DATE, false, false);
        }
    }
}
