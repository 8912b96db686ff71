/*
 * Builds a FrontEntitiesBackup for one group from DAO reads. Both methods take the group's active
 * reserves and deliveries and drop any whose id the request excludes. createBackup loads streets
 * and customers only when the request carries a known revision, and for front and delivery clients
 * it picks not-deleted customers plus deleted ones tied to active orders.
 * createBackupByLocalRevision instead pages streets and customers by local revision, fetching
 * pages sized from the configured batch size. It then stores the revision reached for each in the
 * backup.
 */
package resto.frontnet.cache;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.ClientTypes;
import resto.RestoProperties;
import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.front.delivery.Delivery;
import resto.front.delivery.dao.DeliveryDao;
import resto.front.reserve.Reserve;
import resto.front.reserve.dao.ReservesDao;
import resto.monitoring.activity.ActivityManager;
import resto.rpc.UsesDB;
import resto.utils.LocalRevisionHelper;
import resto.utils.log4j.RestoLogger;

class FrontEntitiesBackupFactory {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final ReservesDao reservesDao;
    @NotNull
    private final DeliveryDao deliveryDao;
    @NotNull
    private final StreetDao streetDao;
    @NotNull
    private final CustomerDao customerDao;

    FrontEntitiesBackupFactory(@NotNull ReservesDao reservesDao,
                               @NotNull DeliveryDao deliveryDao,
                               @NotNull StreetDao streetDao,
                               @NotNull CustomerDao customerDao) {
        this.reservesDao = reservesDao;
        this.deliveryDao = deliveryDao;
        this.streetDao = streetDao;
        this.customerDao = customerDao;
    }

