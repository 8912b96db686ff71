/*
 * Reads and clears the replication state of this server: its singleton server instance, how it
 * reaches its chain node, and the revisions that successful replication events have carried from
 * one node to others. Revision queries run in a Hibernate session and share one criteria base,
 * `successfulFrom`, which keeps only successful events from a given source node. The
 * forced-replication class names are read and deleted with plain SQL on the session's JDBC
 * connection.
 */
package resto.replication.dao;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.customization.EditionManager;
import resto.db.DBUtil;
import resto.db.EntityManager;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.replication.ChainConnectionSettings;
import resto.replication.RemoteServerSettings;
import resto.replication.ReplicationEvent;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;

/** The replication state kept by the entity manager and the database. */
public class ReplicationDaoImpl implements ReplicationDao {
    /**
     * Read only when this table exists, so a database without it yields no forced classes instead
     * of an error.
     */
    private static final String FORCED_REPLICATION_TABLE = "ForcedReplication";

    @NotNull
    private final EntityManager em;

    public ReplicationDaoImpl(@NotNull EntityManager em) {
        this.em = em;
    }

    @Override
    public ServerInstance getServerInstance() {
        // Every other instance-based getter here goes through this singleton.
        return em.getSingleton(ServerInstance.class);
    }

    /** The chain node's address once this restaurant server is bound to a chain; else no remote server. */
    @Override
    public ChainConnectionSettings getChainConnectionSettings() {
        ServerInstance instance = getServerInstance();
        // A chain node counts only when the instance both replicates to a chain and is registered;
        // otherwise it is treated as absent.
        ServerNode chainNode = instance.isReplicatingRMS() && instance.isRegistered() ? instance.getChainNode() : null;
        // A missing node or a node without a host gives settings with no remote server, not a null
        // result.
        return new ChainConnectionSettings(chainNode == null || chainNode.getHost() == null ? null
                : new RemoteServerSettings(chainNode.getHost(), EditionManager.CHAIN));
    }

    @Override
    public DepartmentEntity getRmsDepartment() {
        return getServerInstance().getRmsDepartment();
    }

    @Override
    public int getReplicatedRevision(ServerNode source, ServerNode target) {
        // The highest source revision that reached this one target in a successful event.
        return HibernateSession.exec(() -> {
            Criteria crit = successfulFrom(source);
            crit.add(ReplicationEvent.TARGET_NODE.isEqualTo(target));
            crit.setProjection(ReplicationEvent.SOURCE_REVISION.max());
            return HibernateUtil.getSingleResult(crit, 0);
        });
    }

    @Override
    public int getRevisionHeldByAllTargets(ServerNode source) {
        return HibernateSession.exec(() -> {
            Criteria crit = successfulFrom(source);
            // Groups by target node and takes each target's highest successfully replicated source
            // revision.
            crit.setProjection(Projections.projectionList().add(Projections.groupProperty(ReplicationEvent.TARGET_NODE.getName()))
                    .add(ReplicationEvent.SOURCE_REVISION.max()));
            List<Object[]> rows = crit.list();
            // The minimum over targets is the revision every listed target holds: A at 10 and B at
            // 7 gives 7. Targets with no successful event from the source have no row and do not
            // lower it; no rows at all gives 0.
            return rows.stream().mapToInt(row -> (Integer) row[1]).min().orElse(0);
        });
    }

    @NotNull
    private static Criteria successfulFrom(@NotNull ServerNode source) {
        // Opens the criteria in the session that the calling exec already holds, so it must be
        // called inside one.
        Criteria crit = HibernateSession.get().createCriteria(ReplicationEvent.class);
        crit.add(ReplicationEvent.IS_SUCCESS.isEqualTo(true));
        crit.add(ReplicationEvent.SOURCE_NODE.isEqualTo(source));
        return crit;
    }

    @Override
    public Set<String> getForcedReplicationClasses() {
        return HibernateSession.execReadonly(() -> {
            Connection connection = HibernateSession.getJDBCConnection();
            // A TreeSet returns the class names sorted and without duplicates.
            Set<String> result = new TreeSet<>();
            if (DBUtil.tableExists(connection, FORCED_REPLICATION_TABLE)) {
                new QueryBuilder("SELECT className FROM ForcedReplication").<String>selectResultList(connection).forEach(result::add);
            }
            return result;
        });
    }

    @Override
    public void clearForcedReplicationClasses(Collection<String> classNames) {
        // Issues one DELETE per class name inside a single session; an empty collection runs no
        // statement.
        HibernateSession.exec(() -> classNames.forEach(className ->
                new QueryBuilder("DELETE FROM ForcedReplication WHERE className = ?", className)
                        .executeUpdate(HibernateSession.getJDBCConnection())));
    }
}
