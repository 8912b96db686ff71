/*
 * Base for upgrade filters that handle newly added permissions on Role and User objects.
 * Subclasses pass a change id and the new permissions, whose enum names become the keys handled in
 * the permissions map field, with PermissionState values. Saved values are looked up through the
 * entity manager by the entity's id, and key strings are turned back into Permission constants.
 */
package resto.permissions.compatibility;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.compatibility.UpgradableMapKeysFilter;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.XMLValue;
import resto.permissions.Permission;
import resto.permissions.PermissionState;
import resto.permissions.SimplePermissionOwner;

public abstract class PermissionsBackCompatibilityAdapter extends UpgradableMapKeysFilter {

    /**
     * Class names whose permissions map is filtered; shared by every subclass.
     */
    protected static final Set<String> CLASSES = Sets.newHashSet(
            "Role",
            "User"
    );

    @NotNull
    private final String changeId;

    protected PermissionsBackCompatibilityAdapter(final @NotNull String changeId, final @NotNull Permission... newPermissions) {
        super(CLASSES, "permissions",
                Arrays.stream(newPermissions)
                        .map(Enum::name)
                        .collect(Collectors.toSet()),
                PermissionState.class
        );
        this.changeId = changeId;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return changeId;
    }

    @Nullable
    @Override
    protected Map<Permission, PermissionState> getSavedObjectMapFieldValue(@NotNull XMLValue entity) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        SimplePermissionOwner savedEntity = entityManager.get(SimplePermissionOwner.class, entity.getId());
        // Null when nothing of that id is stored yet.
        return savedEntity == null ? null : savedEntity.getPermissions();
    }

    @NotNull
    @Override
    protected Permission convertStringToKey(@NotNull String keyStr) {
        // Enum valueOf throws IllegalArgumentException for a name with no matching constant.
        return Permission.valueOf(keyStr);
    }
}
