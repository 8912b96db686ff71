/*
 * Bundles a Hoist card with a list of Hoist transactions as request arguments. The list always
 * starts empty, and getTransactions returns the field itself, so callers fill the request by
 * adding to that list.
 */
package resto.front.card_processing.hoist;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public class HoistRequestArgs {

    private HoistCard hoistCard;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<HoistTransaction> transactions = new ArrayList<>();

    /**
     * The no-argument constructor leaves hoistCard null, but the field initializer still sets
     * transactions to an empty list.
     */
    protected HoistRequestArgs() {
    }

    public HoistRequestArgs(HoistCard hoistCard) {
        this.hoistCard = hoistCard;
    }

    public HoistCard getCardInfo() {
        return hoistCard;
    }

    @org.jetbrains.annotations.NotNull
    public List<HoistTransaction> getTransactions() {
        return transactions;
    }
}
