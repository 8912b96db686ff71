/*
 * Gives every ExternalApiPaymentType default accounts taken from the CafeSetup chart of accounts,
 * then saves them all. On a replicating RMS it first marks the payment type and payment system
 * classes for forced replication.
 */
package resto.db.upgrade.script.v5_4;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddCashReceiptAccountUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Forced replication is requested before any entity is loaded or changed.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("ExternalApiPaymentType");
            addForcedReplicationClass("PaymentSystem");
        }

        final XMLEntityDao dao = getXmlDao();
        final List<XMLEntity> externalApiPaymentTypes = dao.loadAll("ExternalApiPaymentType");
        final XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");
        final XMLValue chartOfAccounts = cafeSetup.getProperty("chartOfAccounts");
        // Both default accounts are resolved once, before the loop, even when there are no payment
        // types.
        final XMLEntity cashInTheWay = dao.getXMLEntityProperty(chartOfAccounts, "cashInTheWay");
        final XMLEntity revenuesWithoutDiscountsAccount = dao.getXMLEntityProperty(chartOfAccounts, "revenuesWithoutDiscountsAccount");

        for(XMLEntity paymentType : externalApiPaymentTypes) {
            // Only an absent cashReceiptAccount is filled; an existing property with a null value
            // stays as it is.
            if (!paymentType.hasProperty("cashReceiptAccount")) {
                paymentType.createProperty("cashReceiptAccount").setReferenceValue(cashInTheWay);
            }
            // revenueAccount is also filled when present but null, so tryCreateProperty is used
            // because the property may already exist.
            if (!paymentType.hasProperty("revenueAccount") || paymentType.getProperty("revenueAccount").isNull()) {
                paymentType.tryCreateProperty("revenueAccount").setReferenceValue(revenuesWithoutDiscountsAccount);
            }
        }
        // Every loaded payment type is written back, changed or not.
        dao.updateAll(externalApiPaymentTypes);
    }
}
