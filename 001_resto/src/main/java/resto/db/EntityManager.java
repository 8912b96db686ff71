package resto.db;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The entity cache and its transactions: every root cached entity (see {@link RootCachedEntity})
 * held in memory by class and id, and the write transaction that stamps changed entities with the
 * next revision and stores them. Lookups by class include subclasses.
 */
public interface EntityManager {

    /** The entity of the class (or a subclass) with the id, or null. */
    @Nullable
    <T> T get(@NotNull Class<T> cls, @NotNull Guid id);

    /** @throws resto.RestoException if there is no such entity */
    @NotNull
    <T> T getStrict(@NotNull Class<T> cls, @NotNull Guid id);

    /** Whether the manager holds this entity (its id under its class). */
    boolean contains(@NotNull CachedEntity entity);

    /** The held entities of the class, deleted ones included; a read-only view. */
    @NotNull
    <T> Collection<T> getAll(@NotNull Class<T> cls);

    /** A new list of the held entities of the class, deleted ones included. */
    @NotNull
    <T> List<T> getAllCopy(@NotNull Class<T> cls);

    /** A new list of the held entities of the class that are not deleted. */
    @NotNull
    <T> List<T> getAllNotDeletedCopy(@NotNull Class<T> cls);

    /** The only not deleted entity of the class. @throws resto.RestoException if there is none or more */
    @NotNull
    <T> T getSingleton(@NotNull Class<T> cls);

    /** The singleton of the class; if there is none, the supplied entity, saved. */
    @NotNull
    <T extends CachedEntity> T getOrCreateSingleton(@NotNull Class<T> cls, @NotNull Supplier<T> creator);

    /**
     * Entities of the class with a local revision ({@code revision << 32 | revisionPart}) above
     * the given one, in ascending local revision order, at most {@code limit} of them.
     */
    @NotNull
    <T extends CachedEntity> List<T> getEntitiesByLocalRevision(@NotNull Class<T> cls, long localRevision, int limit);

    /** Whether the start has loaded all cached entities. */
    boolean isEntitiesLoaded();

    /** Runs the action in the write transaction, joining the current one if there is one. */
    <T> T callTransacted(@NotNull Supplier<T> action);

    void runTransacted(@NotNull Runnable action);

    /** Runs the action in a transaction of its own, committed when it returns. */
    void runWithNewTransaction(@NotNull Runnable action);

    /** Runs the action in the read-only context: it sees committed state and may not change it. */
    <T> T callTransactedReadonly(@NotNull Supplier<T> action);

    /** Makes the current transaction roll back instead of committing, without an exception. */
    void rollbackCurrentTransaction();

    /**
     * Saves the entity, or, when the manager holds one with its id, copies the given one's state
     * into the held one and marks it updated.
     */
    void mergeSaveOrUpdate(@NotNull CachedEntity entity);

    /** Deletes the entities (rows that are not cached) in the current transaction. */
    void deleteAll(@NotNull Collection<? extends Entity> entities);

    /** Holds entities loaded outside the cache (by id) so that lookups within the current work find them. */
    void putNonCachedEntities(@NotNull Map<Guid, ? extends CachedEntity> entities);

    /** Stamps the rows of these (not cached) entities with the revision of the current transaction. */
    void putNonCachedEntitiesToBumpRevision(@NotNull Collection<? extends CachedEntity> entities);

    /** The start of the open period: documents dated before it can no longer be changed. */
    @NotNull
    Date getPeriodStartDate();

    /** The start of the period the clients hold in memory. */
    @NotNull
    Date getClientPeriodStartDate();

    boolean isInPeriod(@NotNull Date date);

    /** @throws DateBeforePeriodStartException if the date is before the period start */
    void assertDateInPeriod(@NotNull Date date);

    // Hooks of CachedEntity. They require the write transaction for entities the manager holds or
    // has saved in it; entities it does not hold (new ones not saved yet, detached copies) are
    // ignored by onUpdating and onUpdate.

    /**
     * {@link CachedEntity#save()}: adds the new entity to the transaction's change set; a
     * {@link PersistedEntity} gets its {@code created}/{@code modified} times (when not set) and,
     * unless its {@link EntityCachingPolicy} says no, the next local id of its class.
     */
    void onSave(@NotNull CachedEntity entity);

    /** {@link CachedEntity#updating()}: keeps the entity's state (once a transaction) to restore on rollback. */
    void onUpdating(@NotNull CachedEntity entity);

    /**
     * {@link CachedEntity#update()}: adds the entity to the change set; a {@link PersistedEntity}
     * gets {@code modified} set to now.
     */
    void onUpdate(@NotNull CachedEntity entity);
}
