package resto.front.customer.dao;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.hibernate.HibernateSession;
import resto.front.customer.Customer;
import resto.front.delivery.Delivery;
import resto.utils.LocalRevisionHelper;

/** Customers read from the database by revision, for clients that keep their own copy. */
public class CustomerDao {

    /** The customers changed after the given revision, deleted ones included. */
    @NotNull
    public List<Customer> getAllCustomers(int knownRevision) {
        return HibernateSession.get().createQuery("from Customer where revision > ?0", Customer.class)
                .setParameter(0, knownRevision).list();
    }

    @NotNull
    public List<Customer> getAllNotDeletedCustomers(int knownRevision) {
        return HibernateSession.get().createQuery("from Customer where revision > ?0 and deleted = false", Customer.class)
                .setParameter(0, knownRevision).list();
    }

    /** The deleted customers, changed after the given revision, that active deliveries are for. */
    @NotNull
    public List<Customer> getDeletedCustomersForActiveOrders(int knownRevision) {
        return HibernateSession.get().createQuery("select distinct d.customer from Delivery d"
                        + " where d.customer.deleted = true and d.customer.revision > ?0 and d.status = ?1", Customer.class)
                .setParameter(0, knownRevision).setParameter(1, Delivery.Status.OPEN).list();
    }

    /** Up to limit customers after the given local revision, in local revision order. */
    @NotNull
    public List<Customer> getCustomersBatch(long knownLocalRevision, int limit) {
        return HibernateSession.get().createQuery("from Customer where revision > ?0 or (revision = ?0 and revisionPart > ?1)"
                        + " order by revision, revisionPart, id", Customer.class)
                .setParameter(0, LocalRevisionHelper.extractRevision(knownLocalRevision))
                .setParameter(1, LocalRevisionHelper.extractRevisionPart(knownLocalRevision))
                .setMaxResults(limit).list();
    }

    @NotNull
    public List<Customer> getCustomersWithExactLocalRevision(long localRevision) {
        return HibernateSession.get().createQuery("from Customer where revision = ?0 and revisionPart = ?1", Customer.class)
                .setParameter(0, LocalRevisionHelper.extractRevision(localRevision))
                .setParameter(1, LocalRevisionHelper.extractRevisionPart(localRevision)).list();
    }
}
