/*
 * Keeps every root cached entity in shared concurrent maps that any thread may read, while each
 * thread's open write transaction lives in a thread-local Transaction. Loaders fill the cache
 * through hold and then call setEntitiesLoaded. Entity callbacks (onSave, onUpdating, onUpdate,
 * deleteAll) record their work in the current Transaction, and callTransacted ends it with commit
 * or rollback. Calling updating() before changing a held entity lets rollback copy back a snapshot
 * instead of reading the database again.
 */
package resto.db;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.google.common.collect.Iterators;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.metadata.ClassResolver;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionManager;
import resto.index.IndexedView;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.LocalRevisionHelper;
import resto.utils.WithLocalRevision;
import resto.utils.log4j.RestoLogger;

/**
 * The entity manager: every root cached entity in memory by id and class, with the indexed views
 * registered on it, and the write transaction.
 * <p>
 * A transaction holds the exclusive context of {@link RestoExecutor} and the thread's Hibernate
 * session; nested calls join it. Entities change in place: {@code updating()} keeps a copy of the
 * committed state, {@code save()}/{@code update()} put the entity into the change set. The commit
 * stamps the change set with the next global revision (parts numbered from 1 in change order),
 * writes it through the loaders (hard deletes also as {@link DeletedEntity} rows), commits the
 * database and then marks the revision committed. A rollback restores every changed entity from
 * its copy (or from the database when it has none) and drops the new ones.
 */
public abstract class AbstractMemoryEntityManager implements EntityManager {
    /**
     * Used only to warn when a rollback cannot restore an entity.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Its exclusive context is held for the whole of a top-level transaction, and its read-only
     * context wraps callTransactedReadonly.
     */
    @NotNull
    private final RestoExecutor executor;
    /**
     * Source of the global revision: commit reads it, adds one and stores the new value before the
     * database commit.
     */
    @NotNull
    private final RevisionDao revisionDao;
    /**
     * Told when a revision begins, then either that it committed (after the database commit) or
     * that it was aborted.
     */
    @NotNull
    private final RevisionManager revisionManager;
    /**
     * Every held entity by id across classes; holding is by identity, so another object with the
     * same id does not count as held.
     */
    private final Map<Guid, CachedEntity> entities = new ConcurrentHashMap<>();
    /** The entities of each concrete class, for lookups by class. */
    private final Map<Class<?>, Map<Guid, CachedEntity>> entitiesByClass = new ConcurrentHashMap<>();
    /**
     * Views keyed by the class they were registered for; forEachView feeds them instances of that
     * class and of its subclasses.
     */
    private final Map<Class<?>, List<IndexedView<Object, ?, ?>>> indexedViews = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so a listener can be added while a commit is iterating over the list.
     */
    private final List<TransactionCommitListener<CachedEntity>> beforeCommitListeners = new CopyOnWriteArrayList<>();
    /** The last local id given out in each class (see {@link PersistedEntity#getLocalId()}). */
    private final Map<Class<?>, Integer> lastLocalIds = new HashMap<>();
    /**
     * The open transaction of this thread, or null; while it is set, nested callTransacted calls
     * join it instead of starting another.
     */
    private final ThreadLocal<Transaction> transaction = new ThreadLocal<>();
    /**
     * Volatile so that other threads see the flag once the subclass sets it after loading.
     */
    private volatile boolean entitiesLoaded;
    /**
     * Defaults to the minimum date until setPeriodSources runs, so until then every date is in the
     * period.
     */
    @NotNull
    private Supplier<Date> periodStart = () -> DateUtils.MIN_DATE;
    @NotNull
    private Supplier<Date> clientPeriodStart = () -> DateUtils.MIN_DATE;

    /** The work of one write transaction. */
    private static final class Transaction {
        /** Saved and updated entities, in the order of their first change. */
        final Set<CachedEntity> changed = new LinkedHashSet<>();
        /**
         * Entities first saved in this transaction: rollback releases them, and deleting one drops
         * it without a DeletedEntity row.
         */
        final Set<CachedEntity> created = new HashSet<>();
        /**
         * Deep copies taken at the first updating() of an entity that existed before; listeners
         * get them as the old states.
         */
        final Map<CachedEntity, ByValue<CachedEntity>> backup = new LinkedHashMap<>();
        /**
         * Held entities that existed before and were released by deleteAll; commit deletes them
         * through their loaders, rollback holds them again.
         */
        final Set<CachedEntity> deleted = new LinkedHashSet<>();
        /**
         * Entities that get() may return in this transaction only, when the cache has nothing
         * under the id.
         */
        final Map<Guid, CachedEntity> nonCached = new HashMap<>();
        /**
         * Entities whose stored revision column alone is set to the commit's revision, by one bulk
         * update per class.
         */
        final List<CachedEntity> revisionBumps = new ArrayList<>();
        /**
         * Set by rollbackCurrentTransaction; callTransacted then rolls back instead of committing,
         * yet still returns the action's result.
         */
        boolean rollbackOnly;
    }

