/*
 * Checks LocalizationUtil through an accessor whose default locale is US. It covers message
 * arguments, a per-thread locale override that falls back to the base bundle, and text for every
 * generated key. Each test reinstalls the accessor through the static setter, so an accessor
 * installed by another test class does not leak in.
 */
package resto.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import resto.localization.generated.RestoDbSetupResources;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;

class LocalizationUtilTest {
    /**
     * JUnit makes a new test instance for each method, so each test gets a fresh accessor with no
     * override left over from another test.
     */
    private final RestoMessageSourceAccessor accessor = new RestoMessageSourceAccessor(new LocaleAccessor() {
        @Override
        public Locale getLocale() {
            return Locale.US;
        }

        @Override
        public void checkLocale() {
        }
    });

    @BeforeEach
    void install() {
        LocalizationUtil.setMessageSourceAccessor(accessor);
    }

    @Test
    void formatsArgumentsOnlyWhenGiven() {
        // MessageFormat prints 1.2E+2 as 120; without arguments braces stay as written.
        assertEquals("Local tax \"VAT\" has the rate 120 for department Main and category Food; "
                        + "the rate must be from 0 to 100.",
                LocalizationUtil.getMessage(RestoServerErrors.LocalTaxPercentOutOfRange, "VAT", "Main", "Food",
                        new BigDecimal("120.00").stripTrailingZeros()));
        // Called with no arguments, the text comes back as written, braces included.
        assertEquals(",{space}", LocalizationUtil.getMessage(RestoServerResources.AddressPartsDelimiter));
    }

    @Test
    void localeIsPerThreadAndMissingTranslationsFallBack() throws Exception {
        // The override applies to the calling thread only. The async call below runs on a pool
        // thread and so gets English.
        accessor.setCurrentLocale(Locale.GERMANY);
        try {
            assertEquals("Alle Produktkategorien",
                    LocalizationUtil.getMessage(RestoServerResources.AllProductCategories));
            // This key is missing from the German bundle, so the base text is used, with its
            // argument still filled in.
            assertEquals("apt. 5", LocalizationUtil.getMessage(RestoServerResources.DeliveryAddress_Flat, "5"));
            assertEquals("All product categories", CompletableFuture.supplyAsync(
                    () -> LocalizationUtil.getMessage(RestoServerResources.AllProductCategories)).get());
        } finally {
            // Null clears the override; the next assertion confirms this by seeing the US default
            // again.
            accessor.setCurrentLocale(null);
        }
        assertEquals(Locale.US, accessor.getCurrentLocale());
    }

    @Test
    void everyKeyHasText() {
        // A key whose lookup returns its own name has no text. The name also serves as the failure
        // message.
        Stream.of(RestoServerErrors.values(), RestoServerResources.values(), RestoDbSetupResources.values())
                .flatMap(Stream::of)
                .forEach(key -> assertNotEquals(key.name(), LocalizationUtil.getMessage(key), key.name()));
        // An enum without a bundle shows its constant name.
        assertEquals("WAITING", LocalizationUtil.getEnumName(Thread.State.WAITING));
    }
}
