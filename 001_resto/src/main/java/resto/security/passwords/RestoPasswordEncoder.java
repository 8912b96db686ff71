package resto.security.passwords;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.HashUtils;

/** User passwords are stored as the lower-case hex SHA-1 of the raw password. */
public final class RestoPasswordEncoder {
    private RestoPasswordEncoder() {
    }

    @NotNull
    public static String encodeRaw(@NotNull String rawPassword) {
        return HashUtils.sha1Hash(rawPassword);
    }

    /** A missing password or hash never matches. */
    public static boolean matches(@Nullable String rawPassword, @Nullable String passwordHash) {
        return rawPassword != null && passwordHash != null && passwordHash.equalsIgnoreCase(encodeRaw(rawPassword));
    }
}
