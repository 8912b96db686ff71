/*
 * Groups taxation-system choices: two flags, maps keyed by order type, by cooking place type and
 * by both, a single taxation system, and for prepayment a map by order type, a single value and a
 * manual-selection flag. The class has no accessors of its own, only value equality over all nine
 * fields, with hashCode built from the same fields so that equal objects hash alike.
 */
package resto.config;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderType;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Updatable;
import resto.front.print.TaxationSystem;

@DataClassEntityField
public class TaxationSystemsSettings {

    @Updatable
    @DefaultBool(false)
    boolean isTaxationSystemByOrderType;

    @Updatable
    @DefaultBool(false)
    boolean isTaxationSystemByCookingPlaceType;

    /**
     * Keyed first by cooking place type, then by order type, giving one taxation system per pair.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<CookingPlaceType, Map<OrderType, TaxationSystem>>
            taxSystemsByOrderTypeAndCookingPlaceType = Maps.newHashMap();

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<OrderType, TaxationSystem> taxSystemsByOrderType = Maps.newHashMap();

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<CookingPlaceType, TaxationSystem> taxSystemsByCookingPlaceType = Maps.newHashMap();

    @Updatable
    @DefaultNull
    @Nullable
    private TaxationSystem taxationSystem;

    // Для предоплаты

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<OrderType, TaxationSystem> taxSystemsByOrderTypeForPrepay = Maps.newHashMap();

    @Updatable
    @DefaultNull
    @Nullable
    private TaxationSystem taxationSystemForPrepay;

    @Updatable
    @DefaultBool(false)
    private boolean isManuallySelectionTaxationSystemForPrepay;

    @SuppressWarnings({"SimplifiableIfStatement", "NullableProblems"})
    @Override
    public boolean equals(Object o) {
        // Compares the three flags first, then the four maps by content, then the two single
        // taxation systems by reference with !=, so two nulls count as equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TaxationSystemsSettings that = (TaxationSystemsSettings) o;

        if (isManuallySelectionTaxationSystemForPrepay != that.isManuallySelectionTaxationSystemForPrepay) return false;
        if (isTaxationSystemByCookingPlaceType != that.isTaxationSystemByCookingPlaceType) return false;
        if (isTaxationSystemByOrderType != that.isTaxationSystemByOrderType) return false;
        // The maps are dereferenced without a null check, relying on the not-null fields that
        // start as empty maps.
        if (!taxSystemsByCookingPlaceType.equals(that.taxSystemsByCookingPlaceType)) return false;
        if (!taxSystemsByOrderType.equals(that.taxSystemsByOrderType)) return false;
        if (!taxSystemsByOrderTypeAndCookingPlaceType.equals(that.taxSystemsByOrderTypeAndCookingPlaceType))
            return false;
        if (!taxSystemsByOrderTypeForPrepay.equals(that.taxSystemsByOrderTypeForPrepay)) return false;
        if (taxationSystem != that.taxationSystem) return false;
        if (taxationSystemForPrepay != that.taxationSystemForPrepay) return false;

        return true;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public int hashCode() {
        // Follows the usual 31-multiplier pattern over the same nine fields as equals, with a null
        // single system counting as 0; for example, both leading flags true give 1, then 31 * 1 +
        // 1 = 32 before the maps are folded in.
        int result = (isTaxationSystemByOrderType ? 1 : 0);
        result = 31 * result + (isTaxationSystemByCookingPlaceType ? 1 : 0);
        result = 31 * result + taxSystemsByOrderTypeAndCookingPlaceType.hashCode();
        result = 31 * result + taxSystemsByOrderType.hashCode();
        result = 31 * result + taxSystemsByCookingPlaceType.hashCode();
        result = 31 * result + (taxationSystem != null ? taxationSystem.hashCode() : 0);
        result = 31 * result + taxSystemsByOrderTypeForPrepay.hashCode();
        result = 31 * result + (taxationSystemForPrepay != null ? taxationSystemForPrepay.hashCode() : 0);
        result = 31 * result + (isManuallySelectionTaxationSystemForPrepay ? 1 : 0);
        return result;
    }
}
