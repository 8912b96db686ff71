package resto.rpc;

import resto.monitoring.activity.ActivityManager;
import resto.utils.DateUtils;

/** Where the time of one request went, for the completion log line. */
public class ServiceMethodCallStatistic {
    private long deserializationNanos;
    private long writeNanos;
    /** When the call's Hibernate session was opened; 0 while it has none. */
    private volatile long hibernateSessionStartNanos;

    /** Adds to the statistic of the request on this thread, if there is one. */
    public static void logDeserializationTime(long nanos) {
        ServiceMethodCallStatistic statistic = ActivityManager.getCurrentCallInfoStatistics();
        if (statistic != null) {
            statistic.deserializationNanos += nanos;
        }
    }

    public static void logWriteTime(long nanos) {
        ServiceMethodCallStatistic statistic = ActivityManager.getCurrentCallInfoStatistics();
        if (statistic != null) {
            statistic.addWriteTime(nanos);
        }
    }

    public void addWriteTime(long nanos) {
        writeNanos += nanos;
    }

    public long getHibernateSessionStartNanos() {
        return hibernateSessionStartNanos;
    }

    public void setHibernateSessionStartNanos(long hibernateSessionStartNanos) {
        this.hibernateSessionStartNanos = hibernateSessionStartNanos;
    }

    @Override
    public String toString() {
        return String.format("deserialization = %.2fms, write = %.2fms",
                DateUtils.convertNanosToMillis(deserializationNanos), DateUtils.convertNanosToMillis(writeNanos));
    }
}
