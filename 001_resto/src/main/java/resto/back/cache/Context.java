package resto.back.cache;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityCachingPolicy;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.metadata.ClassesRegistry;

/**
 * The persisted entity classes each client type receives in its updates: every concrete root
 * cached one but those whose {@link EntityCachingPolicy#excludeFrom()} names the client type (or
 * {@code "ALL"}: no client).
 */
public final class Context {
    private static final String ALL = "ALL";

    private Context() {
    }

    @NotNull
    public static Set<Class<? extends PersistedEntity>> getIncludedTypes(@Nullable String clientType) {
        return RestoServiceLocator.get(ClassesRegistry.class).getAnnotatedClasses(RootCachedEntity.class).stream()
                .filter(cls -> PersistedEntity.class.isAssignableFrom(cls) && !Modifier.isAbstract(cls.getModifiers()))
                .filter(cls -> !isExcluded(cls, clientType))
                .map(cls -> cls.asSubclass(PersistedEntity.class))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** The included types that are (or extend) one of the classes. */
    @NotNull
    public static Set<Class<? extends PersistedEntity>> filterClassesForClient(@NotNull Collection<Class<?>> classes, @Nullable String clientType) {
        return getIncludedTypes(clientType).stream()
                .filter(type -> classes.stream().anyMatch(cls -> cls.isAssignableFrom(type)))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static boolean isExcluded(@NotNull Class<?> cls, @Nullable String clientType) {
        EntityCachingPolicy policy = cls.getAnnotation(EntityCachingPolicy.class);
        return policy != null && (Arrays.asList(policy.excludeFrom()).contains(ALL)
                || clientType != null && Arrays.asList(policy.excludeFrom()).contains(clientType));
    }
}
