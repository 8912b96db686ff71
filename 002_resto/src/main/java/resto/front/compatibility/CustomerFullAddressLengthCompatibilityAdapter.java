package resto.front.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.front.customer.Customer;
import resto.front.customer.CustomerOrganizationDetailsFullAddress;
import resto.front.customer.CustomerOrganizationDetailsInfo;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.Util;

/**
 * Компонент компатибилити-обновления длины ограничений полного адреса (country, street, house) покупателя.
 * <p>
 * В старой версии полный адрес покупателя имел более строгие ограничения на длину полей.
 */
public class CustomerFullAddressLengthCompatibilityAdapter implements ModelChangeAdapter {

    @Override
    @NotNull
    public String getChangeId() {
        return CustomerFullAddressLengthCompatibilityAdapter.class.getSimpleName();
    }

    @Override
    @NotNull
    public Set<String> getReplicatedClassesToPreload() {
        return Collections.singleton("Customer");
    }

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Customer");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Customer");
    }

    /*
     * Максимальная длина полей полного адреса в старой версии
     */

    private static final int MAX_COUNTRY_LENGTH_COMPATIBILITY = 2;
    private static final int MAX_STREET_LENGTH_COMPATIBILITY = 60;
    private static final int MAX_HOUSE_LENGTH_COMPATIBILITY = 8;

    /**
     * Returns true when any field was cut. The non-short-circuit |= checks all three fields even
     * after one is cut. For example, a 70-character street is cut to the 60 allowed, while a
     * 2-letter country passes unchanged.
     */
    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        final XMLValue address = extractFullAddress(entity);
        if (address == null)
            return false;

        boolean changed = false;
        changed |= truncate(address, "country", MAX_COUNTRY_LENGTH_COMPATIBILITY);
        changed |= truncate(address, "street", MAX_STREET_LENGTH_COMPATIBILITY);
        changed |= truncate(address, "house", MAX_HOUSE_LENGTH_COMPATIBILITY);
        return changed;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Returns false unless a local customer with a full address exists, so new customers keep
        // the incoming values.
        final XMLValue address = extractFullAddress(entity);
        if (address == null)
            return false;

        final Guid customerId = entity.getId();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Customer originalCustomer = em.get(Customer.class, customerId);
        if(originalCustomer == null)
            return false;

        final CustomerOrganizationDetailsInfo originalInfo = originalCustomer.getCounteragentInfo();
        final CustomerOrganizationDetailsFullAddress originalAddress = originalInfo != null ? originalInfo.getFullAddress() : null;
        if(originalAddress == null)
            return false;

        // Restoring relies only on the local entity, so a value cut without a local original stays
        // short.
        boolean changed = false;
        changed |= restoreField(address, "country", originalAddress.getCountry());
        changed |= restoreField(address, "street", originalAddress.getStreet());
        changed |= restoreField(address, "house", originalAddress.getHouse());
        return changed;
    }

    @Nullable
    private static XMLValue extractFullAddress(@NotNull XMLValue entity) {
        final XMLValue counteragentInfo = entity.tryGetChild("counteragentInfo");
        return counteragentInfo != null ? counteragentInfo.tryGetChild("fullAddress") : null;
    }

    /**
     * Only strings longer than maxLength are touched; missing fields and null values count as
     * unchanged.
     */
    private static boolean truncate(@NotNull XMLValue address, @NotNull String field, int maxLength) {
        final XMLValue value = address.tryGetChild(field);
        if (value != null) {
            final String str = value.getStringValue();
            if (str != null && str.length() > maxLength) {
                value.setStringValue(Util.truncateSmallString(str, maxLength));
                return true;
            }
        }
        return false;
    }

    /**
     * Восстанавливает длину поля.
     *
     * @param incomingAddressProperty изменяемый аттрибут {@code property} адреса покупателя в xml {@link resto.db.upgrade.XMLValue}
     * @param field идентификатор поля аттрибута {@code property} в {@link resto.db.upgrade.XMLValue}
     * @param originalValue - исходное значение поля аттрибута {@code property} {@code field}
     * @return {@code true} если произведено изменение длины поля аттрибута {@code field}, {@code false} если поле аттрибута {@code field} не было изменено
     */
    private static boolean restoreField (
            @NotNull XMLValue incomingAddressProperty,
            @NotNull String field,
            @Nullable String originalValue) {
        if (originalValue == null) {
            return false;
        } else {
            final XMLValue incomingProperty = incomingAddressProperty.tryGetChild(field);
            // A missing or null XML node leaves nothing to restore.
            if (incomingProperty != null && !incomingProperty.isNull()) {
                final String incomingValue = incomingProperty.getStringValue();
                // Example: a local 70-character street arrives as its first 60 characters and is
                // restored in full. An edit made on the old side is not a prefix and is kept. An
                // empty incoming string is a prefix of anything, so it is replaced. An incoming
                // value equal to the original still returns true.
                if (incomingValue == null) {
                    // восстанавливать нечего
                    return false;
                } else if (originalValue.startsWith(incomingValue)) {
                    // incomingValue является префиксом originalValue -
                    // восстанавливаем originalValue, дополняя incomingValue
                    incomingProperty.setStringValue(originalValue);
                    return true;
                } else {
                    // incomingValue не является префиксом originalValue -
                    // оставляем все как есть, не делаем ничего
                    return false;
                }
            }
        }
        return false;
    }
}
