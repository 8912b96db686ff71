package resto.db;

import java.util.Map;
import java.util.Set;

/**
 * Told of a transaction's changes just before they are written: it may still change entities of
 * the transaction (see {@link AbstractMemoryEntityManager#addBeforeTransactionCommitListener}).
 */
public interface TransactionCommitListener<T extends CachedEntity> {
    /**
     * @param created the entities saved in the transaction
     * @param backup  the changed entities that existed before, each with its state before the transaction
     * @param deleted the entities deleted in the transaction
     */
    void onCommit(Set<T> created, Map<T, ByValue<T>> backup, Set<T> deleted);
}
