/*
 * Checks that FuzzyLocaleDetector.fromCollation reads Russian from collation names in three naming
 * styles, including one that names only Cyrillic. When a name carries no language, it returns a
 * locale with an empty language.
 */
package resto.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class FuzzyLocaleDetectorTest {
    @Test
    void readsLanguageFromCollationNames() {
        Locale russia = new Locale("ru", "RU");
        assertEquals(russia, FuzzyLocaleDetector.fromCollation("ru_RU.UTF-8"));
        assertEquals(russia, FuzzyLocaleDetector.fromCollation("Russian_Russia.1251"));
        assertEquals(russia, FuzzyLocaleDetector.fromCollation("Cyrillic_General_CI_AS"));
        assertEquals("", FuzzyLocaleDetector.fromCollation("C.UTF-8").getLanguage());
        assertEquals("", FuzzyLocaleDetector.fromCollation("SQL_Latin1_General_CP1_CI_AS").getLanguage());
    }
}