    protected AbstractMemoryEntityManager(@NotNull RestoExecutor executor, @NotNull RevisionDao revisionDao,
                                          @NotNull RevisionManager revisionManager) {
        this.executor = executor;
        this.revisionDao = revisionDao;
        this.revisionManager = revisionManager;
    }

    /** Where {@link #getPeriodStartDate()} and {@link #getClientPeriodStartDate()} come from (the settings entity). */
    public void setPeriodSources(@NotNull Supplier<Date> periodStart, @NotNull Supplier<Date> clientPeriodStart) {
        this.periodStart = periodStart;
        this.clientPeriodStart = clientPeriodStart;
    }

    /**
     * Called by the subclass when the initial load is done; isEntitiesLoaded reports it from then
     * on.
     */
    protected void setEntitiesLoaded() {
        entitiesLoaded = true;
    }

    // ---- the cache

    /** Puts a loaded entity into the cache and its indexed views. */
    protected void hold(@NotNull CachedEntity entity) {
        entities.put(entity.getId(), entity);
        // Keyed by the concrete class, so getAll has to gather every class map whose key is the
        // asked type or a subtype.
        entitiesByClass.computeIfAbsent(entity.getClass(), c -> new ConcurrentHashMap<>()).put(entity.getId(), entity);
        index(entity);
    }

    private void release(@NotNull CachedEntity entity) {
        // The two-argument remove acts only if this very object is held, so releasing another
        // object with the same id leaves the held one and its indexes alone.
        if (entities.remove(entity.getId(), entity)) {
            Map<Guid, CachedEntity> ofClass = entitiesByClass.get(entity.getClass());
            if (ofClass != null) {
                ofClass.remove(entity.getId());
            }
            forEachView(entity, view -> view.unindex(entity));
        }
    }

    private boolean isHeld(@NotNull CachedEntity entity) {
        // A null id means the entity was never saved, and a different object under the same id is
        // not this one.
        return entity.getId() != null && entities.get(entity.getId()) == entity;
    }

    private void index(@NotNull CachedEntity entity) {
        forEachView(entity, view -> view.index(entity));
    }

    private void forEachView(@NotNull CachedEntity entity, @NotNull Consumer<IndexedView<Object, ?, ?>> action) {
        // Each registered class that matches adds its views, so an entity is indexed by the views
        // of every matching supertype as well as its own class.
        indexedViews.forEach((cls, views) -> {
            if (cls.isInstance(entity)) {
                views.forEach(action);
            }
        });
    }

    /** Keeps the view up to date with the entities of the class (and its subclasses), starting with those held now. */
    @SuppressWarnings("unchecked")
    public <T> void addIndexedView(@NotNull Class<T> cls, @NotNull IndexedView<? super T, ?, ?> view) {
        // The view accepts a supertype of T, and forEachView only passes it instances of cls, so
        // the cast to an Object view never lets a wrong type in.
        IndexedView<Object, ?, ?> objectView = (IndexedView<Object, ?, ?>) view;
        indexedViews.computeIfAbsent(cls, c -> new CopyOnWriteArrayList<>()).add(objectView);
        // Catches up with the entities held now; later ones reach the view through hold, onUpdate
        // and rollback.
        getAll(cls).forEach(objectView::index);
    }

    /** Listeners told of each transaction's changes before they are written. */
    public void addBeforeTransactionCommitListener(@NotNull TransactionCommitListener<CachedEntity> listener) {
        beforeCommitListeners.add(listener);
    }

