/*
 * Gives each barcode of every Product the kind UNKNOWN where no kind is set. On a replicating RMS
 * it first marks Product and its dependencies for forced replication.
 */
package resto.db.upgrade.script.v9_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddBarcodeKindUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Product");
            addForcedReplicationProductDependencies();
        }
        XMLEntityDao dao = getXmlDao();
        for (XMLEntity product : dao.iterateAll("Product")) {
            // Products without a barcodes property are neither changed nor saved. A product that
            // has one is saved even when every barcode already had a kind.
            if (product.containsProperty("barcodes")) {
                for (XMLValue barcodeXml : product.getProperty("barcodes").getMapValue().values()) {
                    if (!barcodeXml.containsProperty("kind")) {
                        barcodeXml.createProperty("kind").setStringValue("UNKNOWN");
                    }
                }
                dao.update(product);
            }
        }
    }
}
