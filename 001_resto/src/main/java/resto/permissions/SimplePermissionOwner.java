/*
 * Stores a permission owner's rights as an administrator flag plus a map from Permission to
 * PermissionState, and answers allow, where-responsible and deny checks from them. Every mutator
 * brackets its change with updating() and update() from the persisted-entity base. setPermission
 * represents DEFAULT by removing the key, so lookups of unset permissions yield null and match no
 * state. The administrator flag overrides the map: allowed and allowedWhereResponsible return true
 * and denied returns false whatever is stored.
 */
package resto.permissions;

import com.google.common.base.Predicate;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.localization.LocalizedMessages;

/**
 * Базовая реализация Владельца разрешений
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class SimplePermissionOwner extends LocalizableNamePersistedEntity implements PermissionOwner {

    @DefaultBool(false)
    private boolean administrator;

    @NotNull
    protected Map<Permission, PermissionState> permissions = new EnumMap<>(Permission.class);

    @SuppressWarnings("UnusedDeclaration")
    protected SimplePermissionOwner() {
    }

    protected SimplePermissionOwner(Guid id) {
        super(id, "");
    }

    protected SimplePermissionOwner(Guid id, String name) {
        super(id, name);
    }

    protected SimplePermissionOwner(Guid id, LocalizedMessages name) {
        super(id, name);
    }

    public void setPermission(Permission permission, PermissionState state) {
        updating();
        // DEFAULT is not stored: removing the key makes allowed, allowedWhereResponsible and
        // denied all treat the permission as neither granted nor denied.
        if (state == PermissionState.DEFAULT) {
            permissions.remove(permission);
        } else {
            permissions.put(permission, state);
        }
        update();
    }


    public Map<Permission, PermissionState> getPermissions() {
        // Callers get a read-only view backed by the live map, so later changes through the
        // setters show through it.
        return Collections.unmodifiableMap(permissions);
    }


    public void addPermission(Permission permission, PermissionState state) {
        updating();
        // Unlike setPermission, this stores DEFAULT as an explicit entry instead of removing the
        // key.
        permissions.put(permission, state);
        update();
    }

    public void addPermissions(Map<Permission, PermissionState> addPermissions) {
        updating();
        permissions.putAll(addPermissions);
        update();
    }

    public void setPermissions(final Map<Permission, PermissionState> newPermissions) {
        updating();
        // Replaces all entries: the map is cleared, then the new ones go through addPermissions,
        // so DEFAULT values in newPermissions are stored as they are.
        permissions.clear();
        addPermissions(newPermissions);
        update();
    }

    public boolean allowed(@Nullable Permission permission) {
        // A null or unset permission finds no entry, so the result falls back to the administrator
        // flag alone.
        return administrator || permissions.get(permission) == PermissionState.ALLOW;
    }

    public boolean allowedWhereResponsible(@Nullable Permission permission) {
        // ALLOW also satisfies where-responsible: a permission stored as ALLOW passes both this
        // and allowed, while WHERE_RESPONSIBLE passes only this one.
        return administrator || permissions.get(permission) == PermissionState.WHERE_RESPONSIBLE
                || permissions.get(permission) == PermissionState.ALLOW;
    }

    public boolean denied(@Nullable Permission permission) {
        // Administrators are never denied, and an unset permission is not denied either, so denied
        // and allowed can both be false.
        return !administrator && permissions.get(permission) == PermissionState.DENY;
    }

    protected static void checkResponsiblePermission(Permission permission) {
        // Throws a RestoException for any permission whose isResponsiblePermission is false.
        if (!permission.isResponsiblePermission()) {
            throw RestoException.format("%s isn't responsible permission", permission);
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isAdministrator() {
        return administrator;
    }

    public void setAdministrator(boolean administrator) {
        updating();
        this.administrator = administrator;
        update();
    }

    @Override
    public Predicate<Permission> createAllowedPermissionPredicate() {
        // The predicate calls allowed on this owner each time it is tested, so it reflects later
        // changes to the flag or map.
        return permission -> allowed(permission);
    }

}