    /**
     * The held entity, else the stored one, read through its loader and held from now on (loaders
     * of a time window keep older entities out of memory until asked for).
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getOrLoadCachedEntity(@NotNull Class<T> cls, @NotNull Guid id) {
        T held = get(cls, id);
        if (held != null) {
            return held;
        }
        CachedEntity loaded = AllEntityLoaders.getEntityLoader(cls).get((Class<CachedEntity>) cls, id);
        if (loaded == null) {
            return null;
        }
        // Held from now on, but a commit that changes it releases it again when its loader does
        // not keep it in memory.
        hold(loaded);
        return cls.cast(loaded);
    }

    @Nullable
    @Override
    public <T> T get(@NotNull Class<T> cls, @NotNull Guid id) {
        CachedEntity entity = entities.get(id);
        if (entity == null) {
            // The non-cached entities are consulted only on a thread with an open transaction, and
            // only when the cache lacks the id.
            Transaction tx = transaction.get();
            entity = tx == null ? null : tx.nonCached.get(id);
        }
        // A held entity of another class gives null rather than an exception; e.g. asking for
        // class A with the id of a B yields null.
        return cls.isInstance(entity) ? cls.cast(entity) : null;
    }

    @NotNull
    @Override
    public <T> T getStrict(@NotNull Class<T> cls, @NotNull Guid id) {
        T entity = get(cls, id);
        if (entity == null) {
            throw RestoException.format("No %s with id %s", cls.getSimpleName(), id);
        }
        return entity;
    }

    @Override
    public boolean contains(@NotNull CachedEntity entity) {
        return isHeld(entity);
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    public <T> Collection<T> getAll(@NotNull Class<T> cls) {
        // Takes the live value views of the matching class maps, so later holds and releases show
        // through them.
        List<Collection<CachedEntity>> parts = entitiesByClass.entrySet().stream()
                .filter(e -> cls.isAssignableFrom(e.getKey()))
                .map(e -> e.getValue().values())
                .collect(Collectors.toList());
        if (parts.size() == 1) {
            return Collections.unmodifiableCollection((Collection<T>) parts.get(0));
        }
        // With no match or several, a lazy view concatenating the parts; size adds them up on each
        // call, but the list of parts is fixed here, so a class first held afterwards does not
        // appear in it.
        return new AbstractCollection<T>() {
            @Override
            public Iterator<T> iterator() {
                return (Iterator<T>) Iterators.unmodifiableIterator(Iterators.concat(parts.stream().map(Collection::iterator).iterator()));
            }

            @Override
            public int size() {
                return parts.stream().mapToInt(Collection::size).sum();
            }
        };
    }

    @NotNull
    @Override
    public <T> List<T> getAllCopy(@NotNull Class<T> cls) {
        return new ArrayList<>(getAll(cls));
    }

    @NotNull
    @Override
    public <T> List<T> getAllNotDeletedCopy(@NotNull Class<T> cls) {
        // Filters on the entity's deleted flag; entities removed by deleteAll are already gone
        // from the cache and never reach this filter.
        return getAll(cls).stream().filter(e -> !((CachedEntity) e).isDeleted()).collect(Collectors.toList());
    }

    @NotNull
    @Override
    public <T> T getSingleton(@NotNull Class<T> cls) {
        List<T> all = getAllNotDeletedCopy(cls);
        // Zero also fails, so callers that may find none should use getOrCreateSingleton.
        if (all.size() != 1) {
            throw RestoException.format("One %s expected, %d found", cls.getSimpleName(), all.size());
        }
        return all.get(0);
    }

    @NotNull
    @Override
    public <T extends CachedEntity> T getOrCreateSingleton(@NotNull Class<T> cls, @NotNull Supplier<T> creator) {
        // The check and the save run under the exclusive context, so two callers of this method
        // cannot both create an instance.
        return callTransacted(() -> {
            List<T> all = getAllNotDeletedCopy(cls);
            if (!all.isEmpty()) {
                // With several instances this throws instead of picking one.
                return getSingleton(cls);
            }
            T entity = creator.get();
            entity.save();
            return entity;
        });
    }

    @NotNull
    @Override
    public <T extends CachedEntity> List<T> getEntitiesByLocalRevision(@NotNull Class<T> cls, long localRevision, int limit) {
        // Keeps only revisions strictly above the given one; e.g. revisions 3, 5 and 7 with
        // localRevision 5 leave only 7. A negative limit makes Stream.limit throw.
        return getAll(cls).stream()
                .filter(e -> LocalRevisionHelper.getLocalRevision(e) > localRevision)
                .sorted(WithLocalRevision.LOCAL_REVISION_COMPARATOR)
                .limit(limit)
                .collect(Collectors.toList());
    }

    @Override
    public boolean isEntitiesLoaded() {
        return entitiesLoaded;
    }

    // ---- periods

    @NotNull
    @Override
    public Date getPeriodStartDate() {
        return periodStart.get();
    }

    @NotNull
    @Override
    public Date getClientPeriodStartDate() {
        return clientPeriodStart.get();
    }

    @Override
    public boolean isInPeriod(@NotNull Date date) {
        // A date equal to the period start counts as inside the period.
        return !date.before(getPeriodStartDate());
    }

    @Override
    public void assertDateInPeriod(@NotNull Date date) {
        if (!isInPeriod(date)) {
            throw new DateBeforePeriodStartException(String.format("Date %tF is before the period start %tF", date, getPeriodStartDate()));
        }
    }

    // ---- transactions

    @Override
    public <T> T callTransacted(@NotNull Supplier<T> action) {
        // A nested call just runs the action; the outer call commits or rolls back all of it, and
        // an exception from the action reaches the outer call.
        if (transaction.get() != null) {
            return action.get();
        }
        // Taken before the Transaction is set, so the thread-local exists only while the lock is
        // held; it throws on a thread that holds only the read-only context.
        executor.enterContext();
        Transaction tx = new Transaction();
        transaction.set(tx);
        try {
            T result;
            try {
                result = action.get();
            } catch (RuntimeException | Error e) {
                // The cache is restored before the exception leaves and before the lock is
                // released, so no other writer sees the failed state.
                rollback(tx);
                throw e;
            }
            if (tx.rollbackOnly) {
                rollback(tx);
            } else {
                commit(tx);
            }
            return result;
        } finally {
            // Runs even when commit or rollback throws, so the thread is never left holding the
            // lock or a stale transaction.
            transaction.remove();
            executor.leaveContext();
        }
    }

    @Override
    public void runTransacted(@NotNull Runnable action) {
        callTransacted(() -> {
            action.run();
            return null;
        });
    }

    @Override
    public void runWithNewTransaction(@NotNull Runnable action) {
        // The thread has one Hibernate session: a transaction of its own cannot start inside another.
        if (transaction.get() != null) {
            throw Exceptions.illegalState("Cannot start a new transaction inside a transaction");
        }
        runTransacted(action);
    }

    @Override
    public <T> T callTransactedReadonly(@NotNull Supplier<T> action) {
        // Waits while a writer holds the exclusive context, so the action never sees a transaction
        // half done; a write transaction cannot then be started inside it.
        executor.enterReadonlyContext();
        try {
            return HibernateSession.execReadonly(action::get);
        } finally {
            executor.leaveReadonlyContext();
        }
    }

    @Override
    public void rollbackCurrentTransaction() {
        requireTransaction().rollbackOnly = true;
    }

    @NotNull
    private Transaction requireTransaction() {
        // The lock is checked first; the thread-local and the lock exist together only inside
        // callTransacted.
        executor.assertInsideContext();
        Transaction tx = transaction.get();
        if (tx == null) {
            throw Exceptions.illegalState("No transaction of the entity manager is open");
        }
        return tx;
    }

    // ---- changes

    @Override
    public void onSave(@NotNull CachedEntity entity) {
        // A transaction is required even for an already held entity, which is then treated as an
        // update.
        Transaction tx = requireTransaction();
        if (isHeld(entity)) {
            onUpdate(entity);
            return;
        }
        // A different object whose id is held is refused; mergeSaveOrUpdate is the way to fold
        // such a copy into the held one.
        if (entities.containsKey(entity.getId())) {
            throw RestoException.format("Cannot save %s: another entity with its id exists", entity);
        }
        if (!entity.getClass().isAnnotationPresent(RootCachedEntity.class)) {
            // Not cached: only its row is written, with the revision of the commit.
            tx.created.add(entity);
            tx.changed.add(entity);
            return;
        }
        // Only root cached entities get timestamps and a local id here, and values already set are
        // kept.
        if (entity instanceof PersistedEntity) {
            PersistedEntity persisted = (PersistedEntity) entity;
            Date now = new Date();
            if (persisted.getCreated() == null) {
                persisted.setCreated(now);
            }
            if (persisted.getModified() == null) {
                persisted.setModified(now);
            }
            EntityCachingPolicy policy = entity.getClass().getAnnotation(EntityCachingPolicy.class);
            // A local id of zero means unassigned; assignment is on without the annotation and can
            // be turned off by it.
            if (persisted.getLocalId() == 0 && (policy == null || policy.autoAssignLocalId())) {
                persisted.setLocalId(nextLocalId(entity.getClass()));
            }
        }
        // Held at once, so lookups see the new entity before the commit writes it.
        hold(entity);
        tx.created.add(entity);
        tx.changed.add(entity);
    }

    private int nextLocalId(@NotNull Class<?> cls) {
        // The first call for a class scans its held entities of exactly that class for the highest
        // local id; later calls count on from the stored value. E.g. held ids 1, 4 and 2 give 5,
        // then 6.
        int last = lastLocalIds.computeIfAbsent(cls, c -> getAll(c).stream()
                .filter(e -> e.getClass() == c)
                .mapToInt(e -> ((PersistedEntity) e).getLocalId())
                .max().orElse(0));
        lastLocalIds.put(cls, last + 1);
        return last + 1;
    }

    @Override
    public void onUpdating(@NotNull CachedEntity entity) {
        // Returns before requiring a transaction, so calling this for an entity that is not held
        // never fails.
        if (!isHeld(entity)) {
            return;
        }
        Transaction tx = requireTransaction();
        // Only the first updating() in a transaction copies, so the backup is the state from
        // before the transaction; new entities need none because rollback drops them.
        if (!tx.created.contains(entity) && !tx.backup.containsKey(entity)) {
            tx.backup.put(entity, ByValue.wrap(XMLConverter.INSTANCE.deepClone(entity)));
        }
    }

    @Override
    public void onUpdate(@NotNull CachedEntity entity) {
        // Non-held entities are skipped; a non-cached row saved in this transaction is already in
        // the change set and is written with its latest state.
        if (!isHeld(entity)) {
            return;
        }
        Transaction tx = requireTransaction();
        tx.changed.add(entity);
        if (entity instanceof PersistedEntity) {
            ((PersistedEntity) entity).setModified(new Date());
        }
        // Reindexed at once, so views reflect the new field values before the commit.
        index(entity);
    }

    @Override
    public void mergeSaveOrUpdate(@NotNull CachedEntity entity) {
        CachedEntity held = entities.get(entity.getId());
        if (held == null) {
            entity.save();
        } else if (held == entity) {
            entity.update();
        } else {
            // A different object with a held id: its state is copied into the held one, which
            // keeps its identity, after updating() has taken the backup.
            held.updating();
            XMLConverter.INSTANCE.copyInto(entity, held);
            held.update();
        }
    }

    /** Held entities are deleted from the cache and the database (clients learn it from a DeletedEntity row); other rows just go. */
    @Override
    public void deleteAll(@NotNull Collection<? extends Entity> toDelete) {
        Transaction tx = requireTransaction();
        for (Entity entity : toDelete) {
            // A held entity leaves the cache and the change set; if this transaction created it,
            // it just vanishes, otherwise it is queued for the hard delete.
            if (entity instanceof CachedEntity && isHeld((CachedEntity) entity)) {
                CachedEntity cached = (CachedEntity) entity;
                release(cached);
                tx.changed.remove(cached);
                if (!tx.created.remove(cached)) {
                    tx.deleted.add(cached);
                }
            } else if (entity instanceof CachedEntity && tx.created.remove(entity)) {
                tx.changed.remove(entity);
            } else {
                // Anything else is deleted through the thread's Hibernate session right away and
                // goes with the session's commit or rollback.
                HibernateSession.get().delete(entity);
            }
        }
    }

