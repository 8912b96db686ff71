/*
 * Attaches newly added permissions to users and roles during replication, but only when the
 * current edition is a chain. The direction comes from the source of the context's source-target
 * pair. Data coming from a chain node has every new permission reset to DEFAULT, while any other
 * source gets the stored values put back. Either way the entity then goes through the base
 * processing.
 */
package resto.permissions.compatibility;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.permissions.Permission;
import resto.permissions.PermissionState;
import resto.permissions.SimplePermissionOwner;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.Exceptions;

/**
 * Компонент, привязывающий новые разрешения к существующим пользователям и ролям.
 * Разрешения должны устанавливаться в нейтральное состояние, если пользователь/роль
 * экспортируется в чейн, и сохранять предыдущее значение для ресто, если данные
 * импортируются с чейна.
 */
@Deprecated
abstract class PermissionsBackCompatibilityProcessor extends AbstractDataProcessor<SimplePermissionOwner> {

    @NotNull private final EntityManager em;
    /**
     * Never empty, because the constructor rejects an empty set.
     */
    @NotNull private final Set<Permission> newPermissions;
    @NotNull private final String changeId;

    protected PermissionsBackCompatibilityProcessor(
        @NotNull EntityManager em,
        @NotNull @NonNls String changeId,
        @NotNull Set<Permission> newPermissions) {
        super(SimplePermissionOwner.class);
        this.em = em;
        this.changeId = changeId;
        if (newPermissions.isEmpty()) {
            throw Exceptions.illegalArgument("Empty permissions set");
        }
        this.newPermissions = newPermissions;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull SimplePermissionOwner entity, ReplicationContext ctx) {
        // Outside a chain edition nothing is changed, and the entity is passed straight to base
        // processing.
        if (EditionManager.getInstance().current().isChain()) {
            if (ctx.getSourceTargetPair().getSource().isChainNode()) {
                processExportingEntity(entity);
            } else {
                processImportingEntity(entity);
            }
        }
        return super.processReplicatable(entity, ctx);
    }

    protected void processExportingEntity(@NotNull SimplePermissionOwner entity) {
        // Overwrites any incoming state, so a role arriving with one of the new permissions
        // granted still ends up with it as DEFAULT.
        for (Permission permission : newPermissions) {
            entity.setPermission(permission, PermissionState.DEFAULT);
        }
    }

    protected void processImportingEntity(@NotNull SimplePermissionOwner entity) {
        // An entity with no stored copy keeps the incoming states unchanged.
        SimplePermissionOwner savedEntity = em.get(SimplePermissionOwner.class, entity.getId());
        if (savedEntity != null) {
            Map<Permission, PermissionState> savedPermissions = savedEntity.getPermissions();
            for (Permission permission : newPermissions) {
                // Only permissions already present in the saved map are restored; a new permission
                // missing there keeps the value that came in.
                if (savedPermissions.containsKey(permission)) {
                    entity.setPermission(permission, savedPermissions.get(permission));
                }
            }
        }
    }

    @Override
    public @NotNull String getChangeId() {
        return changeId;
    }
}
