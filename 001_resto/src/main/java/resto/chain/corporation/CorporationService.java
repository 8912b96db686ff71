package resto.chain.corporation;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ServerInstance;

/** The chain's structure as seen from this server. */
public final class CorporationService {
    private CorporationService() {
    }

    public static Corporation getCorporation() {
        return RestoServiceLocator.get(EntityManager.class).getSingleton(Corporation.class);
    }

    /**
     * The structure around this restaurant server's department.
     *
     * @throws resto.replication.RmsHasNoDepartmentException on a chain server or an RMS without one
     */
    @NotNull
    public static CorporatedHierarchy getRMSCorporatedHierarchy() {
        return new CorporatedHierarchy(ServerInstance.getCurrentUnsafe().getRmsDepartment());
    }
}
