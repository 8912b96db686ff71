package resto.replication;

import com.google.common.reflect.TypeToken;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.Version;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.dao.ReplicationDao;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * Replication between a restaurant server and its chain server, both this program. The restaurant
 * server registers with the chain; then, while replication is on, it exchanges with the chain
 * periodically and when the chain asks it to at once: it sends its changes since the last exchange
 * and takes the chain's. Each exchange is recorded on both servers as a {@link ReplicationEvent} a
 * direction, which also tells where the next one starts.
 */
@RemoteService(name = "replication")
public class ReplicationService {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final String SERVICE = "replication";

    private ReplicationService() {
    }

    /** Registers this restaurant server with the chain server at the address ({@code http://host:port}). */
    @Op
    @NotTransacted
    @SuppressWarnings("unchecked")
    public static void registerOnChain(@Arg(value = "chainAddress", req = true) String chainAddress) {
        if (ServerInstance.isChain()) {
            throw Exceptions.illegalState("A chain server does not register with a chain");
        }
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        ServerInstance instance = ServerInstance.getCurrent();
        String host;
        try {
            host = String.format("http://%s:%d", InetAddress.getLocalHost().getHostName(),
                    RestoServiceLocator.get(RestoProperties.class).getHttpPort());
        } catch (UnknownHostException e) {
            throw RestoException.wrap(e).format("Cannot tell the chain this server's address");
        }
        ServerNode current = em.callTransacted(() -> describe(instance.getCurrentNode(), host));
        ServerNode chain = ((ByValue<ServerNode>) new RemoteServerSettings(chainAddress, EditionManager.CHAIN).call(SERVICE,
                "registerRms", new TypeToken<ByValue<ServerNode>>() { }.getType(),
                "node", current.toByValueInfo(), "host", host, "version", current.getVersion(),
                "modelChangeSet", current.getModelChangeSet(), "department", ByValue.wrap(instance.getRmsDepartment()))).value();
        em.runTransacted(() -> {
            chain.setHost(chainAddress);
            em.mergeSaveOrUpdate(chain);
            instance.setChainNode(em.getStrict(ServerNode.class, chain.getId()));
            instance.setRegistered(true);
        });
        LOG.info.format("Registered with the chain %s at %s", chain, chainAddress);
        replicateNow();
    }

    /**
     * The chain's side of the registration: keeps the restaurant server's node, with the address,
     * version and model change set it tells, as the node of its department; answers with its own.
     */
    @Op
    public static ByValue<ServerNode> registerRms(@Arg(value = "node", req = true) ByValue<ServerNodeInfo> node,
                                                  @Arg("host") String host, @Arg("version") String version,
                                                  @Arg("modelChangeSet") SortedSet<String> modelChangeSet,
                                                  @Arg(value = "department", req = true) ByValue<DepartmentEntity> department) {
        if (!ServerInstance.isChain()) {
            throw Exceptions.illegalState("Only a chain server registers restaurant servers");
        }
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.mergeSaveOrUpdate(department.value());
        ServerNode rms = em.get(ServerNode.class, node.value().getId());
        if (rms == null) {
            rms = new ServerNode(node.value());
            rms.save();
        } else {
            rms.copyFields(node.value());
        }
        rms.setHost(host);
        rms.setVersion(version);
        rms.setModelChangeSet(modelChangeSet);
        ServerInstance instance = ServerInstance.getCurrent();
        instance.setDepartmentNode(em.getStrict(DepartmentEntity.class, department.value().getId()), rms);
        LOG.info.format("Registered %s at %s", rms, host);
        return ByValue.wrap(describe(instance.getCurrentNode(), null));
    }

