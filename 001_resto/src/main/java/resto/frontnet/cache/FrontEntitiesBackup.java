/*
 * Carries a snapshot of reserves, deliveries, streets and customers, plus optional local revisions
 * for streets and customers. The package-private constructors fill it: the four-collection one
 * leaves both revisions null, and the six-argument one records them. Reserves and deliveries are
 * read through getters that wrap them in unmodifiable views. The no-argument constructor sets
 * every field to null, which is why toString checks each collection for null.
 */
package resto.frontnet.cache;

import com.google.common.base.MoreObjects;

import java.util.Collection;
import java.util.Collections;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.address.Street;
import resto.front.customer.Customer;
import resto.front.delivery.Delivery;
import resto.front.reserve.Reserve;

@DataClass
public class FrontEntitiesBackup {

    @NotNull @org.jetbrains.annotations.NotNull private final Collection<Reserve> reserves;
    @NotNull @org.jetbrains.annotations.NotNull private final Collection<Delivery> deliveries;
    @Nullable private final Long streetsLocalRevision;
    @NotNull @org.jetbrains.annotations.NotNull private final Collection<Street> streets;
    @Nullable private final Long customersLocalRevision;
    @NotNull @org.jetbrains.annotations.NotNull private final Collection<Customer> customers;

    /**
     * Leaves every field null, so getReserves or getDeliveries on an instance left in this state
     * throws NullPointerException, because Collections.unmodifiableCollection rejects null.
     */
    @ConstructorWithoutArgs
    protected FrontEntitiesBackup() {
        reserves = null;
        deliveries = null;
        streetsLocalRevision = null;
        streets = null;
        customersLocalRevision = null;
        customers = null;
    }

    FrontEntitiesBackup(@org.jetbrains.annotations.NotNull Collection<Reserve> reserves,
                        @org.jetbrains.annotations.NotNull Collection<Delivery> deliveries,
                        @org.jetbrains.annotations.NotNull Collection<Street> streets,
                        @org.jetbrains.annotations.NotNull Collection<Customer> customers) {
        // Delegates with null for both local revisions.
        this(reserves, deliveries, null, streets, null, customers);
    }

    FrontEntitiesBackup(@org.jetbrains.annotations.NotNull Collection<Reserve> reserves,
                        @org.jetbrains.annotations.NotNull Collection<Delivery> deliveries,
                        @Nullable Long streetsLocalRevision,
                        @org.jetbrains.annotations.NotNull Collection<Street> streets,
                        @Nullable Long customersLocalRevision,
                        @org.jetbrains.annotations.NotNull Collection<Customer> customers) {
        this.reserves = reserves;
        this.deliveries = deliveries;

        this.customers = customers;
        this.streets = streets;

        this.streetsLocalRevision = streetsLocalRevision;
        this.customersLocalRevision = customersLocalRevision;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<Reserve> getReserves() {
        // Returns a read-only view rather than a copy, so later changes to the collection passed
        // in show through it.
        return Collections.unmodifiableCollection(reserves);
    }

    @org.jetbrains.annotations.NotNull
    public Collection<Delivery> getDeliveries() {
        return Collections.unmodifiableCollection(deliveries);
    }

    /**
     * Null when the four-collection constructor was used, or when the factory got no known streets
     * local revision in the request.
     */
    @Nullable
    public Long getStreetsLocalRevision() {
        return streetsLocalRevision;
    }

    @Nullable
    public Long getCustomersLocalRevision() {
        return customersLocalRevision;
    }

    @Override
    public String toString() {
        // Logs sizes instead of contents, for example reserves=3, and prints null for any
        // collection left unset by the no-argument constructor.
        return MoreObjects.toStringHelper(this)
                .add("reserves", (reserves == null) ? null : reserves.size())
                .add("deliveries", (deliveries == null) ? null : deliveries.size())
                .add("streetsLocalRevision", streetsLocalRevision)
                .add("streets", (streets == null) ? null : streets.size())
                .add("customersLocalRevision", customersLocalRevision)
                .add("customers", (customers == null) ? null : customers.size())
                .toString();
    }
}
