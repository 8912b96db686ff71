/*
 * Inspects service calls whose sessions have run past a configured number of seconds. Calls whose
 * database process the activity manager reports as lost are killed with a DB_PROCESS_LOST message
 * and their sessions are forgotten, and the check still reports SUCCESS. When none of the long
 * calls has lost its process, a WARNING lists each of them with the time since its Hibernate
 * session started.
 */
package resto.watchdog;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.db.maintenance.DatabaseErrorCode;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.utils.DateUtils;

public class ServiceCallsDbProcessChecker extends AbstractWatchDogChecker {
    private static final Logger LOG = Logger.getLogger(ServiceCallsDbProcessChecker.class);
    @NotNull
    private ActivityManager activityManager;

    /**
     * Passed to getLongRunningServiceCalls as the duration threshold; read once from properties at
     * construction.
     */
    private final int sessionDurationThresholdSec;

    public ServiceCallsDbProcessChecker(
            @NotNull ActivityManager activityManager,
            @NotNull RestoProperties restoProperties,
            boolean canRunWhileStarting) {
        this.activityManager = activityManager;
        this.sessionDurationThresholdSec = restoProperties.getSessionCheckDbProcessThresholdDurationSec();
        this.canRunWhileStarting = canRunWhileStarting;
    }

    @Override
    public CheckResult performCheck() {
        CheckResult result = CheckResult.SUCCESS;
        final Map<Session, RequestInfo> longServiceCalls = activityManager.getLongRunningServiceCalls(sessionDurationThresholdSec);

        if (!longServiceCalls.isEmpty()) {
            //Убиваем транзакции, в которых пропала бд
            final Map<Session, RequestInfo> lostDbProcessServiceCalls = longServiceCalls.entrySet().stream()
                    .filter(entry -> isDbProcessLost(entry.getValue()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            // Killing takes priority: when any call has lost its process, the remaining slow calls
            // are not reported in this run.
            if (!lostDbProcessServiceCalls.isEmpty()) {
                lostDbProcessServiceCalls.forEach(
                        (session, callInfo) -> {
                            LOG.warn(String.format("Try to kill service method call because db process lost: %s.%s",
                                    callInfo.getServiceClass(),
                                    callInfo.getServiceMethod()));
                            // The killed call receives the localized DB error text naming
                            // DB_PROCESS_LOST; its session is then dropped from the activity
                            // manager's tracking.
                            ActivityManager.killCall(callInfo,
                                    LocalizationUtil.getMessage(
                                            RestoServerResources.WATCHDOG_DB_ERROR,
                                            LocalizationUtil.getEnumName(DatabaseErrorCode.DB_PROCESS_LOST)));
                            activityManager.forgetSession(session);
                        }
                );
            } else if (!longServiceCalls.isEmpty()) {
                // The leading newline puts every call on its own line below the message header,
                // e.g. "\nA.b duration: 1500.00ms\nC.d duration: 20.00ms".
                String formattedCalls = longServiceCalls.values().stream()
                        .map(this::formatServiceCall)
                        .collect(Collectors.joining("\n", "\n", ""));

                result = new CheckResult(
                        ProblemSeverity.WARNING,
                        LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_LONG_RUNNING_SESSIONS, formattedCalls));
            }
        }
        return result;
    }

    private String formatServiceCall(RequestInfo callInfo) {
        return String.format("%s.%s duration: %.2fms",
                callInfo.getServiceClass(),
                callInfo.getServiceMethod(),
                getDuration(callInfo));
    }

    /**
     * Measured from the Hibernate session start; a zero start time counts as unknown and yields 0
     * ms rather than a huge value counted from the nanoTime origin.
     */
    private double getDuration(RequestInfo call) {
        long startTimeNanos = call.getCallStatistic().getHibernateSessionStartNanos();
        long durationNanos = startTimeNanos != 0 ? System.nanoTime() - startTimeNanos : 0;
        return DateUtils.convertNanosToMillis(durationNanos);
    }

    /**
     * The alive flag is a Boolean object, so ActivityManager.isDbProcessLost decides how an absent
     * answer counts.
     */
    private boolean isDbProcessLost(RequestInfo callInfo) {
        final Integer dbProcessId = callInfo.getDbProcessId();
        final Boolean isAlive = activityManager.checkDbRequestAlive(dbProcessId);
        return ActivityManager.isDbProcessLost(isAlive);
    }

    private void closeSession(Session session) {
        try {
            if (session.isConnected()) {
                session.close();
            }
        } catch (HibernateException e) {
            LOG.warn(e.getMessage(), e);
        }
    }

    private void closeConnection(Connection connection) {
        try {
            if (!connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            LOG.warn(e.getMessage(), e);
        }
    }
}