    /**
     * The chain's side of an exchange: applies the restaurant server's package, then answers with
     * its changes after {@code fromRevision} (of the forced classes: all), built for the
     * restaurant server's model.
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    public static ReplicationResult exchange(@Arg(value = "result", req = true) ReplicationResult result,
                                             @Arg("fromRevision") int fromRevision,
                                             @Arg("forcedClasses") @Nullable Set<String> forcedClasses) {
        ServerInstance instance = ServerInstance.getCurrent();
        ServerNode rms = result.getSourceTargetPair().getSource();
        UUID department = instance.buildInstallationIdRmsMap().get(rms.getInstallationId().format());
        if (department == null || !rms.containsDepartment(RestoServiceLocator.get(EntityManager.class)
                .get(DepartmentEntity.class, Guid.parseUUID(department.toString())))) {
            throw RestoException.format("%s is not registered on this chain", rms);
        }
        ServerNode chain = instance.getCurrentNode();
        DataReplicator replicator = RestoServiceLocator.get(DataReplicator.class);
        boolean imported = false;
        try {
            replicator.importResult(result);
            imported = true;
        } finally {
            saveEvent(rms, chain, imported, result.getRevisionTo());
        }
        Set<String> forced = forcedClasses == null ? Set.of() : forcedClasses;
        forced.stream().filter(cls -> !ReplicationComponents.CHAIN_CLASSES.contains(cls))
                .forEach(cls -> LOG.warn.format("Forced replication of %s asked by %s: the class is not replicated to restaurants", cls, rms));
        ReplicationResult answer = null;
        try {
            answer = replicator.export(new SourceTargetPair(chain, rms), fromRevision, ReplicationComponents.CHAIN_CLASSES,
                    rms.getModelChangeSet() == null ? Set.of() : rms.getModelChangeSet(), forced);
        } finally {
            saveEvent(chain, rms, answer != null, answer == null ? 0 : answer.getRevisionTo());
        }
        replicator.cleanDeletedEntities(chain);
        return answer;
    }

    /** Has this restaurant server exchange with its chain at once (the chain asks it when its changes are due there). */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    public static void replicateNow() {
        CompletableFuture.runAsync(ReplicationService::replicateWithChain);
    }

    /**
     * One exchange with the chain, on a restaurant server registered with one while replication
     * is on: sends the changes after the revision the chain holds, takes the chain's after the
     * revision this server holds, then clears the forced replication it asked for. Never throws:
     * a failure is logged and recorded.
     */
    public static synchronized void replicateWithChain() {
        try {
            ServerInstance instance = ServerInstance.getCurrent();
            if (ServerInstance.isChain() || !instance.isReplicatingRMS() || !instance.isRegistered() || !instance.isWellFormed()
                    || !RestoServiceLocator.get(RestoProperties.class).isEffectivelyEnableReplication()) {
                return;
            }
            ServerNode current = instance.getCurrentNode();
            ServerNode chain = instance.getChainNode();
            ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
            DataReplicator replicator = RestoServiceLocator.get(DataReplicator.class);
            Set<String> forced = dao.getForcedReplicationClasses();
            ReplicationResult sent = null;
            ReplicationResult received = null;
            boolean imported = false;
            try {
                ReplicationResult result = replicator.export(new SourceTargetPair(current, chain), dao.getReplicatedRevision(current, chain),
                        ReplicationComponents.RMS_CLASSES, null, Set.of());
                received = (ReplicationResult) dao.getChainConnectionSettings().getRemoteServerSettings().call(SERVICE, "exchange",
                        ReplicationResult.class, "result", result, "fromRevision", dao.getReplicatedRevision(chain, current),
                        "forcedClasses", forced);
                sent = result;
                replicator.importResult(received);
                imported = true;
                dao.clearForcedReplicationClasses(forced);
            } finally {
                saveEvent(current, chain, sent != null, sent == null ? 0 : sent.getRevisionTo());
                saveEvent(chain, current, imported, received == null ? 0 : received.getRevisionTo());
            }
            replicator.cleanDeletedEntities(current);
        } catch (RuntimeException e) {
            LOG.warn.format(e, "Replication with the chain failed");
        }
    }

    /** Tells the node what this server is: its installation, address (when given), version and model change set. */
    @NotNull
    private static ServerNode describe(@NotNull ServerNode node, @Nullable String host) {
        node.setInstallationId(RestoServiceLocator.get(SystemEnvironment.class).getInstanceId());
        if (host != null) {
            node.setHost(host);
        }
        node.setVersion(Version.getCurrentVersion().getLongDescription());
        node.setModelChangeSet(new TreeSet<>(RestoServiceLocator.get(DataReplicator.class).getCurrentModelChangeSet()));
        return node;
    }

    private static void saveEvent(@NotNull ServerNode source, @NotNull ServerNode target, boolean success, int sourceRevision) {
        RestoServiceLocator.get(EntityManager.class).runTransacted(() ->
                new ReplicationEvent(new Date(), source, target, success, sourceRevision).save());
    }
}
