/*
 * Removes data tied to an external service from the XML store in four steps, run in order. It
 * deletes the settings entities, drops a payment code property from four payment type classes,
 * clears the localization resource ids on the name of five predefined entities, and drops an
 * automation option from DeliverySettings. Each step loads, changes and saves its own entities
 * through getXmlDao and does not depend on the other steps.
 */
package resto.db.upgrade.script.v9_3;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class DeletePlaziusUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        deleteIikoNetSettings();
        deletePaymentTypeField();
        disableEntitiesLocalization();
        deleteDeliverySettingsField();
    }

    /**
     * Deletes whole entities rather than clearing fields, so no entity of this class remains
     * afterwards.
     */
    private void deleteIikoNetSettings() {
        for (XMLEntity iikoNetSettings : getXmlDao().iterateAll("IikoNetSettings")) {
            getXmlDao().delete(iikoNetSettings);
        }
    }

    /**
     * The boolean result of tryDeleteProperty is ignored here, unlike in
     * deleteDeliverySettingsField. Because of that, every entity of the four classes is saved,
     * even one that never had the property.
     */
    private void deletePaymentTypeField() {
        for (XMLEntity nonCashPaymentType : getXmlDao().iterateAll("ExternalApiPaymentType",
                "IikoCard51PaymentType", "NonCashPaymentType", "VoucherPaymentType")) {
            nonCashPaymentType.tryDeleteProperty("iikoNetPaymentCode");
            getXmlDao().update(nonCashPaymentType);
        }
    }

    /**
     * Looks up five predefined entities by ids built with Guid.named. An id with no stored entity
     * is skipped, and so is an entity whose name property is missing or null.
     */
    private void disableEntitiesLocalization() {
        // Сбрасываем ссылки на ресурсы локализации у предопределённых сущностей Plazius
        Set<Guid> predefinedIds = Stream.of(
                Guid.named("PlaziusBonusPaymentType"),
                Guid.named("PlaziusMobilePaymentType"),
                Guid.named("PlaziusProductGroup"),
                Guid.named("PlaziusActivationProduct"),
                Guid.named("PlaziusReplenishProduct")
        ).collect(Collectors.toSet());

        for (Guid entityId : predefinedIds) {
            XMLEntity xmlEntity = getXmlDao().tryLoad(entityId);
            if (xmlEntity != null) {
                XMLValue nameProperty = xmlEntity.tryGetProperty("name");

                if (nameProperty != null && !nameProperty.isNull()) {

                    XMLValue defaultResourceId = nameProperty.tryGetProperty("defaultResourceId");
                    // Each resource id is set to null only if it is present. The entity is then
                    // saved once after both checks, even when neither id existed.
                    if (defaultResourceId != null) {
                        defaultResourceId.makeNull();
                    }

                    XMLValue currentResourceId = nameProperty.tryGetProperty("currentResourceId");
                    if (currentResourceId != null) {
                        currentResourceId.makeNull();
                    }

                    getXmlDao().update(xmlEntity);
                }
            }
        }
    }

    private void deleteDeliverySettingsField() {
        for (XMLEntity xmlEntity : getXmlDao().iterateAll("DeliverySettings")) {
            // Saves the entity only when tryDeleteProperty returns true, so settings that never
            // had the option are not rewritten.
            if (xmlEntity.tryDeleteProperty("iikoNetAutomationOption")) {
                getXmlDao().update(xmlEntity);
            }
        }
    }
}
