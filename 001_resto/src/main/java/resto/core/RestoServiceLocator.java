package resto.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/**
 * The process-wide registry of services, filled by the server start: services by the class (or
 * interface) they are asked for, and a few beans by name.
 */
public final class RestoServiceLocator {
    /** Set by the start when the server runs on a database (rather than without one, as in some tests). */
    public static volatile boolean DB_MODE;

    private static final RestoServiceLocator INSTANCE = new RestoServiceLocator();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final Map<String, Object> beans = new ConcurrentHashMap<>();

    private RestoServiceLocator() {
    }

    @NotNull
    public static RestoServiceLocator getInstance() {
        return INSTANCE;
    }

    /** @throws RestoException if no service was registered for {@code type} */
    @NotNull
    public static <T> T get(@NotNull Class<T> type) {
        Object service = INSTANCE.services.get(type);
        if (service == null) {
            throw RestoException.format("Service not registered: %s", type.getName());
        }
        return type.cast(service);
    }

    /** Registers (or replaces) the service answered for {@code type}. */
    public static <T> void register(@NotNull Class<T> type, @NotNull T service) {
        INSTANCE.services.put(type, type.cast(service));
    }

    /** Registers (or replaces) a bean looked up by name. */
    public static void register(@NotNull String name, @NotNull Object bean) {
        INSTANCE.beans.put(name, bean);
    }

    /** @throws RestoException if no bean of that name was registered */
    @NotNull
    public <T> T getService(@NotNull Class<T> type, @NotNull String name) {
        Object bean = beans.get(name);
        if (bean == null) {
            throw RestoException.format("Bean not registered: %s", name);
        }
        return type.cast(bean);
    }
}
