package resto.db.cleaning.events;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.datasource.RestoDataSource;
import resto.utils.log4j.RestoLogger;

/**
 * Removes old entries of the user action log. Only plain actions go (dtype UAE); the subclasses in
 * the same table are documents of their own (advances, closed sessions) and stay.
 */
public final class EventsCleaner {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final EventsCleaner INSTANCE = new EventsCleaner();

    private EventsCleaner() {
    }

    @NotNull
    public static EventsCleaner getSingleton() {
        return INSTANCE;
    }

    public void execute(@NotNull CleanEventsSettings settings) {
        Date before = Date.from(Instant.now().minus(settings.getKeepDays(), ChronoUnit.DAYS));
        int removed = DBUtil.callInAutoCommitModeUnchecked(RestoDataSource.USER_CONNECTION, connection ->
                new QueryBuilder("DELETE FROM UserActionEvent WHERE dtype = 'UAE' AND date < ?", before).executeUpdate(connection));
        LOG.info.format("Removed %d user actions older than %s", removed, before);
    }
}
