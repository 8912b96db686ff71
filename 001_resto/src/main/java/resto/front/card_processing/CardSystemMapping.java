package resto.front.card_processing;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.front.payment.PaymentType;

/** Which payment type pays with the cards of each card system (Visa, MasterCard...) a host reports. */
@DataClassEntityField
public class CardSystemMapping {
    /** Card system name as the host reports it -> payment type. */
    @NotNull
    private final Map<String, PaymentType> paymentTypes = new HashMap<>();

    public CardSystemMapping() {
    }

    /** Null when the card system is not mapped. */
    @Nullable
    public PaymentType getPaymentType(String cardSystemName) {
        return paymentTypes.get(cardSystemName);
    }
}
