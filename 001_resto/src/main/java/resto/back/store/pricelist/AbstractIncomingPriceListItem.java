/*
 * Base for a persisted price-list row that ties a product to a container and a cost price, with a
 * percentage by which incoming prices may differ from that cost. validateItem reports products
 * whose type is in FORBIDDEN_PRODUCT_TYPES. isDeviatedPrice compares a given price with the cost
 * price according to the chosen AllowableDeviationAction. Subclasses add the table mapping, and
 * fields are read and written through plain accessors.
 */
package resto.back.store.pricelist;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.AllowableDeviationAction;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;
import resto.validate.ValidationInfo;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractIncomingPriceListItem extends Entity {

    /**
     * Product types that validateItem reports as errors when used as the native product.
     */
    public static final Set<ProductType> FORBIDDEN_PRODUCT_TYPES = EnumSet.of(ProductType.OUTER, ProductType.SERVICE, ProductType.RATE, ProductType.MODIFIER);

    @DefaultBool(false)
    private boolean deleted = false;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private Product nativeProduct = null;

    @Updatable
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private Guid containerId = null;

    /**
     * A null or zero cost price switches isDeviatedPrice to its no-cost branch.
     */
    @DefaultNumber(0)
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal costPrice = null;

    //процент допустимого отклонения цены относительно себестоимости
    @DefaultNumber(10)
    @Updatable
    private BigDecimal allowablePriceDeviation;

    /**
     * Leaves product, container and cost price null until they are set; each constructor call
     * draws a fresh id from Guid.next().
     */
    protected AbstractIncomingPriceListItem() {
        super(Guid.next());
    }

    protected AbstractIncomingPriceListItem(@org.jetbrains.annotations.NotNull Product nativeProduct, @org.jetbrains.annotations.NotNull Guid containerId, @org.jetbrains.annotations.NotNull BigDecimal costPrice, BigDecimal allowablePriceDeviation) {
        super(Guid.next());
        this.nativeProduct = nativeProduct;
        this.containerId = containerId;
        this.costPrice = costPrice;
        this.allowablePriceDeviation = allowablePriceDeviation;
    }

    /**
     * Проверяет данную запись в прайс-листе на корректность.
     *
     * @param info результат проверки
     */
    public void validateItem(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Records an error in info instead of throwing; allowed product types add nothing.
        ProductType nativeProductType = this.getNativeProduct().getType();
        if (FORBIDDEN_PRODUCT_TYPES.contains(nativeProductType)) {
            info.error(LocalizationUtil.getMessage(RestoServerErrors.ProductOfTypeCannotBeUsedInPriceList,
                    this.getNativeProduct().getName(),
                    LocalizationUtil.getEnumName(nativeProductType)));
        }
    }

    /**
     * Returns true when the price falls outside the allowed deviation under the given action; a
     * null price never counts as deviating.
     */
    public boolean isDeviatedPrice(@Nullable BigDecimal price, @org.jetbrains.annotations.NotNull AllowableDeviationAction deviationAction) {
        if (price == null) {
            return false;
        } else {
            if(!DecimalUtils.isNullOrZero(getCostPrice())) {
                BigDecimal allowableDeviation = getAllowablePriceDeviation();
                // Deviation as a percent of cost: price*100/cost - 100. Example: with cost 50, a
                // price of 60 gives 6000/50 - 100 = 20, and a price of 40 gives -20.
                BigDecimal currentDeviation = (DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(price.multiply(DecimalUtils.HUNDRED), getCostPrice())).subtract(DecimalUtils.HUNDRED);
                switch (deviationAction){
                    // Only overpricing counts: with 10 allowed, +20 deviates but -20 does not. A
                    // null allowed deviation never deviates.
                    case DISABLE_GREATER:
                        return allowableDeviation != null && currentDeviation.compareTo(allowableDeviation) > 0;
                    // Both directions count: with 10 allowed, +20 and -20 both deviate.
                    case DISABLE:
                    case NOTIFY:
                        return allowableDeviation != null && currentDeviation.abs().compareTo(allowableDeviation) > 0;
                    case NOT_NOTIFY:
                        return false;
                }
                // Reached only for an action value not handled by the cases above.
                throw RestoException.format("Unsupported value of AllowableDeviationAction: %s.", deviationAction);
            } else {
                // With no cost price a percentage cannot be computed, so a zero price is treated
                // as matching and any other price as deviating, unless the action is NOT_NOTIFY.
                if(DecimalUtils.isZero(price)) return false;
                switch (deviationAction){
                    case DISABLE_GREATER:
                    case DISABLE:
                    case NOTIFY:
                        return true;
                    case NOT_NOTIFY:
                        return false;
                }
                throw RestoException.format("Unsupported value of AllowableDeviationAction: %s.", deviationAction);
            }
        }
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @org.jetbrains.annotations.NotNull
    public Product getNativeProduct() {
        return nativeProduct;
    }

    public void setNativeProduct(@org.jetbrains.annotations.NotNull Product nativeProduct) {
        this.nativeProduct = nativeProduct;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getContainerId() {
        return containerId;
    }

    public void setContainerId(@org.jetbrains.annotations.NotNull Guid containerId) {
        this.containerId = containerId;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getCostPrice() {
        return costPrice;
    }

    public void setCostPrice(@org.jetbrains.annotations.NotNull BigDecimal costPrice) {
        this.costPrice = costPrice;
    }

    public BigDecimal getAllowablePriceDeviation() {
        return allowablePriceDeviation;
    }

    public void setAllowablePriceDeviation(BigDecimal allowablePriceDeviation) {
        this.allowablePriceDeviation = allowablePriceDeviation;
    }
}
