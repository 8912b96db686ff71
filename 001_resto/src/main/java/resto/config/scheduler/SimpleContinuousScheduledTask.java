package resto.config.scheduler;

import java.util.Collections;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.Table;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * A task planned for a date, which may come again after each period. Every kind of scheduled task
 * is a row of table ScheduledTaskEntity.
 */
@Entity
@Table(name = "ScheduledTaskEntity")
@Access(AccessType.FIELD)
@Inheritance
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public abstract class SimpleContinuousScheduledTask extends CachedEntity {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private Date plannedDate;

    @Enumerated(EnumType.STRING)
    private ClosePeriodSchedulerPeriods period;

    protected SimpleContinuousScheduledTask() {
    }

    protected SimpleContinuousScheduledTask(@NotNull Date plannedDate, @NotNull ClosePeriodSchedulerPeriods period) {
        super(Guid.next());
        this.plannedDate = plannedDate;
        this.period = period;
    }

    /** When the task runs (next). */
    public Date getPlannedDate() {
        return plannedDate;
    }

    public String getDescription() {
        return String.format("%s at %s", getClass().getSimpleName(), DateUtils.DATETIME_FORMAT.format(plannedDate));
    }

    /** Does the task's work once. */
    public abstract void doTaskOnce();

    /**
     * Runs every task whose planned date has come, each in its own transaction; a task that does
     * not come again (period NONE) is removed once done, a failing one stays for the next round.
     */
    public static void runDueTasks() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Date now = new Date();
        for (SimpleContinuousScheduledTask task : em.getAllCopy(SimpleContinuousScheduledTask.class)) {
            if (task.getPlannedDate() == null || task.getPlannedDate().after(now)) {
                continue;
            }
            try {
                em.runTransacted(() -> {
                    task.doTaskOnce();
                    em.deleteAll(Collections.singleton(task));
                });
            } catch (RuntimeException e) {
                LOG.error.format(e, "Scheduled task failed: %s", task.getDescription());
            }
        }
    }
}
