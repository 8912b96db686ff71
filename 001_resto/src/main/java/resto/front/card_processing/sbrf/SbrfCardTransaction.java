/*
 * Stores a card transaction made through the Sbrf driver. It holds the common CardTransaction data
 * plus terminal-reported details: transaction date and time as text, terminal number,
 * authorization code, RRN, card name and type, and client card.
 */
package resto.front.card_processing.sbrf;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.front.card_processing.CardTransaction;

/**
 * With field access, JPA reads and writes these private fields directly. The class has no setters
 * and no other constructor, so nothing here assigns them and their values come from the
 * persistence layer.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("Sbrf")
public class SbrfCardTransaction extends CardTransaction {

    @DefaultNull
    private String trxDate;
    @DefaultNull
    private String trxTime;
    @DefaultNull
    private String termNum;
    @DefaultNull
    private String authCode;
    @DefaultNull
    private String rrn;
    @DefaultNull
    private String cardName;
    @DefaultNull
    private Integer cardType;
    @DefaultNull
    private String clientCard;

    @ConstructorWithoutArgs(publicInSharp = true)
    public SbrfCardTransaction() {
    }

    public String getTrxDate() {
        return trxDate;
    }

    public String getTrxTime() {
        return trxTime;
    }

    public String getTermNum() {
        return termNum;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getRrn() {
        return rrn;
    }

    public String getCardName() {
        return cardName;
    }

    public Integer getCardType() {
        return cardType;
    }

    public String getClientCard() {
        return clientCard;
    }
}