    @Override
    public void putNonCachedEntities(@NotNull Map<Guid, ? extends CachedEntity> nonCached) {
        requireTransaction().nonCached.putAll(nonCached);
    }

    @Override
    public void putNonCachedEntitiesToBumpRevision(@NotNull Collection<? extends CachedEntity> toBump) {
        requireTransaction().revisionBumps.addAll(toBump);
    }

    // ---- commit and rollback

    private void commit(@NotNull Transaction tx) {
        // Zero means no revision was taken, which tells the catch block whether there is one to
        // abort.
        int revision = 0;
        try {
            // Listeners run before the emptiness check, so changes they make in this transaction
            // are still written; a throwing listener rolls back everything.
            for (TransactionCommitListener<CachedEntity> listener : beforeCommitListeners) {
                listener.onCommit(Collections.unmodifiableSet(tx.created), Collections.unmodifiableMap(tx.backup),
                        Collections.unmodifiableSet(tx.deleted));
            }
            // A transaction without changes takes no revision but still commits the session, e.g.
            // for rows deleted directly by deleteAll.
            if (!tx.changed.isEmpty() || !tx.deleted.isEmpty() || !tx.revisionBumps.isEmpty()) {
                // Read and increment happen under the exclusive context, so two commits of this
                // manager cannot take the same number.
                revision = revisionDao.getGlobalRevision() + 1;
                revisionManager.begin(revision);
                write(tx, revision);
                revisionDao.updateGlobalRevision(revision);
            }
            HibernateSession.commit();
        } catch (RuntimeException | Error e) {
            if (revision > 0) {
                revisionManager.abort(revision);
            }
            rollback(tx);
            throw e;
        }
        // Changed entities whose loader does not keep them in memory are released after the
        // database commit; getOrLoadCachedEntity reads them back when asked.
        for (CachedEntity entity : tx.changed) {
            if (isHeld(entity) && !loaderOf(entity).isCachedInMemory(entity)) {
                release(entity);
            }
        }
        // Marked committed only after the database commit, so the revision is never reported
        // before its rows are stored.
        if (revision > 0) {
            revisionManager.commit(revision);
        }
    }

