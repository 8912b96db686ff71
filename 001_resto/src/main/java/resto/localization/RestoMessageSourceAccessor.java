package resto.localization;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves texts from the bundles {@code resto/localization/<EnumName>.properties} in the current
 * locale. Each thread may set its own locale (a request's Accept-Language); otherwise the default
 * locale accessor's locale applies.
 */
public class RestoMessageSourceAccessor {
    private static final String BUNDLE_PACKAGE = "resto.localization.";
    // A missing translation falls back to the base bundle, never to the JVM locale's bundle.
    private static final ResourceBundle.Control CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

    private final LocaleAccessor defaultLocaleAccessor;
    private final ThreadLocal<Locale> currentLocale = new ThreadLocal<>();

    public RestoMessageSourceAccessor(@NotNull LocaleAccessor defaultLocaleAccessor) {
        this.defaultLocaleAccessor = defaultLocaleAccessor;
    }

    public LocaleAccessor getDefaultLocaleAccessor() {
        return defaultLocaleAccessor;
    }

    /** Sets the locale of the calling thread; null returns it to the default. */
    public void setCurrentLocale(@Nullable Locale locale) {
        currentLocale.set(locale);
    }

    public Locale getCurrentLocale() {
        Locale locale = currentLocale.get();
        return locale != null ? locale : defaultLocaleAccessor.getLocale();
    }

    /** A key without text gives its name, so a missing text shows up instead of failing the call. */
    public String getMessage(@NotNull LocalizedMessages key, Object... args) {
        String text = findText(key.getDeclaringClass(), key.name());
        if (text == null) {
            return key.name();
        }
        return args.length == 0 ? text : new MessageFormat(text, getCurrentLocale()).format(args);
    }

    public String getEnumName(@NotNull Enum<?> value) {
        String text = findText(value.getDeclaringClass(), value.name());
        return text != null ? text : value.name();
    }

    @Nullable
    private String findText(Class<?> bundleClass, String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE_PACKAGE + bundleClass.getSimpleName(), getCurrentLocale(), CONTROL)
                    .getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
