/*
 * Keeps persisted entities as XML documents in EntityRecord rows, keyed by entity id and tagged
 * with a type name from ClassResolver. Loading reads the records of a type and converts each
 * document into the entity class. Saving merges a freshly built record, so save and update are the
 * same upsert. Deleting removes the record when one exists.
 */
package resto.db.loaders;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.db.metadata.ClassResolver;

/** Loads persisted entities from their XML rows in table {@code entity}. */
public class PersistedEntityLoader<T extends PersistedEntity> extends CachedEntityLoader<T> {

    /**
     * Leaves entityClass unset; AllEntityLoaders fills it in after construction.
     */
    public PersistedEntityLoader() {
    }

    /** The rows of the given classes (simple names). */
    @NotNull
    public static List<EntityRecord> loadRecords(@NotNull Collection<Class<?>> classes) {
        ClassResolver resolver = RestoServiceLocator.get(ClassResolver.class);
        // Rows are matched by the resolver's name for each class, not by the Java class name.
        List<String> names = classes.stream().map(resolver::getName).collect(Collectors.toList());
        return HibernateSession.execReadonly(() -> TypedCriteria.forClass(EntityRecord.class).add(EntityRecord.TYPE.isIn(names)).list());
    }

    @NotNull
    @Override
    public Collection<T> loadAll() {
        // Only rows tagged with entityClass's own name are read. Subclasses that resolve to other
        // names are not included.
        return loadRecords(List.of(entityClass)).stream()
                .map(record -> XMLConverter.INSTANCE.fromXmlString(entityClass, record.getXml()))
                .collect(Collectors.toList());
    }

    @Nullable
    @Override
    public <E extends CachedEntity> E get(@NotNull Class<E> cls, @NotNull Guid id) {
        // Looks the record up by primary key alone. The type column is not checked, and cls
        // decides which class the document is read as.
        EntityRecord record = HibernateSession.exec(() -> HibernateSession.get().get(EntityRecord.class, id));
        return record == null ? null : XMLConverter.INSTANCE.fromXmlString(cls, record.getXml());
    }

    @Override
    public void save(@NotNull T entity) {
        // Because merge inserts a new id and overwrites an existing one, save can simply delegate.
        update(entity);
    }

    @Override
    public void update(@NotNull T entity) {
        String type = RestoServiceLocator.get(ClassResolver.class).getName(entity.getClass());
        // Serializes with the runtime class, so the fields of subclasses are written too.
        String xml = XMLConverter.INSTANCE.getXml(entity.getClass(), entity);
        // Merge copies the new record's state into the session, and the record object itself stays
        // detached.
        HibernateSession.get().merge(new EntityRecord(entity.getId(), type, entity.getRevision(), xml));
    }

    /** A hard delete (the entity manager then writes the DeletedEntity row). */
    @Override
    public void delete(@NotNull T entity) {
        Session session = HibernateSession.get();
        // Reading the row first makes deleting an id with no row a no-op instead of an error.
        EntityRecord record = session.get(EntityRecord.class, entity.getId());
        if (record != null) {
            session.delete(record);
        }
    }
}
