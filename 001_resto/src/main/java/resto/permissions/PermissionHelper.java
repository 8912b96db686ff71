package resto.permissions;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.caller.TerminalSessionImpl;
import resto.front.User;

public final class PermissionHelper {
    private PermissionHelper() {
    }

    /**
     * @throws DisplayableException unless the user of the current call has the permission; a call
     *                              without a user has none
     */
    public static void checkPermission(@NotNull Permission permission) {
        User user = TerminalSessionImpl.getUserSafe();
        if (user == null || !user.hasPermission(permission)) {
            throw new DisplayableException(String.format("%s has no permission %s",
                    user == null ? "An anonymous user" : "User " + user.getLoginNameOrCode(), permission));
        }
    }
}
