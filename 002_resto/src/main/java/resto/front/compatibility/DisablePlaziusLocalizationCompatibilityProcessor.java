/*
 * Data processor for every LocalizableNamePersistedEntity that adds nothing to the inherited
 * processing and only registers under the change id in CHANGE_ID.
 */
package resto.front.compatibility;

import resto.db.LocalizableNamePersistedEntity;
import resto.replication.processor.AbstractDataProcessor;

public class DisablePlaziusLocalizationCompatibilityProcessor extends AbstractDataProcessor<LocalizableNamePersistedEntity> {

    /**
     * The id text differs from the class name; getChangeId returns exactly this value.
     */
    public static final String CHANGE_ID = "DisablePredefinedEntityLocalizationCompatibilityProcessor";

    public DisablePlaziusLocalizationCompatibilityProcessor() {
        super(LocalizableNamePersistedEntity.class);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
