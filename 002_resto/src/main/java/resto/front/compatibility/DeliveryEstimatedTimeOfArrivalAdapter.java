/*
 * Adapts the estimatedTimeOfArrival property of Delivery XML between model versions. Upgrade fills
 * the property in only when the incoming XML lacks it and a Delivery with the same id exists
 * locally, copying the date from that entity's own serialized XML. Downgrade strips the property.
 * Each method returns true only when it changed the XML.
 */
package resto.front.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.front.delivery.Delivery;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Добавление поля {@code estimatedTimeOfArrival} в сущность {@code Delivery}.
 */
public class DeliveryEstimatedTimeOfArrivalAdapter implements ModelChangeAdapter {

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Sets.newHashSet("Delivery");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Sets.newHashSet("Delivery");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue xml) {
        // XML that already carries the property is left alone and reports no change.
        if (xml.tryGetProperty("estimatedTimeOfArrival") == null) {
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            Delivery delivery = entityManager.get(Delivery.class, xml.getId());
            if (delivery != null) {
                // The local entity is turned into XML through XMLConverter so its value can be
                // read as an XMLValue property, the same form the incoming XML uses.
                XMLValue deliveryXml = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(Delivery.class, delivery));
                XMLValue estimatedTimeOfArrivalProperty = deliveryXml.tryGetProperty("estimatedTimeOfArrival");
                if (estimatedTimeOfArrivalProperty != null) {
                    final XMLValue xmlEstimatedTimeOfArrival = xml.createProperty("estimatedTimeOfArrival");
                    xmlEstimatedTimeOfArrival.setDateValue(estimatedTimeOfArrivalProperty.getDateValue());
                    return true;
                }
            }
        }
        // Reached when the property already exists, no local delivery is found, or the local XML
        // has no such property.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue xml) {
        XMLValue estimatedTimeOfArrivalProperty = xml.tryGetProperty("estimatedTimeOfArrival");
        if (estimatedTimeOfArrivalProperty != null) {
            estimatedTimeOfArrivalProperty.deleteFromParent();
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "DeliveryEstimatedTimeOfArrivalAdapter";
    }
}
