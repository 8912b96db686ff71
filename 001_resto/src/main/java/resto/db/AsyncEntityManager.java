package resto.db;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoExecutor;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionManager;

/**
 * The entity manager seen as a cache in front of the database. Commits reach the database before
 * they return, so nothing here waits for a flush.
 */
public abstract class AsyncEntityManager extends AbstractMemoryEntityManager {

    protected AsyncEntityManager(@NotNull RestoExecutor executor, @NotNull RevisionDao revisionDao, @NotNull RevisionManager revisionManager) {
        super(executor, revisionDao, revisionManager);
    }

    /** The entities of the class held in memory (for loaders of a time window, only those of the window). */
    @NotNull
    public <T> Collection<T> getAllCached(@NotNull Class<T> cls) {
        return getAll(cls);
    }
}
