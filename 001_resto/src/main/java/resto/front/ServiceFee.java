/*
 * Holds a persisted, cached service fee: the account credited with fee money, the strategy that
 * computes the fee, a map from discount type to the product rung up as the service, and a system
 * flag. The two static Guava functions expose the map's keys and values, so collections of fees
 * can be transformed into their discount types or service products. Only setAccount wraps its
 * assignment in updating() and update(); the other setters assign the field directly.
 */
package resto.front;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.order.discount.DiscountType;

/**
 * Сервисный сбор.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ServiceFee extends LocalizableNamePersistedEntity {
    /**
     * Returns the map's live key set, not a copy, so removing a discount type through it also
     * drops that entry from this fee.
     */
    public static final Function<ServiceFee, Collection<? extends DiscountType>> FUNCTION_DISCOUNTS =
            new Function<ServiceFee, Collection<? extends DiscountType>>() {

                @Override
                public Collection<? extends DiscountType> apply(ServiceFee input) {
                    return input.getServiceByDiscountType().keySet();
                }
            };
    /**
     * Returns the live values view; a product appears once per discount type that maps to it, so
     * duplicates are possible.
     */
    public static final Function<ServiceFee, Collection<? extends Product>> FUNCTION_SERVICES =
            new Function<ServiceFee, Collection<? extends Product>>() {

                @Override
                public Collection<? extends Product> apply(ServiceFee input) {
                    return input.getServiceByDiscountType().values();
                }
            };

    /**
     * Счёт, по которому проходит зачисление средств занесенных в качестве сбора
     * за обслуживание.
     */
    @Updatable
    @NotNull
    private Account account;

    /**
     * Стратегия рассчёта сбора.
     */
    @NotNull
    private ServiceFeeStrategy strategy;

    /**
     * Продукт, который выбивают в качестве оплаты сервисного сбора для каждого
     * дисконта
     */
    @javax.validation.constraints.NotNull
    @Updatable
    @NotNull
    private Map<DiscountType, Product> serviceByDiscountType = new HashMap<DiscountType, Product>();

    /**
     * Системная ли сущность с сервисным сбором.
     */
    @DefaultBool(false)
    private boolean system;

    @ConstructorWithoutArgs
    protected ServiceFee() {
        account = null;
        strategy = null;
    }

    public ServiceFee(
            @NotNull Guid id,
            @NotNull String name,
            @NotNull Product service,
            @NotNull Account account,
            @NotNull ServiceFeeStrategy strategy,
            @NotNull ServiceFeeDiscountType discountType, boolean system) {
        super(id, name);
        this.account = account;
        this.strategy = strategy;
        // A new fee starts with exactly one entry, pairing the given discount type with the given
        // service product.
        serviceByDiscountType.put(discountType, service);
        this.system = system;
    }

    @NotNull
    public Account getAccount() {
        return account;
    }

    /**
     * Устанавливает счёт, по которому проходит зачисление средств.
     */
    public void setAccount(@NotNull Account account) {
        // The assignment is placed between updating() and update(), the same order the other
        // entities in this package use for updatable fields.
        updating();
        this.account = account;
        update();
    }

    /**
     * Получает стратегию рассчёта сбора.
     */
    @NotNull
    public ServiceFeeStrategy getStrategy() {
        return strategy;
    }

    /**
     * Устанавливает стратегию рассчёта.
     *
     * @param strategy - стратегия
     */
    public void setStrategy(@NotNull ServiceFeeStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Возвращает продукты, которые добавляются как услуга, для каждого дисконта.
     */
    @NotNull
    public Map<DiscountType, Product> getServiceByDiscountType() {
        // Returns the stored map itself, so callers that change it change this fee's mapping
        // directly.
        return serviceByDiscountType;
    }

    /**
     * Устанавливает продукты, которые добавляются как услуга, для каждого дисконта.
     */
    public void setServiceByDiscountType(@NotNull Map<DiscountType, Product> serviceByDiscountType) {
        // Keeps the caller's map reference, so later changes to that map show through in this fee.
        this.serviceByDiscountType = serviceByDiscountType;
    }

    /**
     * Системная сущность?
     */
    public boolean isSystem() {
        return system;
    }

    /**
     * Системная сущность?
     */
    public void setSystem(boolean system) {
        this.system = system;
    }
}