    private void write(@NotNull Transaction tx, int revision) {
        // Parts count from 1 in order of first change; e.g. three changed entities get parts 1, 2
        // and 3 of one revision. Deleted and bumped entities get no part.
        int part = 0;
        for (CachedEntity entity : tx.changed) {
            entity.setRevision(revision);
            entity.setRevisionPart(++part);
            // Not held here means a non-cached row saved in this transaction, which goes straight
            // to the session.
            if (!isHeld(entity)) {
                HibernateSession.get().save(entity);
            } else if (tx.created.contains(entity)) {
                loaderOf(entity).save(entity);
            } else {
                loaderOf(entity).update(entity);
            }
        }
        ClassResolver resolver = RestoServiceLocator.get(ClassResolver.class);
        for (CachedEntity entity : tx.deleted) {
            loaderOf(entity).delete(entity);
            // Merge rather than save writes the row whether or not one with its key is already
            // stored.
            HibernateSession.get().merge(new DeletedEntity(entity.getId(), resolver.getName(entity.getClass()), revision));
        }
        // Grouped by data class so that each class needs one bulk update; e.g. five bumps across
        // two classes run two queries.
        Map<Class<?>, List<Guid>> bumps = tx.revisionBumps.stream()
                .collect(Collectors.groupingBy(e -> TypesUtil.toDataClass(e.getClass()), Collectors.mapping(Entity::getId, Collectors.toList())));
        bumps.forEach((cls, ids) -> HibernateSession.get()
                .createQuery("update " + cls.getName() + " set revision = :revision where id in (:ids)")
                .setParameter("revision", revision)
                .setParameterList("ids", ids)
                .executeUpdate());
    }

