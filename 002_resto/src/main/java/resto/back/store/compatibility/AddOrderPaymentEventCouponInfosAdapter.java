/*
 * Converts OrderPaymentEvent between a single couponInfo object, holding a series and a number,
 * and a couponInfos map from series to a collection of numbers. upgrade turns the old coupon into
 * one map entry with one number when both its series and its number are present, then removes
 * couponInfo. downgrade keeps only one map entry and rebuilds couponInfo from it.
 */
package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class AddOrderPaymentEventCouponInfosAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("OrderPaymentEvent");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("OrderPaymentEvent");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue xml) {
        XMLValue oldCouponInfoProperty = xml.tryGetProperty("couponInfo");
        // Requested before the checks, so this happens even when there is no old coupon to move.
        XMLValue couponInfosProperty = xml.tryCreateProperty("couponInfos");

        if (oldCouponInfoProperty != null && !oldCouponInfoProperty.isNull()) {
            XMLValue seriesProperty = oldCouponInfoProperty.tryGetProperty("series");
            if (seriesProperty != null && !seriesProperty.isNull()) {
                XMLValue numberProperty = oldCouponInfoProperty.tryGetProperty("number");
                if (numberProperty != null && !numberProperty.isNull()) {
                    // k and v form one entry: the series is the key and a one-element collection
                    // holding the number is the value.
                    XMLValue k = couponInfosProperty.tryCreateProperty("k");
                    k.setStringValue(seriesProperty.getStringValue());

                    XMLValue v = couponInfosProperty.tryCreateProperty("v");
                    v.setCollectionValue(Collections.singleton(numberProperty));
                }
            }
        }

        xml.tryDeleteProperty("couponInfo");

        // Returns true in every case, so the entity counts as changed even when it had no coupon.
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue xml) {
        XMLValue couponInfosProperty = xml.tryGetProperty("couponInfos");
        if (couponInfosProperty != null) {
            Map<XMLValue, XMLValue> map = couponInfosProperty.getMapValue();
            // The old model holds one coupon, so only the first entry in the map's iteration order
            // survives, and from it only the first number; everything else is lost.
            map.entrySet().stream().limit(1).forEach(e -> {
                XMLValue oldCouponInfoProperty = xml.tryCreateProperty("couponInfo");
                oldCouponInfoProperty.tryCreateProperty("series").setStringValue(e.getKey().getStringValue());

                XMLValue numberProperty = oldCouponInfoProperty.tryCreateProperty("number");
                XMLValue n = e.getValue().getCollectionValue().get(0);
                numberProperty.setStringValue(n.getStringValue());
            });
        }

        // The result comes from deleting couponInfos, so whether the entity counts as changed
        // depends on that property having existed.
        return xml.tryDeleteProperty("couponInfos");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "AddOrderPaymentEventCouponInfosAdapter";
    }
}
