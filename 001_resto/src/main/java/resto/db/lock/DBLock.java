package resto.db.lock;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

/** A lock row of table DBLock: which server installation holds the lock, and since when. */
public class DBLock {
    @NotNull
    private final Guid instanceId;
    @Nullable
    private final Date timestampBreak;
    @NotNull
    private final Info info;
    @NotNull
    private final Owner owner;

    public DBLock(@NotNull Guid instanceId, @Nullable Date timestampBreak, @NotNull Info info, @NotNull Owner owner) {
        this.instanceId = instanceId;
        this.timestampBreak = timestampBreak;
        this.info = info;
        this.owner = owner;
    }

    /** The id of the holder's installation. */
    @NotNull
    public Guid getInstanceId() {
        return instanceId;
    }

    /** When another server asked for the lock; null if none has since the holder last renewed it. */
    @Nullable
    public Date getTimestampBreak() {
        return timestampBreak;
    }

    @NotNull
    public Info getInfo() {
        return info;
    }

    @NotNull
    public Owner getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return String.format("host %s, port %d, installed in %s, started %s", info.hostname, info.httpPort,
                owner.installationPath, info.startupDate);
    }

    /** The running holder. */
    public static class Info {
        private final String hostname;
        private final int httpPort;
        private final Date startupDate;

        public Info(String hostname, int httpPort, Date startupDate) {
            this.hostname = hostname;
            this.httpPort = httpPort;
            this.startupDate = startupDate;
        }

        public String getHostname() {
            return hostname;
        }

        public int getHttpPort() {
            return httpPort;
        }

        public Date getStartupDate() {
            return startupDate;
        }
    }

    /** The holder's installation. */
    public static class Owner {
        private final String installationPath;

        public Owner(String installationPath) {
            this.installationPath = installationPath;
        }

        public String getInstallationPath() {
            return installationPath;
        }
    }
}
