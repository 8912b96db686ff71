/*
 * Gives every FrontReport and ChequeTemplate entity in the XML store an engineVersion property set
 * to 0. Entities that already have the property are left untouched. The two loops run the same
 * steps, first over FrontReport entities and then over ChequeTemplate entities.
 */
package resto.db.upgrade.script.v9_3;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddEngineVersionToFrontReportAndChequeUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        for (XMLEntity frontReport : dao.iterateAll("FrontReport")) {
            // Skipping an entity that already has engineVersion keeps its existing value, and an
            // entity is saved only when the property was created, so a repeat run writes nothing.
            if (frontReport.hasProperty("engineVersion")) {
                continue;
            }

            frontReport.createProperty("engineVersion").setIntValue(0);
            dao.update(frontReport);
        }

        for (XMLEntity chequeTemplate : dao.iterateAll("ChequeTemplate")) {
            if (chequeTemplate.hasProperty("engineVersion")) {
                continue;
            }

            chequeTemplate.createProperty("engineVersion").setIntValue(0);
            dao.update(chequeTemplate);
        }
    }
}
