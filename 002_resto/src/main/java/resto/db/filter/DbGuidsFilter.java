package resto.db.filter;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

import resto.db.Entity;
import resto.db.Guid;

/**
 * Ids that a quick "might be in the database" answer named but the database turned out not to
 * hold (false positives), kept for the life of the server.
 */
public final class DbGuidsFilter {

    private static final Set<Guid> FALSE_POSITIVE_GUIDS = ConcurrentHashMap.newKeySet();

    private DbGuidsFilter() {
    }

    public static void addFalsePositiveGuids(@NotNull Collection<? extends Entity> notInDb) {
        notInDb.forEach(entity -> FALSE_POSITIVE_GUIDS.add(entity.getId()));
    }
}
