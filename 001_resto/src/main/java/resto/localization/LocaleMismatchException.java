package resto.localization;

import java.util.Locale;

import resto.RestoException;

/**
 * The database was set up in another locale than the one the JVM runs in: names stored at setup
 * would not match the server's texts, so the server must not start.
 */
public class LocaleMismatchException extends RestoException {
    public LocaleMismatchException(Locale vmLocale, Locale dbLocale) {
        super(String.format("The JVM locale '%s' does not match the database locale '%s'. "
                        + "Start the server with -Duser.language=%s -Duser.country=%s.",
                vmLocale, dbLocale, dbLocale.getLanguage(), dbLocale.getCountry()));
    }
}
