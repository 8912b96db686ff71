package resto.front.card_processing;

/** A guest's card of an outside card system, kept inside the card transactions made with it. */
public interface BaseCard {
    /** The card system's name, the same for all its cards. */
    String getCardType();
}
