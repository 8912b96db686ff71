package resto.db;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.loaders.PersistedEntityLoader;
import resto.db.metadata.ClassResolver;
import resto.db.metadata.ClassesRegistry;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionManager;
import resto.utils.log4j.RestoLogger;

/** The entity manager of the server: its cache is filled from the database at start ({@link #loadAll()}). */
public class DbEntityManager extends AsyncEntityManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final ClassesRegistry classesRegistry;

    public DbEntityManager(@NotNull RestoExecutor executor, @NotNull RevisionDao revisionDao, @NotNull RevisionManager revisionManager,
                           @NotNull ClassesRegistry classesRegistry) {
        super(executor, revisionDao, revisionManager);
        this.classesRegistry = classesRegistry;
    }

    /**
     * Loads every root cached entity of the build. Persisted entities are read first, all in one
     * conversion context, so that references between them resolve whatever the order of the rows;
     * then the Hibernate classes through their loaders, in {@link DependsOn} order. Entities the
     * persisted ones refer to but no loader brought (older than a loader's window) are read one by
     * one at the end.
     */
    public void loadAll() {
        HibernateSession.execReadonly(() -> {
            UpdatableConversionContext context = UpdatableConversionContext.newInstance(this);
            List<Class<?>> loadedClasses = getLoadedClasses();
            loadPersisted(loadedClasses, context);
            Map<Guid, CachedEntity> standIns = new HashMap<>();
            context.getUninitializedEntities().forEach(e -> standIns.put(e.getId(), e));
            for (Class<?> cls : loadedClasses) {
                if (PersistedEntity.class.isAssignableFrom(cls)) {
                    continue;
                }
                CachedEntityLoader<?> loader = AllEntityLoaders.getEntityLoader(cls);
                if (!loader.isCacheable()) {
                    continue;
                }
                int count = 0;
                for (CachedEntity entity : loader.loadAll()) {
                    if (get(CachedEntity.class, entity.getId()) == null) {
                        holdLoaded(entity, standIns, context);
                        count++;
                    }
                }
                LOG.debug.format("Loaded %d %s", count, cls.getSimpleName());
            }
            for (CachedEntity standIn : new ArrayList<>(context.getUninitializedEntities())) {
                CachedEntity stored = PersistedEntity.class.isAssignableFrom(standIn.getClass()) ? null
                        : AllEntityLoaders.getEntityLoader(standIn.getClass()).get(standIn.getClass(), standIn.getId());
                if (stored == null) {
                    LOG.warn.format("Referenced entity not found: %s %s", standIn.getClass().getSimpleName(), standIn.getId());
                } else {
                    holdLoaded(stored, standIns, context);
                }
            }
        });
        setEntitiesLoaded();
    }

    private void loadPersisted(@NotNull List<Class<?>> loadedClasses, @NotNull UpdatableConversionContext context) {
        ClassResolver resolver = RestoServiceLocator.get(ClassResolver.class);
        Map<String, Class<?>> persistedByName = new LinkedHashMap<>();
        for (Class<?> cls : loadedClasses) {
            if (PersistedEntity.class.isAssignableFrom(cls)) {
                persistedByName.put(resolver.getName(cls), cls);
                // A family is stored under the names of its concrete classes.
                if (cls.getAnnotation(RootCachedEntity.class).inheritance()) {
                    classesRegistry.getSubClasses(cls).stream()
                            .filter(sub -> !Modifier.isAbstract(sub.getModifiers()))
                            .forEach(sub -> persistedByName.put(resolver.getName(sub), sub));
                }
            }
        }
        int count = 0;
        for (EntityRecord record : PersistedEntityLoader.loadRecords(persistedByName.values())) {
            Class<?> cls = persistedByName.get(record.getType());
            hold((CachedEntity) XMLConverter.INSTANCE.fromXmlString(cls, record.getXml(), context,
                    EntitiesCutoffStrategies.getByValueCachedEntityStrategy()));
            count++;
        }
        LOG.info.format("Loaded %d persisted entities", count);
    }

    /** A loaded entity that persisted ones already refer to (through a stand-in) is held as that stand-in. */
    private void holdLoaded(@NotNull CachedEntity entity, @NotNull Map<Guid, CachedEntity> standIns,
                            @NotNull UpdatableConversionContext context) {
        CachedEntity standIn = standIns.remove(entity.getId());
        if (standIn != null) {
            XMLConverter.INSTANCE.copyInto(entity, standIn);
            context.onInitialized(standIn);
            entity = standIn;
        }
        hold(entity);
    }

    /**
     * The classes loaded each by one loader: concrete classes carrying {@link RootCachedEntity}, or
     * the annotated class of a family loaded with inheritance; dependencies first.
     */
    @NotNull
    private List<Class<?>> getLoadedClasses() {
        Set<Class<?>> loaded = new LinkedHashSet<>();
        classesRegistry.getAnnotatedClasses(RootCachedEntity.class).stream()
                .sorted(Comparator.comparing(Class::getName))
                .forEach(cls -> addLoadedClass(cls, loaded, new LinkedHashSet<>()));
        return new ArrayList<>(loaded);
    }

    private void addLoadedClass(@NotNull Class<?> cls, @NotNull Set<Class<?>> loaded, @NotNull Set<Class<?>> visiting) {
        Class<?> loadedClass = AllEntityLoaders.getLoadedClass(cls);
        boolean family = loadedClass.getAnnotation(RootCachedEntity.class).inheritance();
        if (loaded.contains(loadedClass) || !visiting.add(loadedClass) || !family && Modifier.isAbstract(loadedClass.getModifiers())) {
            return;
        }
        DependsOn dependsOn = loadedClass.getAnnotation(DependsOn.class);
        if (dependsOn != null) {
            for (Class<?> dependency : dependsOn.value()) {
                if (dependency.isAnnotationPresent(RootCachedEntity.class)) {
                    addLoadedClass(dependency, loaded, visiting);
                }
            }
        }
        loaded.add(loadedClass);
    }
}
