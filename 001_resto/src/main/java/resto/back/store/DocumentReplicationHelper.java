package resto.back.store;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.replication.RemoteServerSettings;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.utils.log4j.RestoLogger;

/**
 * Asks departments of a chain to take the chain's changes at once rather than at their next
 * replication: the server registered for each department is asked to exchange with the chain now.
 */
public final class DocumentReplicationHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private DocumentReplicationHelper() {
    }

    /**
     * @param departments     the departments to ask; null or none with {@code allIfNone}: every
     *                        not deleted department
     * @param allIfNone       whether no departments means all of them rather than none
     * @param reason          why, as the departments' users will read it
     */
    public static void updateDepartmentsToReplicateNow(@Nullable Collection<DepartmentEntity> departments, boolean allIfNone,
                                                       @NotNull String reason) {
        List<DepartmentEntity> asked = departments == null || departments.isEmpty()
                ? (allIfNone ? RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DepartmentEntity.class) : List.of())
                : List.copyOf(departments);
        if (!asked.isEmpty()) {
            LOG.info.format("Departments asked to replicate now (%s): %s", reason,
                    asked.stream().map(DepartmentEntity::getName).collect(Collectors.joining(", ")));
        }
        ServerInstance instance = ServerInstance.getCurrent();
        for (DepartmentEntity department : asked) {
            ServerNode node = instance.getDepartmentNode(department);
            if (node != null && node.getHost() != null) {
                RemoteServerSettings server = new RemoteServerSettings(node.getHost(), EditionManager.RMS);
                CompletableFuture.runAsync(() -> server.call("replication", "replicateNow", void.class)).exceptionally(e -> {
                    LOG.warn.format(e, "Cannot ask %s at %s to replicate now", department.getName(), server.getAddress());
                    return null;
                });
            }
        }
    }
}
