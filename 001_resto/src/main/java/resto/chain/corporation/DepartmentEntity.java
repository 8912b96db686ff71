package resto.chain.corporation;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.localization.LocalizedMessages;

/** A node of the chain's structure that settings and documents can be limited to. */
public abstract class DepartmentEntity extends CorporatedEntity {
    /** The account the department's VAT accumulates on. */
    @Updatable
    @DefaultNull
    private Account vatAccumulator;

    /** The length, in days, of the period the department's server keeps in memory, as that server reports it. */
    @DefaultNull
    @Nullable
    private Integer periodLength;

    /** Whether the department takes orders by phone for the others rather than serving guests. */
    @Updatable
    private boolean callCenter;

    protected DepartmentEntity() {
    }

    protected DepartmentEntity(Guid id, LocalizedMessages name) {
        super(id, name);
    }

    @Override
    public DepartmentEntity getDepartment() {
        return this;
    }

    /** The id as text, the key users and settings name departments by. */
    public String getDepartmentId() {
        return getId().format();
    }

    @Nullable
    public Account getVatAccumulator() {
        return vatAccumulator;
    }

    @Nullable
    public Integer getPeriodLength() {
        return periodLength;
    }

    public void setPeriodLength(@Nullable Integer periodLength) {
        updating();
        this.periodLength = periodLength;
        update();
    }

    public boolean isCallCenter() {
        return callCenter;
    }

    /** Whether the department cooks by assembly charts: a call center only takes orders for the others. */
    public boolean mayUseAssemblyCharts() {
        return !callCenter;
    }
}
