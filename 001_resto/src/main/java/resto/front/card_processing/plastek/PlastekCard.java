/*
 * Holds a Plastek card's number, PIN and type as an embeddable value stored inside the owning
 * transaction's row, and reports its card type through BaseCard. The setters fill the fields after
 * the protected no-argument constructor has been used.
 */
package resto.front.card_processing.plastek;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import resto.db.DataClassEntityField;
import resto.front.card_processing.BaseCard;

@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class PlastekCard implements BaseCard {

    public static final String CARD_TYPE_NAME = "Plastek";

    private String number;
    private String pin;
    private Integer type;

    @SuppressWarnings("unused")
    protected PlastekCard() {
    }

    public PlastekCard(String number, String pin, int type) {
        this.number = number;
        this.pin = pin;
        this.type = type;
    }

    @Override
    public String getCardType() {
        return CARD_TYPE_NAME;
    }

    public String getNumber() {
        return number;
    }

    @SuppressWarnings("unused")
    public String getPin() {
        return pin;
    }

    /**
     * The track is the same text as toString, so changing that format changes the track too.
     */
    public String getTrack() {
        return toString();
    }

    /**
     * Joins the three fields with '='; number 1234, pin 99 and type 2 give 1234=99=2, and a null
     * type prints as null.
     */
    @Override
    public String toString() {
        return number + "=" + pin + "=" + type;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
