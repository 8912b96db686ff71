/*
 * Checks EntityUtil.saveOrUpdateEntity against an in-memory entity map. A client copy with a known
 * id changes only the @Updatable field of the cached instance and returns that instance. A copy
 * with an unknown id is stored and returned as given.
 */
package resto.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.db.loaders.PersistedEntityLoader;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.TestEntityManager;
import resto.db.Updatable;

class EntityUtilTest {
    /**
     * text is marked updatable and owner is not, which is the difference the test checks.
     */
    @RootCachedEntity(loader = PersistedEntityLoader.class)
    static class XtNote extends PersistedEntity {
        @Updatable
        String text;
        String owner;

        XtNote() {
        }

        XtNote(Guid id, String text, String owner) {
            super(id);
            this.text = text;
            this.owner = owner;
        }
    }

    @Test
    void copyFromClientUpdatesUpdatableFieldsOfCachedEntityOrIsSavedAsNew() {
        // The returned map backs the test manager, so putting an entity into it makes that entity
        // known.
        Map<Guid, CachedEntity> entities = TestEntityManager.register();
        XtNote original = new XtNote(Guid.next(), "old", "server");
        entities.put(original.getId(), original);

        assertSame(original, EntityUtil.saveOrUpdateEntity(ByValue.wrap(new XtNote(original.getId(), "new", "client"))));
        assertEquals("new", original.text);
        // owner stays "server" although the client sent "client".
        assertEquals("server", original.owner);

        XtNote fresh = new XtNote(Guid.next(), "text", "client");
        assertSame(fresh, EntityUtil.saveOrUpdateEntity(ByValue.wrap(fresh)));
        assertSame(fresh, entities.get(fresh.getId()));
    }
}
