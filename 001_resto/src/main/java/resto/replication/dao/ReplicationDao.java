package resto.replication.dao;

import java.util.Collection;
import java.util.Set;

import resto.chain.corporation.DepartmentEntity;
import resto.replication.ChainConnectionSettings;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;

/** Reads the replication state of this server. */
public interface ReplicationDao {
    ServerInstance getServerInstance();

    ChainConnectionSettings getChainConnectionSettings();

    /** @throws resto.replication.RmsHasNoDepartmentException on a chain server or an RMS without one */
    DepartmentEntity getRmsDepartment();

    /** The revision of the source's data the target holds by the last successful run between them; 0 if none. */
    int getReplicatedRevision(ServerNode source, ServerNode target);

    /** The lowest of the revisions of the source's data its targets hold (see {@link #getReplicatedRevision}); 0 if none. */
    int getRevisionHeldByAllTargets(ServerNode source);

    /** The classes the upgrade scripts asked replication to take from the chain again (table ForcedReplication). */
    Set<String> getForcedReplicationClasses();

    void clearForcedReplicationClasses(Collection<String> classNames);
}
