package resto.db;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import resto.core.RestoServiceLocator;
import resto.db.metadata.ClassResolver;
import resto.db.metadata.ClassesRegistry;

/**
 * Test double of the entity manager: entities held in a map by id, no transactions; it answers
 * get, contains and save, and ignores updating and update.
 */
public final class TestEntityManager {
    private static ClassResolver resolver;

    private TestEntityManager() {
    }

    /** Registers a new empty manager (and the class names of the build); returns its entities. */
    public static synchronized Map<Guid, CachedEntity> register() {
        if (resolver == null) {
            resolver = new ClassResolver(new ClassesRegistry());
        }
        RestoServiceLocator.register(ClassResolver.class, resolver);
        Map<Guid, CachedEntity> entities = new LinkedHashMap<>();
        RestoServiceLocator.register(EntityManager.class, (EntityManager) Proxy.newProxyInstance(
                TestEntityManager.class.getClassLoader(), new Class<?>[]{EntityManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "get":
                            Object entity = entities.get((Guid) args[1]);
                            return ((Class<?>) args[0]).isInstance(entity) ? entity : null;
                        case "contains":
                            return entities.get(((Entity) args[0]).getId()) == args[0];
                        case "onSave":
                            entities.put(((Entity) args[0]).getId(), (CachedEntity) args[0]);
                            return null;
                        case "onUpdating":
                        case "onUpdate":
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                }));
        return entities;
    }
}
