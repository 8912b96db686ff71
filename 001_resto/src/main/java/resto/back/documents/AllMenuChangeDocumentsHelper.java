package resto.back.documents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;

/**
 * The menu change documents starting from a date on (those a menu from the date overlaps): those
 * the entity manager holds, those of the database (the manager may hold only the recent ones), and
 * the two combined.
 */
public final class AllMenuChangeDocumentsHelper {
    private AllMenuChangeDocumentsHelper() {
    }

    /** The stored documents with the status starting at the date or later. */
    @NotNull
    public static List<TreeMenuChangeDocument> loadAllDb(@NotNull Date date, @NotNull DocumentStatus status) {
        return HibernateSession.execReadonly(() -> TypedCriteria.forClass(TreeMenuChangeDocument.class)
                .add(HibernateUtil.and(AbstractDocument.DATE_INCOMING.greaterOrEquals(date), AbstractDocument.STATUS.isEqualTo(status)))
                .list());
    }

    /** The held documents with the status starting at the date or later. */
    @NotNull
    public static List<TreeMenuChangeDocument> loadAllEm(@NotNull Date date, @NotNull DocumentStatus status) {
        return loadEm(date, status);
    }

    /** The held documents of any status starting at the date or later. */
    @NotNull
    public static List<TreeMenuChangeDocument> loadAllFromDateEm(@NotNull Date date) {
        return loadEm(date, null);
    }

    @NotNull
    private static List<TreeMenuChangeDocument> loadEm(@NotNull Date date, @Nullable DocumentStatus status) {
        return RestoServiceLocator.get(EntityManager.class).getAll(TreeMenuChangeDocument.class).stream()
                .filter(document -> !document.getDateIncoming().before(date) && (status == null || document.getStatus() == status))
                .collect(Collectors.toList());
    }

    /** Both lists as one, a held document replacing its stored state; deep copies when asked. */
    @NotNull
    public static List<TreeMenuChangeDocument> combineEmAndDbDocuments(@NotNull Collection<TreeMenuChangeDocument> emDocuments,
                                                                       @NotNull Collection<TreeMenuChangeDocument> dbDocuments,
                                                                       boolean clone) {
        Map<Guid, TreeMenuChangeDocument> documents = new LinkedHashMap<>();
        dbDocuments.forEach(document -> documents.put(document.getId(), document));
        emDocuments.forEach(document -> documents.put(document.getId(), document));
        List<TreeMenuChangeDocument> result = new ArrayList<>(documents.values());
        return clone ? new ArrayList<>(XMLConverter.INSTANCE.deepCloneParallel(result, true)) : result;
    }
}
