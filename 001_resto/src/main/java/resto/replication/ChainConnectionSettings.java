package resto.replication;

import org.jetbrains.annotations.Nullable;

/** This server's link to its chain server. */
public class ChainConnectionSettings {
    @Nullable
    private RemoteServerSettings remoteServerSettings;

    @Nullable
    public RemoteServerSettings getRemoteServerSettings() {
        return remoteServerSettings;
    }
}
