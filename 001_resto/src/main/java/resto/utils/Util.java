package resto.utils;

import org.jetbrains.annotations.Nullable;

/**
 * String helpers.
 */
public final class Util {

    private Util() {
    }

    /** Cuts the string to at most maxLength characters; null stays null. */
    @Nullable
    public static String truncateString(@Nullable String value, int maxLength) {
        return value == null || value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /** The same cut, for short fields. */
    @Nullable
    public static String truncateSmallString(@Nullable String value, int maxLength) {
        return truncateString(value, maxLength);
    }
}
