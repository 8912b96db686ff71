package resto.db.upgrade.script;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.LoggingUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Base class for the upgrade scripts that work with permissions. If the server is not a chain or standalone RMS,
 * such upgrades add forced replication for User and Role classes. Also provide methods to update data for db upgrade.
 * Helper methods for retrieving or adding permissions to it's value provided also.
 * <p>
 * {@link #existingPermissions} - collection of permission names that already exist in database.
 * If collection is empty - all User's and Role's will be checked.
 * <p>
 * {@link #updatePermissionOwner(XMLEntity)} method should verify current entity's permissions for existence of changed and add new permission
 */
public abstract class PermissionUpgradeScript extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Permission state: allow manipulations with entity with this permission
     */
    protected static final String PERMISSION_ALLOW = "ALLOW";

    /**
     * Permission state: deny manipulations with entity with this permission
     */
    private static final String PERMISSION_DENY = "DENY";

    /**
     * User allowed to manipulate with permissions (add/update/remove) entity only where he is responsible
     */
    private static final String PERMISSION_WHERE_RESPONSIBLE = "WHERE_RESPONSIBLE";

    /**
     * Allowed permission owner classes
     */
    private static final List<String> PERMISSION_OWNER_CLASSES = ImmutableList.of("User", "Role");

    /**
     * Allowed permission states
     */
    protected static final List<String> PERMISSION_STATES_TO_CHECK = ImmutableList.of(PERMISSION_ALLOW, PERMISSION_DENY, PERMISSION_WHERE_RESPONSIBLE);

    /**
     * Permissions that already exists in DB
     */
    @NotNull
    private final Collection<String> existingPermissions;

    /**
     * Creates upgrade script
     *
     * @param existingPermissions permissions that already exists in db
     */
    protected PermissionUpgradeScript(@NotNull Collection<String> existingPermissions) {
        this.existingPermissions = existingPermissions;
    }

    /**
     * The update pass runs first. Forced replication is then added on servers that are not chain
     * or standalone RMS, whether or not permissions were updated.
     */
    @Override
    public void runUpgradeScript() throws Exception {
        // Gates both the DB query and the processing loop. Subclasses decide via
        // isNeedUpdatePermissions.
        if (isNeedUpdatePermissions()) {
            XMLEntityDao dao = getXmlDao();

            long startQuerying = System.nanoTime();
            Iterable<XMLEntity> entities = getPermissionOwnersForUpdate(dao);
            LOG.info.format("Querying data from DB for script '%s' completed (elapsed time: %s)", getId(),
                    LoggingUtils.formatElapsedString(startQuerying));

            int countProcessed = 0;
            int countModified = 0;
            long startProcessing = System.nanoTime();
            for (XMLEntity entity : entities) {
                countProcessed++;
                // Only owners reported as changed are written back, so countModified never exceeds
                // countProcessed.
                if (updatePermissionOwner(entity)) {
                    countModified++;
                    dao.update(entity);
                }
            }

            LOG.info.format(
                    "Processing and writing entities to DB for script '%s' completed (elapsed time: %s, total entities processed: %d, total entities modified: %d)",
                    getId(), LoggingUtils.formatElapsedString(startProcessing), countProcessed, countModified);
        }
        // Independent of isNeedUpdatePermissions, so it also runs for scripts that never touch
        // permission data.
        if (!isChainOrStandaloneRMS()) {
            addForcedReplicationUserDependencies();
            for (String permissionOwnerClass : PERMISSION_OWNER_CLASSES) {
                addForcedReplicationClass(permissionOwnerClass);
            }
        }
    }

    /**
     * Rule if need to update permissions
     */
    protected abstract boolean isNeedUpdatePermissions();

    /**
     * Updates permission owner (user or role class)
     *
     * @param entity entity to update
     * @return true if entity was updated
     */
    protected abstract boolean updatePermissionOwner(@NotNull XMLEntity entity);

    /**
     * Executes request to db
     *
     * @param dao to iterate on
     * @return entities for update
     */
    @NotNull
    protected Iterable<XMLEntity> getPermissionOwnersForUpdate(@NotNull XMLEntityDao dao) {
        // An empty collection means every User and Role is iterated. Otherwise the query is
        // narrowed by the given permission names, which subclasses pass as their own key sets.
        return existingPermissions.isEmpty() ? dao.iterateAll("User", "Role") : dao.iteratePartiallyAnyClause(existingPermissions, "User", "Role");
    }

    /**
     * Return permissions for entity
     *
     * @param entity entity
     */
    @Nullable
    protected static XMLValue getPermissionsProperty(@NotNull XMLEntity entity) {
        // Returns null when the owner has no permissions child. All updaters treat that as nothing
        // to change and return false.
        return entity.tryGetChild("permissions");
    }

    /**
     * Create permissions for entity
     *
     * @param entity entity
     * @return permissions value
     */
    @NotNull
    protected static XMLValue createPermissionsProperty(@NotNull XMLEntity entity) {
        return entity.createPropertyUnchecked("permissions");
    }
}
