package resto.permissions;

import com.google.common.base.Predicate;

import java.util.Set;

import resto.front.User;

/** A user or role that holds permissions. */
public interface PermissionOwner {
    boolean hasPermission(Permission permission);

    /** @param permission a {@link Permission#isResponsiblePermission() responsible} permission */
    boolean hasPermissionWhereResponsible(Permission permission);

    Set<User> getResponsibleUsers();

    void addResponsibleUser(User user);

    /** Tests whether a permission is allowed to this owner. */
    Predicate<Permission> createAllowedPermissionPredicate();
}
