package resto.permissions;

/** The state of one permission of a user or role. */
public enum PermissionState {
    ALLOW,
    DENY,
    /** Neither allowed nor denied (a user's roles then decide); {@code setPermission} removes the entry. */
    DEFAULT,
    /** Allowed only where the owner is responsible; see {@link Permission#isResponsiblePermission()}. */
    WHERE_RESPONSIBLE
}
