package resto.localization;

/**
 * A message key: an enum constant whose text lives in the bundle named after its enum,
 * {@code resto/localization/<EnumName>.properties}. Implemented by the generated message enums and
 * by enums whose constants double as message keys.
 */
public interface LocalizedMessages {
    /** The key of the text in the bundle. */
    String name();

    /** The enum that names the bundle. */
    Class<?> getDeclaringClass();

    /** The text for the current locale, formatted with the arguments when there are any. */
    default String getMessage(Object... args) {
        return LocalizationUtil.getMessage(this, args);
    }
}
