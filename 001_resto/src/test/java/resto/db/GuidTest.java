/*
 * Pins how Guid converts between text, bytes and names, and how it orders. Parsing takes only the
 * hyphenated 8-4-4-4-12 form, and format() writes lower case. named() is stable per name, and
 * compareTo follows the unsigned byte order of the text.
 */
package resto.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import resto.RestoException;

class GuidTest {
    @Test
    void parsesCanonicalTextOnly() {
        Guid guid = Guid.parseUUID("0A1B2C3D-4E5F-6071-8293-A4B5C6D7E8F9");
        assertEquals("0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9", guid.format());
        assertEquals(guid, Guid.parseUUID(guid.toString()));
        // ServerNode maps anything that fails here through Guid.named, so it must be a RestoException.
        assertThrows(RestoException.class, () -> Guid.parseUUID("1-2-3-4-5"));
        assertThrows(RestoException.class, () -> Guid.parseUUID("old-installation-id"));
    }

    @Test
    void namedIsDeterministic() {
        assertEquals(Guid.named("CostCorrectionSettings"), Guid.named("CostCorrectionSettings"));
        assertNotEquals(Guid.named("a"), Guid.named("b"));
        assertNotEquals(PredefinedGuids.USER_ADMIN.getId(), PredefinedGuids.ROLE_ADMIN.getId());
    }

    @Test
    void bytesAndOrderFollowTheText() {
        byte[] bytes = new byte[16];
        // The first and last bytes show up as the first and last hex digits: bytes are read most
        // significant first.
        bytes[0] = (byte) 0x80;
        bytes[15] = 1;
        Guid high = Guid.fromByteArray(bytes);
        assertEquals("80000000-0000-0000-0000-000000000001", high.format());
        // Unsigned, as in the text and in PostgreSQL: 8000... sorts after 7fff...
        assertTrue(high.compareTo(Guid.parseUUID("7fffffff-ffff-ffff-ffff-ffffffffffff")) > 0);
        assertTrue(Guid.EMPTY.compareTo(high) < 0);
    }
}