    private void rollback(@NotNull Transaction tx) {
        // The database is rolled back first; new entities then leave the cache and deleted ones
        // are held and reindexed again.
        HibernateSession.rollback();
        for (CachedEntity entity : tx.created) {
            release(entity);
        }
        for (CachedEntity entity : tx.deleted) {
            hold(entity);
        }
        // Entities touched but not created are restored in place, so references held elsewhere see
        // the committed state again.
        Set<CachedEntity> touched = new LinkedHashSet<>(tx.backup.keySet());
        touched.addAll(tx.changed);
        touched.removeAll(tx.created);
        for (CachedEntity entity : touched) {
            ByValue<CachedEntity> backup = tx.backup.get(entity);
            if (backup != null) {
                XMLConverter.INSTANCE.copyInto(backup.value(), entity);
            } else {
                // Changed without updating(): the committed state is only in the database.
                HibernateSession.execReadonly(() -> {
                    CachedEntity stored = loaderOf(entity).get(entity.getClass(), entity.getId());
                    if (stored != null) {
                        XMLConverter.INSTANCE.copyInto(stored, entity);
                    } else {
                        LOG.warn.format("Cannot restore %s on rollback: it is not in the database", entity);
                    }
                });
            }
            // Reindexed after restoring, so views match the restored values.
            index(entity);
        }
    }

    @SuppressWarnings("unchecked")
    @NotNull
    private static CachedEntityLoader<CachedEntity> loaderOf(@NotNull CachedEntity entity) {
        // The loader is looked up by the entity's concrete class.
        return (CachedEntityLoader<CachedEntity>) AllEntityLoaders.getEntityLoader(entity.getClass());
    }
}
