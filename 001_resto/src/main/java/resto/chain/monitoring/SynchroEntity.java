/*
 * Holds the synchronisation state of one department: a status, the last send and receive dates and
 * errors, a revision range and an entity count. Every setter places its assignment between the
 * inherited updating() and update() calls. setStatus skips both calls when the status is
 * unchanged. tryReplaceStatus lets the current status choose, through tryReplaceWith, which status
 * is kept, and then hands that choice to setStatus. Date arguments pass through DateUtils.copyDate
 * on the way in, and the getters return the stored fields.
 */
package resto.chain.monitoring;

import java.util.Date;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
public class SynchroEntity extends PersistedEntity {
    
    private static final RestoLogger LOG=RestoLogger.getLogger();
    
    /**
     * Non-null on any object built by the public constructor, and setStatus reads its name when
     * trace logging is on.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity department;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private SynchroEntityStatus status;

    @Updatable
    @Nullable
    private Date lastSendDate;

    @Updatable
    @Nullable
    private Date lastReceiveDate;

    @DefaultNull
    @Nullable
    private String lastSendError;

    @DefaultNull
    @Nullable
    private String lastReceiveError;

    @DefaultNumber(0)
    private int revisionFrom;

    @DefaultNumber(0)
    private int revisionTo;

    @DefaultNumber(0)
    private int entitiesCount;

    @ConstructorWithoutArgs
    @SuppressWarnings({"unused", "NullableProblems"})
    protected SynchroEntity() {
        this.department=null;
        this.status=null;
    }

    public SynchroEntity(Guid id,
                         @org.jetbrains.annotations.NotNull final DepartmentEntity department,
                         @org.jetbrains.annotations.NotNull final SynchroEntityStatus status,
                         @Nullable final Date lastSendDate,
                         @Nullable final Date lastReceiveDate) {
        super(id);

        this.department=department;
        this.status=status;
        this.lastSendDate= DateUtils.copyDate(lastSendDate);
        this.lastReceiveDate= DateUtils.copyDate(lastReceiveDate);
    }

    public @org.jetbrains.annotations.NotNull DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@org.jetbrains.annotations.NotNull final DepartmentEntity department) {
        updating();
        this.department = department;
        update();
    }

    public @org.jetbrains.annotations.NotNull SynchroEntityStatus getStatus() {
        return status;
    }

    public void setStatus(@org.jetbrains.annotations.NotNull final SynchroEntityStatus status) {
        // The comparison is by reference, so an equal but distinct status object still counts as a
        // change. When the same instance is passed, nothing is logged and neither updating() nor
        // update() is called.
        if (this.status!=status) {
            if (LOG.isTraceEnabled())
                LOG.trace.format("changing '%s' status from %s to %s",department.getName(),this.status,status);
            updating();
            this.status = status;
            update();
        }
    }

    /**
     * The current status decides through tryReplaceWith. If it returns the current instance,
     * setStatus sees no change and does nothing. If it returns newStatus or another object, that
     * object is stored with a full update.
     */
    public void tryReplaceStatus(@org.jetbrains.annotations.NotNull final SynchroEntityStatus newStatus) {
        setStatus(status.tryReplaceWith(newStatus));
    }

    public @Nullable Date getLastSendDate() {
        return lastSendDate;
    }

    public void setLastSendDate(Date lastSendDate) {
        updating();
        this.lastSendDate = DateUtils.copyDate(lastSendDate);
        update();
    }

    public @Nullable Date getLastReceiveDate() {
        return lastReceiveDate;
    }

    public void setLastReceiveDate(Date lastReceiveDate) {
        updating();
        this.lastReceiveDate = DateUtils.copyDate(lastReceiveDate);
        update();
    }

    public @Nullable  String getLastReceiveError() {
        return lastReceiveError;
    }

    public void setLastReceiveError(@Nullable final String lastReceiveError) {
        updating();
        this.lastReceiveError = lastReceiveError;
        update();
    }

    public @Nullable String getLastSendError() {
        return lastSendError;
    }

    public void setLastSendError(@Nullable final String lastSendError) {
        updating();
        this.lastSendError = lastSendError;
        update();
    }

    public int getRevisionFrom() {
        return revisionFrom;
    }

    public void setRevisionFrom(int revisionFrom) {
        updating();
        this.revisionFrom = revisionFrom;
        update();
    }

    public int getRevisionTo() {
        return revisionTo;
    }

    public void setRevisionTo(int revisionTo) {
        updating();
        this.revisionTo = revisionTo;
        update();
    }

    public int getEntitiesCount() {
        return entitiesCount;
    }

    public void setEntitiesCount(int entitiesCount) {
        updating();
        this.entitiesCount = entitiesCount;
        update();
    }
    
}
