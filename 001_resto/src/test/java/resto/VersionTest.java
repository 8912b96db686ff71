/*
 * Checks parsing of four-part version strings and comparison, either in full or only up to a given
 * part.
 */
package resto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import resto.server.VersionPart;

class VersionTest {
    @Test
    void parsesAndComparesByPart() {
        // A valid long description has four numeric parts, so two parts or a non-numeric part are
        // rejected.
        assertFalse(Version.isValidLongDescription("9.4"));
        assertFalse(Version.isValidLongDescription("9.4.x.0"));
        Version db = Version.fromLongDescription("9.3.10.0");
        Version server = Version.fromLongDescription("9.4.2.0");
        assertEquals("9.3.10.0", db.getLongDescription());
        // Numeric, not textual: 9.10 is newer than 9.4.
        assertTrue(Version.fromLongDescription("9.10.0.0").compareTo(server) > 0);
        // One release behind counts at MINOR; builds of one release are equal there.
        assertTrue(db.compareTo(server, VersionPart.MINOR) < 0);
        assertEquals(0, Version.fromLongDescription("9.4.9.0").compareTo(server, VersionPart.MINOR));
        assertTrue(Version.fromLongDescription("9.4.9.0").compareTo(server) > 0);
    }
}
