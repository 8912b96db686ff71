/*
 * Embeddable Epitome card value that holds a guest account number and is stored by field access
 * inside the owning entity; getCardType always returns CARD_TYPE_NAME.
 */
package resto.front.card_processing.epitome;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import resto.db.DataClassEntityField;
import resto.front.card_processing.BaseCard;

/**
 * Бонусная карта типа Epitome
 *
 */
@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class EpitomeCard implements BaseCard {
    public static final String CARD_TYPE_NAME = "Epitome";

    //Номер аккаунта гостя
    private String accountNumber;

    /**
     * The protected no-argument constructor for persistence leaves accountNumber null.
     */
    protected EpitomeCard() {
    }

    public EpitomeCard(String number) {
        this.accountNumber = number;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    @Override
    public String getCardType() { return CARD_TYPE_NAME; }
}
