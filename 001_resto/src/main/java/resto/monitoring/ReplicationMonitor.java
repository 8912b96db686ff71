/*
 * Reports replication health over JMX from stored ReplicationEvent records and the ServerInstance
 * kept by ReplicationDao. getLastSuccessReplications groups successful events from the past month
 * by source and target node and keeps the latest date per pair. The outgoing and incoming dates
 * apply only to a registered node that is not a chain; they read the current and chain nodes from
 * the server instance and ask getLastReplicationDate for the newest successful event in one
 * direction. getLastReplicationDate uses HibernateSession.get(), so it is only called inside a
 * HibernateSession block.
 */
package resto.monitoring;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

import resto.db.EntityManager;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.replication.ReplicationEvent;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.replication.dao.ReplicationDao;
import resto.utils.Exceptions;
import resto.utils.Pair;

@SuppressWarnings("UnusedDeclaration")
@ManagedResource
public class ReplicationMonitor {

    /**
     * Used only for the readonly transaction in isRegistered; the other queries go through
     * HibernateSession.
     */
    EntityManager em;
    ReplicationDao replicationDao;

    public ReplicationMonitor(EntityManager em, ReplicationDao replicationDao) {
        this.em = em;
        this.replicationDao = replicationDao;
    }

    @ManagedAttribute
    public Map<String, Date> getLastSuccessReplications() {
        // Filled inside the readonly session lambda and returned after it ends; keys look like "A
        // -> B" built from the nodes' string form, values are the latest successful date for that
        // pair.
        final Map<String, Date> result = new HashMap<>();
        HibernateSession.execReadonly(() -> {
            final TypedProjection<Date> maxDate = ReplicationEvent.DATE.typedMax();
            final TypedProjection<ServerNode> srcGroup = ReplicationEvent.SOURCE_NODE.typedGroupValue();
            final TypedProjection<ServerNode> dstGroup = ReplicationEvent.TARGET_NODE.typedGroupValue();

            final ProjectionBuilder builder = new ProjectionBuilder()
                    .append(maxDate).append(srcGroup).append(dstGroup);

            final Criteria crit = HibernateSession.get().createCriteria(ReplicationEvent.class);
            crit.add(ReplicationEvent.IS_SUCCESS.isEqualTo(true));
            // Only events newer than one month before now count, so a pair with no success in that
            // window is absent from the map rather than shown with an old date.
            crit.add(ReplicationEvent.DATE.greaterThan(new DateTime().minusMonths(1).toDate()));

            // Each row is one distinct source and target pair, carrying the max date for that
            // group because both node projections are group-by values.
            final List<CriteriaResult> res = builder.buildAndList(crit);
            for (CriteriaResult re : res) {
                // If two pairs format to the same text, the later row overwrites the earlier one
                // in the map.
                final String name = String.format("%s -> %s", re.get(srcGroup), re.get(dstGroup));
                result.put(name, re.get(maxDate));
            }
        });

        return result;
    }

    @ManagedAttribute(description = "Last successful outgoing replication time")
    @Nullable
    public Date getLastOutgoingReplicationDate() {
        // Chain nodes are rejected before the registration check, so they get an
        // IllegalStateException even when unregistered.
        if (isChain()) {
            throw Exceptions.illegalState("Method is illegal for chain");
        }

        if (isRegistered()) {
            return HibernateSession.exec(() -> {
                // Outgoing means the current node as source and the chain node as target; the
                // incoming getter swaps the two.
                Pair<ServerNode, ServerNode> currentAndChainNodes = getCurrentAndChainNodes();
                return getLastReplicationDate(
                        currentAndChainNodes.getFirst(),
                        currentAndChainNodes.getSecond());
            });
        } else {
            // An unregistered node returns null without opening a session.
            return null;
        }
    }

    private Pair<ServerNode, ServerNode> getCurrentAndChainNodes() {
        ServerInstance serverInstance = replicationDao.getServerInstance();
        // getServerInstance is read here without its own transaction, so callers run this inside a
        // HibernateSession block.
        return Pair.create(serverInstance.getCurrentNode(), serverInstance.getChainNode());
    }

    @ManagedAttribute(description = "Last successful incoming replication time")
    @Nullable
    public Date getLastIncomingReplicationDate() {
        if (isChain()) {
            throw Exceptions.illegalState("Method is illegal for chain");
        }

        if (isRegistered()) {
            return HibernateSession.exec(() -> {
                Pair<ServerNode, ServerNode> currentAndChainNodes = getCurrentAndChainNodes();
                return getLastReplicationDate(
                        currentAndChainNodes.getSecond(),
                        currentAndChainNodes.getFirst());
            });
        } else {
            return null;
        }
    }

    @ManagedAttribute(description = "Is node of Chain kind?")
    public boolean isChain() {
        // Static call on ServerInstance; no transaction is opened here, unlike isRegistered.
        return ServerInstance.isChain();
    }

    @ManagedAttribute(description = "Was node registered in Chain?")
    public boolean isRegistered() {
        // Opens its own readonly transaction, so it works outside any session, as the date getters
        // call it before entering HibernateSession.exec.
        return em.callTransactedReadonly(() -> replicationDao.getServerInstance().isRegistered());
    }

    private static Date getLastReplicationDate(ServerNode src, ServerNode dst) {
        final Criteria crit = HibernateSession.get().createCriteria(ReplicationEvent.class);
        crit.add(ReplicationEvent.IS_SUCCESS.isEqualTo(true));
        crit.add(ReplicationEvent.SOURCE_NODE.isEqualTo(src));
        crit.add(ReplicationEvent.TARGET_NODE.isEqualTo(dst));
        // The projection turns the query into a single MAX(date) value; getSingleResult is given
        // null as its second argument, and the result may be null as the @Nullable getters
        // declare.
        crit.setProjection(ReplicationEvent.DATE.max());

        return HibernateUtil.getSingleResult(crit, null);
    }
}