    @UsesDB
    @NotNull
    FrontEntitiesBackup createBackup(@NotNull FrontEntitiesBackupRequest backupRequest) {
        Group group = backupRequest.getGroup();

        // Все активные резервы
        final Collection<Reserve> activeReserves = reservesDao.getActiveByGroup(group);
        final Collection<Reserve> resultReserves = filterByExcluded(backupRequest.getExcludedReserves(), activeReserves);

        // Все активные доставки
        final Collection<Delivery> activeDeliveries = deliveryDao.getActiveByGroup(group);
        final Collection<Delivery> resultDeliveries = filterByExcluded(backupRequest.getExcludedDeliveries(), activeDeliveries);

        // Все улицы
        final Collection<Street> streets = backupRequest.getStreetsKnownRevision() != null ?
                streetDao.getAllStreets(backupRequest.getStreetsKnownRevision()) :
                Collections.emptyList();

        // Покупатели
        final Integer customersRevision = backupRequest.getCustomersKnownRevision();
        // The local client type decides below which customer queries run.
        final String clientType = ActivityManager.getLocalClientType();
        // в фронт отправляем только не удаленных клиентов (но если он активно участвует в доставке - не нужно его удалять из front'a)
        final boolean excludeDeleted = ClientTypes.isFront(clientType) || ClientTypes.isDelivery(clientType);
        // A hash set, so when the two DAO results overlap, customers equal under Customer's equals
        // and hashCode appear once.
        final Collection<Customer> customers = Sets.newHashSet();
        // With no known customers revision the set stays empty and no customer query runs.
        if (customersRevision != null) {
            if (excludeDeleted) {
                final Collection<Customer> notDeleted = customerDao.getAllNotDeletedCustomers(customersRevision);
                final Collection<Customer> deletedForActiveOrders = customerDao.getDeletedCustomersForActiveOrders(customersRevision);
                customers.addAll(notDeleted);
                customers.addAll(deletedForActiveOrders);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Sending only %d not deleted customers, %d deleted for active orders to client '%s'",
                            notDeleted.size(),
                            deletedForActiveOrders.size(),
                            clientType));
                }
            } else {
                // Replaces the two filtered queries with the DAO's full customer list for that
                // revision.
                customers.addAll(customerDao.getAllCustomers(customersRevision));
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Sending all customers to client '%s', %d total", clientType, customers.size()));
                }
            }
        }
        // Uses the four-collection constructor, so both local revisions in this backup are null.
        return new FrontEntitiesBackup(resultReserves, resultDeliveries, streets, customers);
    }

    @UsesDB
    @NotNull
    FrontEntitiesBackup createBackupByLocalRevision(@NotNull FrontEntitiesBackupRequest backupRequest) {
        Group group = backupRequest.getGroup();

        // Все активные резервы
        final Collection<Reserve> activeReserves = reservesDao.getActiveByGroup(group);
        final Collection<Reserve> resultReserves = filterByExcluded(backupRequest.getExcludedReserves(), activeReserves);

        // Все активные доставки
        final Collection<Delivery> activeDeliveries = deliveryDao.getActiveByGroup(group);
        final Collection<Delivery> resultDeliveries = filterByExcluded(backupRequest.getExcludedDeliveries(), activeDeliveries);

        // One batch size read from the properties bounds both the streets page and the customers
        // page.
        final int batchSize = RestoServiceLocator.get(RestoProperties.class).getCommonEntitiesUpdateBatchSize();
        Collection<Street> streets;
        Collection<Customer> customers;

        Long streetsLocalRevision = backupRequest.getStreetsKnownLocalRevision();

        // With no known streets local revision, no streets query runs and the stored streets
        // revision stays null.
        if (streetsLocalRevision != null) {
            // Fetches one row beyond batchSize, for example 501 when the batch size is 500. The
            // raw list is kept because the empty-crop check below reads it.
            List<Street> hybridStreets = streetDao.getStreetsBatch(streetsLocalRevision, batchSize + 1);
            streets = LocalRevisionHelper.cropBatchByRevisionPart(hybridStreets, batchSize);

            // This is the case the warning describes: rows came back but cropping left none. The
            // whole set carrying the first row's local revision is then loaded, regardless of
            // batch size.
            if (!hybridStreets.isEmpty() && streets.isEmpty()) {
                long nextLocalRevision = LocalRevisionHelper.getLocalRevision(hybridStreets.get(0));
                streets = streetDao.getStreetsWithExactLocalRevision(nextLocalRevision);
                // Revision and revision part are split out of the combined local revision only for
                // the warning text.
                final int revision = LocalRevisionHelper.extractRevision(nextLocalRevision);
                final int revisionPart = LocalRevisionHelper.extractRevisionPart(nextLocalRevision);
                LOG.warn.format("Streets localRevision has exceeded batch size, " +
                        "revision %s revisionPart %s size %s, batch size %s", revision, revisionPart, streets.size(), batchSize);
            }
            // The revision stored in the backup and logged is derived from the streets actually
            // returned, together with the request's revision.
            streetsLocalRevision = LocalRevisionHelper.getLastLocalRevision(streets, streetsLocalRevision);
            LOG.info(String.format("Streets localRevision %s -> %s, count %s", backupRequest.getStreetsKnownLocalRevision(), streetsLocalRevision, streets.size()));
        } else {
            streets = Collections.emptyList();
        }

        Long customersLocalRevision = backupRequest.getCustomersKnownLocalRevision();
        // Customers follow the same paging and fallback as streets, with the same batch size.
        if (customersLocalRevision != null) {
            List<Customer> hybridCustomers = customerDao.getCustomersBatch(customersLocalRevision, batchSize + 1);
            customers = LocalRevisionHelper.cropBatchByRevisionPart(hybridCustomers, batchSize);

            // Rows were fetched but none survived cropping, so every customer with the first row's
            // local revision is loaded in one go.
            if (!hybridCustomers.isEmpty() && customers.isEmpty()) {
                long nextLocalRevision = LocalRevisionHelper.getLocalRevision(hybridCustomers.get(0));
                customers = customerDao.getCustomersWithExactLocalRevision(nextLocalRevision);
                final int revision = LocalRevisionHelper.extractRevision(nextLocalRevision);
                final int revisionPart = LocalRevisionHelper.extractRevisionPart(nextLocalRevision);
                LOG.warn.format("Customers localRevision has exceeded batch size, " +
                        "revision %s revisionPart %s size %s, batch size %s", revision, revisionPart, customers.size(), batchSize);
            }
            // As with streets, the stored customers revision comes from the customers returned,
            // not from the raw fetched list.
            customersLocalRevision = LocalRevisionHelper.getLastLocalRevision(customers, customersLocalRevision);
            LOG.info(String.format("Customers localRevision %s -> %s, count %s", backupRequest.getCustomersKnownLocalRevision(), customersLocalRevision, customers.size()));
        } else {
            // No known customers local revision means no customers and a null customers revision
            // in the backup.
            customers = Collections.emptyList();
        }

        // The six-argument constructor carries the derived local revisions along with this batch.
        return new FrontEntitiesBackup(resultReserves, resultDeliveries,
                streetsLocalRevision, streets, customersLocalRevision, customers);
    }

    @NotNull
    private static <T extends CachedEntity> Collection<T> filterByExcluded(@NotNull final Collection<Guid> excluded,
                                                                           @NotNull final Collection<T> sourceList) {
        // Keeps items whose id is not in excluded, in source iteration order. For example, ids A,
        // B, C with B excluded give A, C. An empty excluded collection gives a new list holding
        // every source item, and contains cost depends on the excluded collection's type.
        return sourceList.stream()
                .filter(data -> !excluded.contains(data.getId()))
                .collect(Collectors.toList());
    }
}
