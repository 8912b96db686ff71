/*
 * Removes the iikoNetPaymentCode property from four payment-type classes on upgrade and puts it
 * back as a null property on downgrade. The same CLASSES set serves both directions.
 */
package resto.front.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class NonCashPaymentTypePaymentCodeDeletedAdapter implements ModelChangeAdapter {

    private static final Set<String> CLASSES =
        Sets.newHashSet(
            "ExternalApiPaymentType",
            "IikoCard51PaymentType",
            "NonCashPaymentType",
            "VoucherPaymentType");

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Reports whatever tryDeleteProperty returns for this property.
        return entity.tryDeleteProperty("iikoNetPaymentCode");
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Downgrade always adds the property with a null value and always reports a change.
        entity.createProperty("iikoNetPaymentCode").makeNull();
        return true;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "NonCashPaymentTypePaymentCodeDeletedAdapter";
    }
}
