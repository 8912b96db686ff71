/*
 * Warns when a replicating RMS server outside the chain edition has gone longer than a configured
 * number of hours without incoming replication or, failing that, outgoing replication. Before
 * checking, it brings the RMS department's stored period length in line with the currently defined
 * one. A missing RMS department or an unregistered monitor yields a warning. Database errors are
 * logged and treated as success, while other runtime errors propagate. When replication is
 * disabled in settings, every warning text gets a note saying so.
 */
package resto.watchdog;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Hours;

import resto.RestoException;
import resto.RestoProperties;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.AsyncEntityManagerUtil;
import resto.db.EntityManager;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerResources;
import resto.monitoring.ReplicationMonitor;
import resto.replication.RmsHasNoDepartmentException;
import resto.replication.ServerInstance;
import resto.utils.log4j.RestoLogger;

/**
 * Проверяет, давно ли была входящая и исходящая репликация на RMS
 */
public class ReplicationChecker extends AbstractWatchDogChecker {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * False does not skip the check; it only appends the replication-disabled note to warning
     * texts.
     */
    private final boolean isReplicationEnabled;
    /**
     * A warning needs strictly more whole hours than this; with 24, a gap of 24 h 59 min truncates
     * to 24 and passes, while 25 h warns.
     */
    private final Hours hoursToWarnAboutMissedReplicationAfter;

    /**
     * Both settings are read once here, so later property changes do not affect this instance.
     */
    public ReplicationChecker(@NotNull RestoProperties restoProperties, boolean canRunWhileStarting) {
        this(
                restoProperties.isEffectivelyEnableReplication(),
                Hours.hours(restoProperties.getMonitoringReplicationTimeError())
        );

        this.canRunWhileStarting = canRunWhileStarting;
    }

    /**
     * Takes the two settings directly, without needing RestoProperties.
     */
    public ReplicationChecker(boolean isReplicationEnabled, Hours hoursToWarnAboutMissedReplicationAfter) {
        this.isReplicationEnabled = isReplicationEnabled;
        this.hoursToWarnAboutMissedReplicationAfter = hoursToWarnAboutMissedReplicationAfter;
    }

    @Override
    public CheckResult performCheck() {
        // Only a non-chain edition running as a replicating RMS is checked; every other server
        // reports SUCCESS.
        if (!EditionManager.getInstance().current().isChain() && ServerInstance.getCurrent().isReplicatingRMS()) {
            try {
                // Runs before the replication check, so its exceptions pass through the same catch
                // clauses as the check itself.
                savePeriodLengthIfNeeded();

                return performCheckForRms();
            } catch (RmsHasNoDepartmentException e) {
                LOG.warn.format(e, "RMS is not initialized");
                return new CheckResult(
                        ProblemSeverity.WARNING,
                        LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_REPLICATION_RMS_IS_NOT_REGISTERED)
                );
            } catch (RuntimeException e) {
                // A RuntimeException with an SQLException anywhere in its cause chain is treated
                // as an unreachable database: it is logged and reported as SUCCESS; anything else
                // is rethrown to the caller.
                if (RestoException.hasCauseOfType(e, SQLException.class)) {
                    LOG.warn.format(e, "Cannot connect to database to check replication status");
                    return CheckResult.SUCCESS;
                } else {
                    throw e;
                }
            }
        } else {
            return CheckResult.SUCCESS;
        }
    }

    /**
     * Writes in a transaction only when the stored value is null or differs, so an unchanged
     * period length causes no write on each check.
     */
    private static void savePeriodLengthIfNeeded() {
        final Integer periodLength = RestoServiceLocator.get(AsyncEntityManagerUtil.class).definePeriodLength();

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final DepartmentEntity department = em.getSingleton(ServerInstance.class).getRmsDepartment();

        final Integer savedPeriodLength = department.getPeriodLength();
        if (savedPeriodLength == null || !periodLength.equals(savedPeriodLength)) {
            em.runTransacted(() -> department.setPeriodLength(periodLength));
        }
    }

    private CheckResult performCheckForRms() {
        ReplicationMonitor replicationMonitor = RestoServiceLocator.get(ReplicationMonitor.class);
        if (replicationMonitor.isRegistered()) {
            // Whole hours from the last incoming replication to now; outgoing replication is
            // examined only when incoming is within the limit, so at most one warning is returned.
            final Hours hoursToLastIncomingReplication = Hours.hoursBetween(new DateTime(replicationMonitor.getLastIncomingReplicationDate()), new DateTime());
            if (hoursToLastIncomingReplication.isGreaterThan(hoursToWarnAboutMissedReplicationAfter)) {
                return new CheckResult(
                        ProblemSeverity.WARNING,
                        buildMessageWithReplicationStatus(
                                RestoServerResources.WATCHDOG_REPLICATION_INCOMING_MISSING_WARNING,
                                hoursToLastIncomingReplication.getHours()
                        )
                );
            } else {
                final Hours hoursToLastOutgoingReplication = Hours.hoursBetween(new DateTime(replicationMonitor.getLastOutgoingReplicationDate()), new DateTime());
                if (hoursToLastOutgoingReplication.isGreaterThan(hoursToWarnAboutMissedReplicationAfter)) {
                    return new CheckResult(
                            ProblemSeverity.WARNING,
                            buildMessageWithReplicationStatus(
                                    RestoServerResources.WATCHDOG_REPLICATION_OUTGOING_MISSING_WARNING,
                                    hoursToLastOutgoingReplication.getHours()
                            )
                    );
                } else {
                    return CheckResult.SUCCESS;
                }
            }
        } else {
            // An unregistered monitor produces the not-registered warning with no numeric
            // parameter.
            return new CheckResult(
                    ProblemSeverity.WARNING,
                    buildMessageWithReplicationStatus(RestoServerResources.WATCHDOG_REPLICATION_RMS_IS_NOT_REGISTERED, (Integer) null)
            );
        }
    }

    private String buildMessageWithReplicationStatus(@NotNull LocalizedMessages key, @Nullable Integer param) {
        // A null param selects the message overload without arguments; with replication disabled,
        // the result is the warning text, a space, then the disabled note.
        String watchDogMessage = param == null ? LocalizationUtil.getMessage(key) : LocalizationUtil.getMessage(key, param);
        return isReplicationEnabled ? watchDogMessage : String.format("%s %s", watchDogMessage, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_REPLICATION_DISABLED));
    }
}
