/*
 * Embeddable Hoist card value, stored by field access inside the owning entity, whose guest number
 * is a room number; getCardType always returns CARD_TYPE_NAME. It serves both as the card embedded
 * in a transaction and as the card field of HoistRequestArgs.
 */
package resto.front.card_processing.hoist;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.front.card_processing.BaseCard;

/**
 * Бонусная карта типа Hoist
 * Номер гостя в системе задается номером комнаты
 *
 */
@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class HoistCard implements BaseCard {
    public static final String CARD_TYPE_NAME = "Hoist";

    //номер комнаты гостя
    private String roomNumber;

    /**
     * The protected no-argument constructor leaves roomNumber null.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected HoistCard() {
    }

    public HoistCard(String number) {
        this.roomNumber = number;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    @Override
    public String getCardType() { return CARD_TYPE_NAME; }
}
