package resto.back.store.pricelist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.store.Product;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.front.AllowableDeviationAction;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;

/** The rules of saving price lists and of sale prices against them. */
@SuppressWarnings("unchecked")
public final class IncomingPriceListServiceHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private IncomingPriceListServiceHelper() {
    }

    /**
     * Checks the product's sale price against the cost price of the price list in effect when the
     * price changes: a deviation beyond the allowed one is refused when the corporation's action
     * disables such prices, and only logged when it notifies.
     */
    public static void checkPriceListsOnProductUpdate(@NotNull Product product, @Nullable Product originalProduct) {
        BigDecimal price = product.getDefaultSalePrice();
        if (originalProduct != null && DecimalUtils.areEqual(price, originalProduct.getDefaultSalePrice())) {
            return;
        }
        IndependentPriceList list = RestoServiceLocator.get(IndependentPriceListTable.class)
                .getByDate(IndependentPriceList.KEY_EMPTY, new Date());
        if (list == null) {
            return;
        }
        AllowableDeviationAction action = CorporationService.getCorporation().getDefaultDeviationAction();
        List<IndependentPriceListItem> items = list.getItems();
        for (IndependentPriceListItem item : items) {
            if (item.isDeleted() || !item.getNativeProduct().equals(product) || !item.isDeviatedPrice(price, action)) {
                continue;
            }
            String message = String.format("The price %s of %s deviates from the cost price %s by more than %s%%",
                    price.toPlainString(), product.getName(), item.getCostPrice().toPlainString(), item.getAllowablePriceDeviation());
            if (action == AllowableDeviationAction.DISABLE || action == AllowableDeviationAction.DISABLE_GREATER) {
                throw new DisplayableException(message);
            }
            LOG.warn(message);
        }
    }

    /**
     * Saves the lists into the table, each replacing its stored state. Lists with invalid items are
     * reported and, unless {@code saveWithErrors}, nothing is saved. With
     * {@code deleteItemWithSameDate} other lists of the key starting at the same moment are deleted.
     */
    @NotNull
    public static PriceListSaveResult updatePriceLists(@NotNull IndependentPriceListTable table,
                                                       @NotNull Collection<IndependentPriceList> priceLists,
                                                       boolean deleteItemWithSameDate, boolean saveWithErrors) {
        PriceListSaveResult result = new PriceListSaveResult();
        for (IndependentPriceList list : priceLists) {
            SimpleValidationInfo info = new SimpleValidationInfo();
            list.validate(info);
            List<IndependentPriceListItem> items = list.getItems();
            items.stream().filter(item -> !item.isDeleted()).forEach(item -> item.validateItem(info));
            info.getErrors().forEach(error -> result.addError(error.message()));
        }
        if (!result.getErrors().isEmpty() && !saveWithErrors) {
            return result;
        }
        for (IndependentPriceList list : priceLists) {
            if (deleteItemWithSameDate) {
                for (IndependentPriceList other : new ArrayList<>(table.getAll(list.getKey()))) {
                    if (!other.getId().equals(list.getId()) && other.getDateFrom().equals(list.getDateFrom())) {
                        table.deleteItem(other.getId(), false);
                    }
                }
            }
            list.mergeSaveOrUpdate();
        }
        result.setSaved(true);
        return result;
    }
}
