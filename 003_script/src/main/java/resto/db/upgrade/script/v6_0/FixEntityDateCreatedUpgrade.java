/*
 * Sets the minimum date as the created value on each entity from iterateAll whose created property
 * is absent or null, then gives local ids to up to three fixed named entities. Each change is
 * written back through the same DAO with update, one entity at a time.
 */
package resto.db.upgrade.script.v6_0;

import resto.db.Guid;
import resto.db.upgrade.LocalIdHelper;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;

public class FixEntityDateCreatedUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        for (XMLEntity entity : getXmlDao().iterateAll()) {
            XMLValue created = entity.tryGetProperty("created");
            // An entity that already holds a non-null created value is skipped, so it is neither
            // changed nor updated.
            if (created != null && !created.isNull()) {
                continue;
            }
            entity.getOrCreateProperty("created", p -> p.setDateValue(DateUtils.MIN_DATE));
            getXmlDao().update(entity);
        }

        // Each named entity is loaded separately and skipped silently when absent; local ids are
        // fetched per entity type only after the created pass above has finished.
        XMLEntity entity = getXmlDao().tryLoad("ProductGroup", Guid.named("PlaziusProductGroup"));
        if (entity != null) {
            entity.getOrCreateProperty("localId", p -> p.setIntValue(LocalIdHelper.getNextLocalId(getXmlDao(), "ProductGroup")));
            getXmlDao().update(entity);
        }

        entity = getXmlDao().tryLoad("Product", Guid.named("PlaziusActivationProduct"));
        if (entity != null) {
            entity.getOrCreateProperty("localId", p -> p.setIntValue(LocalIdHelper.getNextLocalId(getXmlDao(), "Product")));
            getXmlDao().update(entity);
        }

        entity = getXmlDao().tryLoad("Product", Guid.named("PlaziusReplenishProduct"));
        if (entity != null) {
            entity.getOrCreateProperty("localId", p -> p.setIntValue(LocalIdHelper.getNextLocalId(getXmlDao(), "Product")));
            getXmlDao().update(entity);
        }
    }
}
