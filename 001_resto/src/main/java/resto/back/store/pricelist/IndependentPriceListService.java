/*
 * Remote service for independent price lists. Each method fetches IndependentPriceListTable from
 * RestoServiceLocator. Saves go through IncomingPriceListServiceHelper.updatePriceLists, and reads
 * use IndependentPriceList.KEY_EMPTY, the one key all such lists share.
 */
package resto.back.store.pricelist;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.front.AllowableDeviationAction;
import resto.rpc.RemoteService;
import resto.rpc.TransactedReadonly;

@RemoteService(
        name = "independentPriceLists"
)
public class IndependentPriceListService {

    /**
     * Saves the lists, then stores defaultDeviationAction on the corporation. The setting is
     * written only after the save call returns, so an exception from the helper leaves it
     * unchanged.
     */
    @Op
    public static PriceListSaveResult updatePriceListWithSettings(
            @Arg("priceLists") Collection<IndependentPriceList> priceLists,
            @Arg("deleteWithSameDate") boolean deleteItemWithSameDate,
            @Arg("saveWithErrors") boolean saveWithErrors,
            @Arg("defaultDeviationAction") AllowableDeviationAction defaultDeviationAction) {
        PriceListSaveResult result = IncomingPriceListServiceHelper.updatePriceLists(
                RestoServiceLocator.<IndependentPriceListTable>get(IndependentPriceListTable.class),
                priceLists,
                deleteItemWithSameDate,
                saveWithErrors);
        final Corporation corporation = CorporationService.getCorporation();
        corporation.setDefaultDeviationAction(defaultDeviationAction);
        return result ;
    }

    public static PriceListSaveResult updatePriceLists(
            @Arg("priceLists") Collection<IndependentPriceList> priceLists,
            @Arg("deleteWithSameDate") boolean deleteItemWithSameDate,
            @Arg("saveWithErrors") boolean saveWithErrors) {
        PriceListSaveResult result = IncomingPriceListServiceHelper.updatePriceLists(
                RestoServiceLocator.<IndependentPriceListTable>get(IndependentPriceListTable.class),
                priceLists,
                deleteItemWithSameDate,
                saveWithErrors);

        return result;
    }

    @Op
    public static void deletePriceList(@Arg("priceListId") Guid priceListId) {
        RestoServiceLocator.<IndependentPriceListTable>get(IndependentPriceListTable.class).deleteItem(priceListId, false);
    }

    @Op
    public static Collection<IndependentPriceList> getIndependentPriceListsAll() {
        // Because every independent list carries KEY_EMPTY, querying by it returns all of them.
        return RestoServiceLocator
                .<IndependentPriceListTable>get(IndependentPriceListTable.class)
                .getAll(IndependentPriceList.KEY_EMPTY);
    }

    @Op
    @TransactedReadonly
    @Nullable
    public static IndependentPriceList getIndependentPriceListByDate(@Arg("date") Date date) {
        // Runs read-only; returns null when the table yields no list for the date.
        return RestoServiceLocator
                    .<IndependentPriceListTable>get(IndependentPriceListTable.class)
                    .getByDate(IndependentPriceList.KEY_EMPTY, date);
    }

}
