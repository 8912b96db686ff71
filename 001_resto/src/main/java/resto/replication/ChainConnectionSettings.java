package resto.replication;

import org.jetbrains.annotations.Nullable;

/** This server's link to its chain server. */
public class ChainConnectionSettings {
    @Nullable
    private final RemoteServerSettings remoteServerSettings;

    public ChainConnectionSettings(@Nullable RemoteServerSettings remoteServerSettings) {
        this.remoteServerSettings = remoteServerSettings;
    }

    /** Null while this server is not bound to a chain. */
    @Nullable
    public RemoteServerSettings getRemoteServerSettings() {
        return remoteServerSettings;
    }
}
