package resto.db.loaders;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.RootCachedEntity;

/**
 * The loader of each root cached entity class, built once from its {@link RootCachedEntity}. A
 * class annotated with {@code inheritance = true} shares one loader with its subclasses; otherwise
 * every class carrying the (inherited) annotation has a loader of its own.
 */
public final class AllEntityLoaders {
    private static final Map<Class<?>, CachedEntityLoader<?>> LOADERS = new ConcurrentHashMap<>();

    private AllEntityLoaders() {
    }

    @NotNull
    public static CachedEntityLoader<?> getEntityLoader(@NotNull Class<?> cls) {
        return LOADERS.computeIfAbsent(getLoadedClass(cls), AllEntityLoaders::createLoader);
    }

    /**
     * The class whose loader serves {@code cls}: the class declaring the annotation when it asks
     * for inheritance, else {@code cls} itself.
     */
    @NotNull
    public static Class<?> getLoadedClass(@NotNull Class<?> cls) {
        RootCachedEntity annotation = cls.getAnnotation(RootCachedEntity.class);
        if (annotation == null) {
            throw RestoException.format("%s is not a root cached entity", cls.getName());
        }
        if (!annotation.inheritance()) {
            return cls;
        }
        Class<?> declaring = cls;
        while (declaring.getDeclaredAnnotation(RootCachedEntity.class) == null) {
            declaring = declaring.getSuperclass();
        }
        return declaring;
    }

    /** Whether all entities of the class may be loaded into memory, whatever their time window (replication setting). */
    public static boolean isForceLoadClass(@NotNull Class<?> cls) {
        return RestoServiceLocator.get(RestoProperties.class).getReplicationForceLoadClasses().contains(cls.getSimpleName());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @NotNull
    private static CachedEntityLoader<?> createLoader(@NotNull Class<?> cls) {
        Class<?> loaderClass = cls.getAnnotation(RootCachedEntity.class).loader();
        try {
            CachedEntityLoader loader;
            Constructor<?> constructor;
            try {
                constructor = loaderClass.getDeclaredConstructor(Class.class);
                constructor.setAccessible(true);
                loader = (CachedEntityLoader) constructor.newInstance(cls);
            } catch (NoSuchMethodException e) {
                constructor = loaderClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                loader = (CachedEntityLoader) constructor.newInstance();
            }
            if (loader.entityClass == null) {
                loader.entityClass = (Class<CachedEntity>) cls;
            }
            return loader;
        } catch (ReflectiveOperationException e) {
            throw RestoException.wrap(e).format("Cannot create loader %s for %s", loaderClass.getName(), cls.getName());
        }
    }
}
