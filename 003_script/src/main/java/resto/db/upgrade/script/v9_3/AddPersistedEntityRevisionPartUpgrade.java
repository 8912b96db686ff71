/*
 * Gives each XML entity that has no revisionPart child a revisionPart derived from its id, and
 * saves only the entities it changed.
 */
package resto.db.upgrade.script.v9_3;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.LocalRevisionHelper;

public class AddPersistedEntityRevisionPartUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {

        for (XMLEntity entity : getXmlDao().iterateAll()) {
            int revisionPart;
            XMLValue revisionPartProperty = entity.tryGetChild("revisionPart");
            if (revisionPartProperty == null) {
                // The value is not counted up; it comes from the id's hashCode passed to
                // LocalRevisionHelper.trimRevisionPart with a second argument of 1, so it depends
                // only on the id.
                revisionPart = LocalRevisionHelper.trimRevisionPart(entity.getId().hashCode(), 1);
                revisionPartProperty = entity.createPropertyUnchecked("revisionPart");
                revisionPartProperty.setIntValue(revisionPart);
                getXmlDao().update(entity);
            }
        }
    }
}
