package resto.db.upgrade;

import org.jetbrains.annotations.NotNull;

/**
 * Local ids for entities that upgrade scripts give one, as the entity manager would assign them.
 */
public final class LocalIdHelper {
    private LocalIdHelper() {
    }

    /** One more than the greatest local id among the stored entities of the type (1 if there is none). */
    public static int getNextLocalId(@NotNull XMLEntityDao dao, @NotNull String type) {
        int max = 0;
        for (XMLEntity entity : dao.iterateAll(type)) {
            String localId = entity.tryGetPropertyValue("localId", XMLValue::getStringValue);
            if (localId != null && !localId.isBlank()) {
                max = Math.max(max, Integer.parseInt(localId.trim()));
            }
        }
        return max + 1;
    }
}
