/*
 * Fills the applicablePaymentTypes collection of non-deleted IikoCardSettings entities that lack
 * it or have it empty. The fill value is references to non-deleted cash and non-cash payment types
 * in the CASH or CARD group. runUpgradeScript builds that reference set once through
 * getApplicablePaymentTypes, assigns it where needed, then writes the whole list back through the
 * same XML DAO.
 */
package resto.db.upgrade.script.v2_0;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class IikoBonusSettingsPaymentTypesFill extends UpgradeScript {
    private static final Set<String> PAYMENT_GROUPS = ImmutableSet.of("CASH", "CARD");
    private static final String PROPERTY_APPLICABLE_PAYMENT_TYPES = "applicablePaymentTypes";

    @Override
    public void runUpgradeScript() throws Exception {
        final List<XMLEntity> bonusSettings = getXmlDao().loadAllNotDeleted("IikoCardSettings");

        if (!bonusSettings.isEmpty()) {
            // The reference set is built only when at least one settings entity exists, and that
            // one set is handed to every entity that needs filling.
            final Set<XMLValue> paymentTypes = getApplicablePaymentTypes();

            for (XMLEntity bonusSetting : bonusSettings) {
                // A setting that already lists at least one payment type is skipped, so running
                // the script again leaves earlier values alone.
                if (bonusSetting.hasProperty(PROPERTY_APPLICABLE_PAYMENT_TYPES) && !bonusSetting.getProperty(PROPERTY_APPLICABLE_PAYMENT_TYPES).getCollectionValue().isEmpty())
                    continue;
                bonusSetting.getOrCreateProperty(PROPERTY_APPLICABLE_PAYMENT_TYPES).setCollectionValue(paymentTypes);
            }
        }

        // updateAll runs even when the list is empty, and it receives the skipped, unchanged
        // settings as well.
        getXmlDao().updateAll(bonusSettings);
    }

    private Set<XMLValue> getApplicablePaymentTypes() {
        final Set<XMLValue> result = Sets.newHashSet();

        for (XMLEntity paymentType : getXmlDao().loadAllNotDeleted("CashPaymentType", "NonCashPaymentType")) {
            final XMLValue paymentGroup = paymentType.tryGetProperty("paymentGroup");
            // A payment type with no paymentGroup, or with any group other than CASH or CARD, is
            // left out of the set.
            if (paymentGroup != null && PAYMENT_GROUPS.contains(paymentGroup.getStringValue())) {
                result.add(XMLValue.newReferenceValue(paymentType));
            }
        }

        return result;
    }
}
