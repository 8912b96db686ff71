/*
 * Persistent record of one employee's revenue under one incentive program for one closed cash
 * session, with optional revenue, unfiltered revenue and worked minutes. The public constructors
 * take the date and department from the given CloseSessionEvent, so a new entry starts out
 * matching its session. The nested loader fetches entries by the date property. The static Guava
 * functions expose the getters for indexing or transforming collections of entries. Employee,
 * program, session and the amounts change through setters that wrap the assignment in updating()
 * and update().
 */
package resto.incentive;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.SimpleDepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.loaders.TimestampedEntityLoader;
import resto.front.User;
import resto.utils.DecimalUtils;

@Entity
@RootCachedEntity(loader = SessionRevenueEntry.SessionRevenueLoader.class)
@Access(AccessType.FIELD)
@TableIndexes({
        // Two table indexes: one on department and a clustered one on date, the property the
        // loader reads entries by.
        @TableIndex(columnNames = "department"),
        @TableIndex(columnNames = "date", clustered = true)
})
public class SessionRevenueEntry extends SimpleDepartmentableEntity {
    // Property handle for the date column, passed to SessionRevenueLoader as the timestamp
    // property.
    public final static ComparableProperty<Date> DATE = new ComparableProperty<>("date");
    // Accessor functions in Guava Function form; each only calls the matching getter, so nullable
    // amounts come through as null.
    public final static Function<SessionRevenueEntry, User> FUNCTION_EMPLOYEE = SessionRevenueEntry::getEmployee;
    public final static Function<SessionRevenueEntry, IncentiveProgram> FUNCTION_PROGRAM = SessionRevenueEntry::getProgram;
    public final static Function<SessionRevenueEntry, BigDecimal> FUNCTION_REVENUE = SessionRevenueEntry::getRevenue;
    public final static Function<SessionRevenueEntry, BigDecimal> FUNCTION_REVENUE_UNFILTERED = SessionRevenueEntry::getRevenueUnfiltered;
    public final static Function<SessionRevenueEntry, BigDecimal> FUNCTION_WORKED_MINUTES = SessionRevenueEntry::getWorkedMinutes;

    public static final Function<SessionRevenueEntry, CloseSessionEvent> FUNCTION_SESSION = SessionRevenueEntry::getCloseEvent;
    public static final Function<SessionRevenueEntry, Date> FUNCTION_DATE = SessionRevenueEntry::getDate;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date date;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity department;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private User employee;
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private IncentiveProgram program;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private CloseSessionEvent closeEvent;
    @Nullable
    private BigDecimal revenue;
    @Nullable
    private BigDecimal revenueUnfiltered;
    @Nullable
    private BigDecimal workedMinutes;

    // No-argument constructor marked for the persistence layer; it leaves every reference null
    // until the fields are filled, so the not-null getters cannot be relied on before that.
    @ConstructorWithoutArgs
    protected SessionRevenueEntry() {
        this.date = null;
        this.employee = null;
        this.program = null;
        this.closeEvent = null;
        this.department = null;
    }

    // Date and department are copied from closeEvent here, and setCloseEvent does not refresh them
    // later. Department must be non-null: Objects.requireNonNull throws a NullPointerException
    // with a message naming the event otherwise. The amounts stay null.
    public SessionRevenueEntry(@org.jetbrains.annotations.NotNull User employee, @org.jetbrains.annotations.NotNull IncentiveProgram program, @org.jetbrains.annotations.NotNull CloseSessionEvent closeEvent) {
        super(Guid.next());
        this.date = closeEvent.getDate();
        this.employee = employee;
        this.program = program;
        this.closeEvent = closeEvent;
        this.department = Objects.requireNonNull(closeEvent.getDepartment(),
                String.format("CloseSessionEvent is expected to always have department: %s", closeEvent));
    }

