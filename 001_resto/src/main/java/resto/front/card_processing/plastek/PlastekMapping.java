/*
 * Holds the persisted Plastek processing settings as a single cached root entity, typed to its
 * driver and terminal settings. getInstance reads that singleton from the EntityManager found
 * through RestoServiceLocator. The bonus flag defaults to true.
 */
package resto.front.card_processing.plastek;

import javax.validation.constraints.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.card_processing.CardProcessingMapping;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({"mapping", "sessions", "sessionStatus", "errors"})
public class PlastekMapping extends CardProcessingMapping<PlastekDriver, PlastekTerminalSettings> {

    public static PlastekMapping getInstance() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.getSingleton(PlastekMapping.class);
    }

    @SuppressWarnings("unused")
    protected PlastekMapping() {
    }

    // Registers the mapping under the name Plastek and saves it at once, so constructing it also
    // persists it.
    public PlastekMapping(Guid id) {
        super(id, "Plastek");
        save();
    }

    @NotNull
    @Updatable
    private boolean bonusEnabled = true;

    public boolean isBonusEnabled() {
        return bonusEnabled;
    }

    // update() comes after the assignment so the new flag value is the one passed on.
    public void setBonusEnabled(boolean bonusEnabled) {
        this.bonusEnabled = bonusEnabled;
        update();
    }
}
