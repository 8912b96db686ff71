package resto.replication;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.db.CachedEntity;
import resto.utils.log4j.RestoLogger;

/**
 * Ends the first pass of an import: these entities must be loaded from the database (outside the
 * transaction) before the import can run again.
 */
public class ReplicationPreloadRequiredException extends RestoException {

    @NotNull
    private final Set<CachedEntity> preloadEntities;
    @NotNull
    private final Set<CachedEntity> uninitializedEntities;

    public ReplicationPreloadRequiredException(@NotNull Set<CachedEntity> preloadEntities,
                                               @NotNull Set<CachedEntity> uninitializedEntities,
                                               @NotNull RestoLogger logger) {
        super(String.format("Entities preload required: %s, uninitialized: %s",
                counts(preloadEntities), counts(uninitializedEntities)));
        this.preloadEntities = preloadEntities;
        this.uninitializedEntities = uninitializedEntities;
        if (logger.isTraceEnabled()) {
            logger.trace.format("Entities to preload: %s", preloadEntities);
        }
    }

    @NotNull
    private static String counts(@NotNull Collection<CachedEntity> entities) {
        Map<String, ? extends Collection<?>> byClass = entities.stream()
                .collect(Collectors.groupingBy(e -> e.getClass().getSimpleName()));
        return EntityUtil.formatEntitiesCounts(byClass);
    }

    /** The entities of the import (created or only referenced) whose stored state is needed. */
    @NotNull
    public Set<CachedEntity> getPreloadEntities() {
        return preloadEntities;
    }

    /** Those of them only referenced, so far known by id only. */
    @NotNull
    public Set<CachedEntity> getUninitializedEntities() {
        return uninitializedEntities;
    }
}
