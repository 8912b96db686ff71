/*
 * Gives every User entity lacking an ffdAgentType property one, set to COMMISSIONER when its
 * supplier flag is true and null otherwise. Users that already carry the property are skipped, so
 * a rerun leaves them untouched; each changed user is saved on its own through the XML DAO.
 */
package resto.db.upgrade.script.v9_0;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/** Заполняет пользователям новое свойство ffdAgentType на основании их признака supplier. */
public class AddUserFfdAgentTypeUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // On a replicating server, User and its dependencies are forced into replication before
        // any user is edited.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("User");
            addForcedReplicationUserDependencies();
        }

        XMLEntityDao dao = getXmlDao();
        for (XMLEntity user : dao.iterateAll("User")) {
            XMLValue ffdAgentTypeProperty = user.tryGetChild("ffdAgentType");
            if (ffdAgentTypeProperty != null) {
                continue;
            } else {
                ffdAgentTypeProperty = user.createProperty("ffdAgentType");
            }

            XMLValue supplierProperty = user.tryGetChild("supplier");
            // A missing or null supplier counts as not a supplier, so getBooleanValue is reached
            // only on a present, non-null value.
            boolean isSupplier = (supplierProperty != null && !supplierProperty.isNull() && supplierProperty.getBooleanValue());
            if (isSupplier) {
                ffdAgentTypeProperty.setStringValue("COMMISSIONER");
            } else {
                ffdAgentTypeProperty.makeNull();
            }

            dao.update(user);
        }
    }
}
