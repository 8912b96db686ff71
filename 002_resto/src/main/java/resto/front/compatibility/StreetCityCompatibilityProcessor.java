/*
 * Filters replication of streets, customers and deliveries by whether their streets have a city.
 * isReplicatable dispatches on the entity's runtime type to three static checks that build on each
 * other. A street needs a city, a customer needs every address street to pass, and a delivery
 * needs both its own address and its customer to pass. Other cached entities fall through to the
 * parent's rule.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.front.address.Address;
import resto.front.address.Street;
import resto.front.customer.Customer;
import resto.front.delivery.Delivery;
import resto.replication.processor.AbstractDataProcessor;

/**
 * Не реплицирует улицы без города, а также клиентов и доставки, ссылающиеся на такие улицы
 */
public class StreetCityCompatibilityProcessor extends AbstractDataProcessor<CachedEntity> {

    protected StreetCityCompatibilityProcessor() {
        super(CachedEntity.class);
    }

    @Override
    public boolean isReplicatable(@NotNull CachedEntity entity) {
        if (entity instanceof Street) {
            return isStreetReplicatable((Street) entity);
        } else if (entity instanceof Customer) {
            return isCustomerReplicatable((Customer) entity);
        } else if (entity instanceof Delivery) {
            return isDeliveryReplicatable((Delivery) entity);
        }
        return super.isReplicatable(entity);
    }

    @Override
    public String getChangeId() {
        return "StreetCityCompatibilityProcessor";
    }

    private static boolean isStreetReplicatable(@NotNull Street street) {
        return street.getCity() != null;
    }

    private static boolean isCustomerReplicatable(@NotNull Customer customer) {
        // A customer with no addresses passes; the first address whose street has no city rejects
        // it.
        for (Address address : customer.getAddresses()) {
            if (!isStreetReplicatable(address.getStreet())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isDeliveryReplicatable(@NotNull Delivery delivery) {
        // A delivery with no address passes this half, but a delivery with a null customer is
        // always rejected by the second half.
        boolean isDeliveryItselfReplicatable = delivery.getAddress() == null
                || isStreetReplicatable(delivery.getAddress().getStreet());
        boolean isCustomerReplicatable = delivery.getCustomer() != null
                && isCustomerReplicatable(delivery.getCustomer());
        return isDeliveryItselfReplicatable && isCustomerReplicatable;
    }
}
