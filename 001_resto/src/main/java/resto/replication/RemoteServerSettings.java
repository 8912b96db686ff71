package resto.replication;

/** How this server reaches the chain server it replicates with. */
public class RemoteServerSettings {
}
