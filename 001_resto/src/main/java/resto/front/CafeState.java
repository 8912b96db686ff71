package resto.front;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;

/** The restaurant's current operational state. */
public final class CafeState {
    private static final CafeState INSTANCE = new CafeState();

    private CafeState() {
    }

    public static CafeState getInstance() {
        return INSTANCE;
    }

    /** The restaurant's stop list, created on first use. */
    public StopList getStopList() {
        return RestoServiceLocator.get(EntityManager.class).getOrCreateSingleton(StopList.class, () -> new StopList(Guid.next()));
    }
}
