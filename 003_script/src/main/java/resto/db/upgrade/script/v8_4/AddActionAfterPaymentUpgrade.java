/*
 * Loads the CafeSetup singleton and, if it has no afterPaymentTack child, adds that property set
 * to PREVIOUS_PAGE and saves the entity.
 */
package resto.db.upgrade.script.v8_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class AddActionAfterPaymentUpgrade extends UpgradeScript {


    @Override
    public void runUpgradeScript() throws Exception {

        final XMLEntityDao dao = getXmlDao();
        final XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");

        final String ACTION_AFTER_PAYMENT_TACK = "afterPaymentTack";

        // When the child already exists, its value is kept and no update is written.
        if(cafeSetup.tryGetChild(ACTION_AFTER_PAYMENT_TACK) == null) {
            cafeSetup.createProperty(ACTION_AFTER_PAYMENT_TACK).setStringValue("PREVIOUS_PAGE");
            dao.update(cafeSetup);
        }

    }

}
