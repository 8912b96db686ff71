package resto.db.lock;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.datasource.RestoDataSource;
import resto.server.SystemEventType;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Locks held in table DBLock by a server installation, so that two installations never work on
 * one database. The holder renews its lock (the watchdog does, through {@link #renewLock}); a
 * server that finds the lock taken marks it with a break request, which a living holder clears at
 * its next renewal. A request left standing for {@link #BREAK_TIMEOUT_MS} means the holder is gone,
 * and the lock is taken over. The same installation re-takes its own lock at once (after a crash).
 * The holder's last {@link SystemEventType} is kept in its lock row.
 */
public class DbLockManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final String TABLE = "DBLock";
    private static final String COLUMNS = "instanceId, timestampBreak, hostname, httpPort, startupDate, installationPath";
    static final long BREAK_TIMEOUT_MS = 60_000;

    private DBLock self;
    @Nullable
    private Pair<SystemEventType, String> lastEvent;

    public void initialize(@NotNull Connection connection) {
        String date = DBUtil.getDateTimeTypeName(connection);
        String text = DBUtil.getCharTypeName(connection);
        DBUtil.createOrAlterTable(connection, TABLE,
                Pair.create("id", DBUtil.getGuidTypeName(connection) + " primary key"),
                Pair.create("instanceId", DBUtil.getGuidTypeName(connection) + " not null"),
                Pair.create("lockTimestamp", date), Pair.create("timestampBreak", date),
                Pair.create("hostname", text), Pair.create("httpPort", "int"), Pair.create("startupDate", date),
                Pair.create("installationPath", DBUtil.getCharTypeName(connection, 1000)),
                Pair.create("systemEvent", text), Pair.create("systemEventText", DBUtil.getTextTypeName(connection)),
                Pair.create("systemEventDate", date));
    }

    /** Takes the lock, or fails naming its holder (the start retries). */
    @NotNull
    public DBLock acquireLock(@NotNull Connection connection, @NotNull Guid lockId) {
        DBLock me = self();
        DBLock existing = read(connection, lockId);
        Date now = new Date();
        if (existing == null) {
            String event = lastEvent == null ? null : lastEvent.getFirst().name();
            new QueryBuilder("INSERT INTO DBLock (id, " + COLUMNS + ", lockTimestamp, systemEvent, systemEventText,"
                    + " systemEventDate) VALUES (?, ?, NULL, ?, ?, ?, ?, ?, ?, ?, ?)", lockId, me.getInstanceId(),
                    me.getInfo().getHostname(), me.getInfo().getHttpPort(), me.getInfo().getStartupDate(),
                    me.getOwner().getInstallationPath(), now, event, lastEvent == null ? null : lastEvent.getSecond(),
                    event == null ? null : now).executeUpdate(connection);
            return me;
        }
        boolean own = existing.getInstanceId().equals(me.getInstanceId());
        boolean holderGone = existing.getTimestampBreak() != null
                && now.getTime() - existing.getTimestampBreak().getTime() > BREAK_TIMEOUT_MS;
        if (own || holderGone) {
            if (!own) {
                LOG.warn.format("Taking over the database lock of a server that does not answer: %s", existing);
            }
            new QueryBuilder("UPDATE DBLock SET instanceId = ?, timestampBreak = NULL, hostname = ?, httpPort = ?,"
                    + " startupDate = ?, installationPath = ?, lockTimestamp = ? WHERE id = ? AND instanceId = ?",
                    me.getInstanceId(), me.getInfo().getHostname(), me.getInfo().getHttpPort(),
                    me.getInfo().getStartupDate(), me.getOwner().getInstallationPath(), now, lockId,
                    existing.getInstanceId()).executeUpdate(connection);
            DBLock holder = read(connection, lockId);
            if (holder == null || !holder.getInstanceId().equals(me.getInstanceId())) {
                throw RestoException.format("Database is locked by another server (%s)", holder);
            }
            return me;
        }
        new QueryBuilder("UPDATE DBLock SET timestampBreak = ? WHERE id = ? AND timestampBreak IS NULL", now, lockId)
                .executeUpdate(connection);
        throw RestoException.format("Database is locked by another server (%s); it is taken over if that server"
                + " does not answer within %d s", existing, BREAK_TIMEOUT_MS / 1000);
    }

    /**
     * Keeps the lock and clears a break request. The lock returned is as it was found: a break
     * timestamp tells that another server asked for it.
     */
    @NotNull
    public DBLock renewLock(@NotNull Connection connection, @NotNull Guid lockId) {
        DBLock existing = read(connection, lockId);
        if (existing == null || !existing.getInstanceId().equals(self().getInstanceId())) {
            throw new DbLockStolenException(existing);
        }
        new QueryBuilder("UPDATE DBLock SET lockTimestamp = ?, timestampBreak = NULL WHERE id = ? AND instanceId = ?",
                new Date(), lockId, existing.getInstanceId()).executeUpdate(connection);
        return existing;
    }

    public void releaseLock(@NotNull Connection connection, @NotNull Guid lockId) {
        new QueryBuilder("DELETE FROM DBLock WHERE id = ? AND instanceId = ?", lockId, self().getInstanceId())
                .executeUpdate(connection);
    }

    public void fireSystemEvent(@NotNull SystemEventType type) {
        fireSystemEvent(type, null);
    }

    /** Logs the event and records it in this server's lock rows (one taken later gets it too). */
    public void fireSystemEvent(@NotNull SystemEventType type, @Nullable String text) {
        LOG.info.format("System event %s%s", type, text == null ? "" : ": " + text);
        lastEvent = Pair.create(type, text);
        try {
            DBUtil.runInAutoCommitMode(RestoDataSource.MONITORING_CONNECTION, connection -> {
                if (DBUtil.tableExists(connection, TABLE)) {
                    new QueryBuilder("UPDATE DBLock SET systemEvent = ?, systemEventText = ?, systemEventDate = ?"
                            + " WHERE instanceId = ?", type, text, new Date(), self().getInstanceId()).executeUpdate(connection);
                }
            });
        } catch (Exception e) {
            LOG.warn.format(e, "Cannot record system event %s", type);
        }
    }

    @Nullable
    private static DBLock read(@NotNull Connection connection, @NotNull Guid lockId) {
        DBLock[] found = new DBLock[1];
        new QueryBuilder("SELECT " + COLUMNS + " FROM DBLock WHERE id = ?", lockId).executeQuery(connection, rs -> {
            if (rs.next()) {
                found[0] = new DBLock(DBUtil.getGuid(rs, "instanceId", connection), rs.getTimestamp("timestampBreak"),
                        new DBLock.Info(rs.getString("hostname"), rs.getInt("httpPort"), rs.getTimestamp("startupDate")),
                        new DBLock.Owner(rs.getString("installationPath")));
            }
        });
        return found[0];
    }

    /** This server as a lock holder: its installation, host, port and the start of the process. */
    @NotNull
    private synchronized DBLock self() {
        if (self == null) {
            SystemEnvironment environment = RestoServiceLocator.get(SystemEnvironment.class);
            String hostname;
            try {
                hostname = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                hostname = "unknown";
            }
            self = new DBLock(environment.getInstanceId(), null,
                    new DBLock.Info(hostname, RestoServiceLocator.get(RestoProperties.class).getHttpPort(),
                            new Date(ManagementFactory.getRuntimeMXBean().getStartTime())),
                    new DBLock.Owner(environment.getRestoServerHome().getPath()));
        }
        return self;
    }
}
