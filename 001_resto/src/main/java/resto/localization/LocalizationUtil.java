package resto.localization;

import org.jetbrains.annotations.NotNull;

/**
 * Static access to localized texts in the current locale of the calling thread.
 */
public final class LocalizationUtil {
    // Until the server installs its own, texts follow the JVM locale.
    private static volatile RestoMessageSourceAccessor accessor =
            new RestoMessageSourceAccessor(LocaleAccessor.DEFAULT_LOCALE_ACCESSOR);

    private LocalizationUtil() {
    }

    /** Makes every later lookup go through the accessor the server registered. */
    public static void setMessageSourceAccessor(@NotNull RestoMessageSourceAccessor messageSourceAccessor) {
        accessor = messageSourceAccessor;
    }

    /**
     * The text of the key; with arguments it is a {@link java.text.MessageFormat} pattern, without
     * them it is returned as it stands.
     */
    public static String getMessage(@NotNull LocalizedMessages key, Object... args) {
        return accessor.getMessage(key, args);
    }

    /** The localized name of the constant, or the constant's own name when it has none. */
    public static String getEnumName(@NotNull Enum<?> value) {
        return accessor.getEnumName(value);
    }
}
