/*
 * Stores the close of a cash session as a cached, persisted event that carries the session id, the
 * opening date, the department and the money totals. The totals start at zero and are filled by
 * setters after construction. The sales setters and the pay-order and write-off setters pass their
 * value through DecimalUtils.guardNulls before storing it. The pay-in, pay-out, collection and
 * cash-remain setters store the value as given. Events are loaded into the cache by
 * RestoEventLoader.
 */
package resto.back.sales;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.utils.DecimalUtils;

/** The close of a cash session, with the session's totals. */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = RestoEventLoader.class)
public class CloseSessionEvent extends RestoEvent {
    /**
     * Guava Function forms of getDepartment and getDate, for code that groups or filters events
     * through a Function.
     */
    public static final Function<CloseSessionEvent, DepartmentEntity> FUNCTION_DEPARTMENT = CloseSessionEvent::getDepartment;
    public static final Function<CloseSessionEvent, Date> FUNCTION_DATE = CloseSessionEvent::getDate;

    /**
     * The column is named session_id explicitly rather than by the default naming of the field.
     */
    @Column(name = "session_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid sessionId;

    /** When the session was opened (the close is the event's date). */
    private Date openDate;

    /**
     * Stored as an entity reference that may be null; FUNCTION_DEPARTMENT can therefore yield
     * null.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private DepartmentEntity department;

    /**
     * Each total starts at ZERO, so a total whose setter is never called reads as zero, not null.
     */
    private BigDecimal salesCash = BigDecimal.ZERO;
    private BigDecimal salesCard = BigDecimal.ZERO;
    private BigDecimal salesCredit = BigDecimal.ZERO;
    /** All paid by orders. */
    private BigDecimal payOrders = BigDecimal.ZERO;
    /** The after-discount sum of the orders written off. */
    private BigDecimal sumWriteoffOrders = BigDecimal.ZERO;
    private BigDecimal payIn = BigDecimal.ZERO;
    private BigDecimal payOut = BigDecimal.ZERO;
    /** Cash collected from the till. */
    private BigDecimal payIncome = BigDecimal.ZERO;
    /** The cash left in the till. */
    private BigDecimal cashRemain = BigDecimal.ZERO;

    /**
     * The no-argument constructor is for Hibernate.
     */
    protected CloseSessionEvent() {
    }

    public Guid getSessionId() {
        return sessionId;
    }

    public Date getOpenDate() {
        return openDate;
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    public BigDecimal getSalesCash() {
        return salesCash;
    }

    public void setSalesCash(BigDecimal salesCash) {
        // The value goes through DecimalUtils.guardNulls before it is stored.
        this.salesCash = DecimalUtils.guardNulls(salesCash);
    }

    public void setSalesCard(BigDecimal salesCard) {
        this.salesCard = DecimalUtils.guardNulls(salesCard);
    }

    public void setSalesCredit(BigDecimal salesCredit) {
        this.salesCredit = DecimalUtils.guardNulls(salesCredit);
    }

    public void setPayOrders(BigDecimal payOrders) {
        this.payOrders = DecimalUtils.guardNulls(payOrders);
    }

    public void setSumWriteoffOrders(BigDecimal sumWriteoffOrders) {
        this.sumWriteoffOrders = DecimalUtils.guardNulls(sumWriteoffOrders);
    }

    public void setPayIn(BigDecimal payIn) {
        // Stored as given, with no guardNulls call, unlike the sales setters above.
        this.payIn = payIn;
    }

    public void setPayOut(BigDecimal payOut) {
        this.payOut = payOut;
    }

    public void setPayIncome(BigDecimal payIncome) {
        this.payIncome = payIncome;
    }

    public void setCashRemain(BigDecimal cashRemain) {
        this.cashRemain = cashRemain;
    }
}
