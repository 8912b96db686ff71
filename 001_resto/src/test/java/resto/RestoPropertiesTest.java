/*
 * Checks that system properties present when RestoProperties is constructed win over its file and
 * defaults.
 */
package resto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class RestoPropertiesTest {
    @Test
    void systemPropertyOverridesFileAndDefault() {
        // This instance is built before any property is set, so the URL shows the default database
        // name "resto".
        assertEquals("jdbc:postgresql://127.0.0.1:5432/resto", new RestoProperties().getDbUserConnectionUrl());
        System.setProperty("db-name", "other");
        System.setProperty("autoupgrade-db", "false");
        // The items are trimmed and the blank middle item is dropped, which gives [IX_a, IX_b].
        System.setProperty("db-skip-create-indexes", " IX_a, ,IX_b ");
        try {
            RestoProperties properties = new RestoProperties();
            assertEquals("jdbc:postgresql://127.0.0.1:5432/other", properties.getDbUserConnectionUrl());
            assertFalse(properties.isAutoupgradeDb());
            assertEquals(List.of("IX_a", "IX_b"), properties.getDbSkipCreateIndexes());
        } finally {
            // The properties are cleared in finally so that a failed assertion does not leak them
            // into other tests in the same JVM.
            System.clearProperty("db-name");
            System.clearProperty("autoupgrade-db");
            System.clearProperty("db-skip-create-indexes");
        }
    }
}
