/*
 * An embeddable Jetton bonus card that stores only its number and reports one constant card type
 * for every instance.
 */
package resto.front.card_processing.jetton;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.front.card_processing.BaseCard;

/** A card of the Jetton bonus system, identified by its number. */
@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class JettonCard implements BaseCard {
    /**
     * Returned by getCardType whatever the card number.
     */
    public static final String CARD_TYPE_NAME = "Jetton";

    private String number;

    /**
     * For the persistence layer, which fills number directly.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected JettonCard() {
    }

    public JettonCard(String number) {
        this.number = number;
    }

    @Override
    public String getCardType() {
        return CARD_TYPE_NAME;
    }
}
