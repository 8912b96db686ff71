/*
 * Reads documents through the memory entity manager, either one by id, loading it into the cache
 * when absent, or as a date range. A range read queries stored rows first and then lays the held
 * documents over them by id, so a held document wins over its stored state. The merged values then
 * go through XMLConverter.deepCloneParallel.
 */
package resto.back.documents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.index.IntervalCriteria;

/** Reads documents whether the entity manager holds them or only the database has them. */
public class DocumentsDao {
    @NotNull
    private final AbstractMemoryEntityManager entityManager;

    public DocumentsDao(@NotNull AbstractMemoryEntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /** The stored document; null if none. */
    @Nullable
    public <T extends AbstractDocument<?>> T getDocument(@NotNull Class<T> cls, @NotNull Guid id) {
        return entityManager.getOrLoadCachedEntity(cls, id);
    }

    /**
     * Copies of the documents of the class dated within the interval: the held ones as held, the
     * others as stored.
     */
    @NotNull
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsCopy(@NotNull Class<T> cls, @NotNull IntervalCriteria<Date> interval) {
        Map<Guid, T> documents = new LinkedHashMap<>();
        // Stored rows go in first. A held document put later under the same id replaces the value
        // but keeps that id's first position in the LinkedHashMap.
        HibernateSession.execReadonly(() -> TypedCriteria.forClass(cls).add(AbstractDocument.DATE_INCOMING.satisfies(interval)).list())
                .forEach(document -> documents.put(document.getId(), document));
        for (T held : entityManager.getAll(cls)) {
            // Held documents are filtered in memory with isWithin, so its bound rules decide which
            // held copies join the stored ones.
            if (isWithin(held.getDateIncoming(), interval)) {
                documents.put(held.getId(), held);
            }
        }
        return new ArrayList<>(XMLConverter.INSTANCE.deepCloneParallel(documents.values(), true));
    }

    /**
     * Example: with from = T exclusive, a date equal to T fails and any later date passes. With
     * from inclusive, T passes. A null bound leaves that side open.
     */
    private static boolean isWithin(@NotNull Date date, @NotNull IntervalCriteria<Date> interval) {
        Date from = interval.getFrom();
        Date to = interval.getTo();
        return (from == null || (interval.isFromInclusive() ? !date.before(from) : date.after(from)))
                && (to == null || (interval.isToInclusive() ? !date.after(to) : date.before(to)));
    }
}
