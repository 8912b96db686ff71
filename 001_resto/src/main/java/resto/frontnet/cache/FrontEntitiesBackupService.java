/*
 * Exposes two remote read-only operations that build a backup for the calling terminal from its
 * request. Each call creates a new factory from the four DAOs of the service locator and delegates
 * to it, so no state is kept between calls.
 */
package resto.frontnet.cache;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.front.address.dao.StreetDao;
import resto.front.customer.dao.CustomerDao;
import resto.front.delivery.dao.DeliveryDao;
import resto.front.reserve.dao.ReservesDao;
import resto.rpc.RemoteService;
import resto.rpc.TransactedReadonly;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;

/** Lets a terminal restore the reserves, deliveries, streets and customers it lost. */
@RemoteService(name = "frontEntitiesBackup")
public class FrontEntitiesBackupService {

    /**
     * Runs in a read-only transaction with database access and may be called under an impersonated
     * user. The factory's createBackup builds the whole backup.
     */
    @Op
    @UsesDB
    @TransactedReadonly
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @NotNull
    public static FrontEntitiesBackup getBackup(@Arg("request") @NotNull FrontEntitiesBackupRequest request) {
        return factory().createBackup(request);
    }

    /** As getBackup, with streets and customers in batches by local revision. */
    @Op
    @UsesDB
    @TransactedReadonly
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @NotNull
    public static FrontEntitiesBackup getBackupByLocalRevision(@Arg("request") @NotNull FrontEntitiesBackupRequest request) {
        return factory().createBackupByLocalRevision(request);
    }

    /**
     * The DAOs are looked up again on every call rather than kept in a field.
     */
    @NotNull
    private static FrontEntitiesBackupFactory factory() {
        return new FrontEntitiesBackupFactory(RestoServiceLocator.get(ReservesDao.class), RestoServiceLocator.get(DeliveryDao.class),
                RestoServiceLocator.get(StreetDao.class), RestoServiceLocator.get(CustomerDao.class));
    }
}
