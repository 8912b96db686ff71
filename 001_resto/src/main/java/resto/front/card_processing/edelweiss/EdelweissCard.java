/*
 * Embeddable Edelweiss card value that holds a guest room number and is stored by field access
 * inside the owning entity; getCardType always returns CARD_TYPE_NAME.
 */
package resto.front.card_processing.edelweiss;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import resto.db.DataClassEntityField;
import resto.front.card_processing.BaseCard;

/**
 * Бонусная карта типа Эдельвейс
 *
 */
@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class EdelweissCard implements BaseCard {
    public static final String CARD_TYPE_NAME = "Edelweiss";

    //номер комнаты гостя
    private String roomNumber;

    /**
     * The protected no-argument constructor for persistence leaves roomNumber null.
     */
    protected EdelweissCard() {
    }

    public EdelweissCard(String number) {
        this.roomNumber = number;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    @Override
    public String getCardType() { return CARD_TYPE_NAME; }
}