    // Adds revenue on top of the three-argument constructor; revenueUnfiltered and workedMinutes
    // stay null.
    public SessionRevenueEntry(User employee, IncentiveProgram program, @org.jetbrains.annotations.NotNull CloseSessionEvent closeEvent, @Nullable BigDecimal revenue) {
        this(employee, program, closeEvent);
        this.revenue = revenue;
    }

    public SessionRevenueEntry(User employee, IncentiveProgram program, @org.jetbrains.annotations.NotNull CloseSessionEvent closeEvent, BigDecimal revenue, @Nullable BigDecimal revenueUnfiltered) {
        this(employee, program, closeEvent, revenue);
        this.revenueUnfiltered = revenueUnfiltered;
    }

    public @org.jetbrains.annotations.NotNull Date getDate() {
        return date;
    }

    // Assigns directly, without the updating() and update() calls that the reference setters make.
    public void setDate(@org.jetbrains.annotations.NotNull Date date) {
        this.date = date;
    }

    // Returns a constant 0 regardless of the entry's data.
    public int getItemsCount() {
        return 0;
    }


    @org.jetbrains.annotations.NotNull
    public User getEmployee() {
        return employee;
    }

    // Reference setters bracket the assignment with updating() before and update() after,
    // unconditionally, even when the same object is set again.
    public void setEmployee(@org.jetbrains.annotations.NotNull User employee) {
        updating();
        this.employee = employee;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public IncentiveProgram getProgram() {
        return program;
    }

    public void setProgram(@org.jetbrains.annotations.NotNull IncentiveProgram program) {
        updating();
        this.program = program;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public CloseSessionEvent getCloseEvent() {
        return closeEvent;
    }

    public void setCloseEvent(@org.jetbrains.annotations.NotNull CloseSessionEvent closeEvent) {
        updating();
        this.closeEvent = closeEvent;
        update();
    }

    @Nullable
    public BigDecimal getRevenue() {
        return revenue;
    }

    // Compares with DecimalUtils.areEqual first, so a value it deems equal skips updating() and
    // update() entirely; the unfiltered revenue and worked minutes setters follow the same
    // pattern.
    public void setRevenue(@Nullable BigDecimal revenue) {
        if (!DecimalUtils.areEqual(revenue, this.revenue)) {
            updating();
            this.revenue = revenue;
            update();
        }
    }
    @Nullable
    public BigDecimal getRevenueUnfiltered() {
        return revenueUnfiltered;
    }

    public void setRevenueUnfiltered(@Nullable BigDecimal revenueUnfiltered) {
        if (!DecimalUtils.areEqual(revenueUnfiltered, this.revenueUnfiltered)) {
            updating();
            this.revenueUnfiltered = revenueUnfiltered;
            update();
        }
    }

    @Nullable
    public BigDecimal getWorkedMinutes() {
        return workedMinutes;
    }

    public void setWorkedMinutes(@Nullable BigDecimal workedMinutes) {
        if (!DecimalUtils.areEqual(workedMinutes, this.workedMinutes)) {
            updating();
            this.workedMinutes = workedMinutes;
            update();
        }
    }

    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    // Like setDate, this assigns without updating() and update().
    @Override
    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

    @Override
    protected String toStringOverride() {
        // Renders the session open date followed by the revenue, for example "<date> null" when
        // revenue is unset.
        return closeEvent.getOpenDate() + " " + revenue;
    }

    // Loader named in RootCachedEntity; it passes the date property and date function as the
    // timestamp. It reads its last argument from RestoProperties.isDbLoadAllSessionRevenueEntry
    // once, when the loader is constructed.
    static class SessionRevenueLoader extends TimestampedEntityLoader<SessionRevenueEntry> {
        public SessionRevenueLoader() {
            super(SessionRevenueEntry.class, DATE, SessionRevenueEntry.FUNCTION_DATE, true,
                    RestoServiceLocator.get(RestoProperties.class).isDbLoadAllSessionRevenueEntry()
            );
        }
    }
}
