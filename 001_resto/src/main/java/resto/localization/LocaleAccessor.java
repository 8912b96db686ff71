package resto.localization;

import java.util.Locale;

/**
 * Gives the locale the server runs in, and checks that stored data agrees with it.
 */
public interface LocaleAccessor {
    /** The JVM's locale, with nothing to check it against. */
    LocaleAccessor DEFAULT_LOCALE_ACCESSOR = new LocaleAccessor() {
        @Override
        public Locale getLocale() {
            return Locale.getDefault();
        }

        @Override
        public void checkLocale() {
        }
    };

    Locale getLocale();

    /**
     * @throws LocaleMismatchException if the data was set up in another locale
     */
    void checkLocale();
}
