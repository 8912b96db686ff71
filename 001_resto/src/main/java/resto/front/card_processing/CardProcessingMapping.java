package resto.front.card_processing;

import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;

/**
 * The settings a card system keeps on the server, one singleton per system.
 *
 * @param <D> the card system's driver
 * @param <S> the settings of a terminal of the card system
 */
public abstract class CardProcessingMapping<D, S> extends LocalizableNamePersistedEntity {
    protected CardProcessingMapping() {
    }

    /** name is the card system's name. */
    protected CardProcessingMapping(Guid id, String name) {
        super(id, name);
    }
}
