package resto.replication;

import java.util.Date;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/** The identity of a {@link ServerNode} as sent to another server. */
@DataClass
public class ServerNodeInfo {
    private Guid id;
    private Date created;
    private int localId;
    /** As text, so older servers' ids that are not UUIDs fit too. */
    private String installationId;

    @ConstructorWithoutArgs
    protected ServerNodeInfo() {
    }

    public ServerNodeInfo(ServerNode node) {
        this.id = node.getId();
        this.created = node.getCreated();
        this.localId = node.getLocalId();
        this.installationId = node.getInstallationId().format();
    }

    public Guid getId() {
        return id;
    }

    public Date getCreated() {
        return created;
    }

    public int getLocalId() {
        return localId;
    }

    public String getInstallationId() {
        return installationId;
    }
}
