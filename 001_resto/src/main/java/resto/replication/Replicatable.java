package resto.replication;

import resto.db.hibernate.ComparableProperty;

/**
 * What every replicated row carries: the revision it was last changed in.
 */
public interface Replicatable {
    ComparableProperty<Integer> REVISION_PROPERTY = new ComparableProperty<>("revision");
}
