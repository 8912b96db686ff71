/*
 * Maps each remote service name to a ServiceCaller built for its annotated class, filled lazily on
 * the first lookup and then read without locking. Both public methods go through services(), which
 * takes the ClassesRegistry from RestoServiceLocator, so that registry must be registered before
 * the first call.
 */
package resto.rpc;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.metadata.ClassesRegistry;

/**
 * The remote services of the build: every {@link RemoteService} class the registered
 * {@link ClassesRegistry} holds, found on first use.
 */
public enum ServicesRegistry {
    INSTANCE;

    /**
     * Null until the first lookup; volatile so a thread reading it without the lock sees the
     * finished map once it is assigned.
     */
    private volatile Map<String, ServiceCaller<?>> services;

    @NotNull
    public Collection<ServiceCaller<?>> getServices() {
        return services().values();
    }

    @Nullable
    public ServiceCaller<?> getServiceCaller(@NotNull String name) {
        return services().get(name);
    }

    @NotNull
    private Map<String, ServiceCaller<?>> services() {
        Map<String, ServiceCaller<?>> result = services;
        if (result == null) {
            synchronized (this) {
                // Checked again under the lock so two threads that both saw null do not scan
                // twice.
                if (services == null) {
                    services = find(RestoServiceLocator.get(ClassesRegistry.class));
                }
                result = services;
            }
        }
        return result;
    }

    @NotNull
    private static Map<String, ServiceCaller<?>> find(@NotNull ClassesRegistry registry) {
        Map<String, ServiceCaller<?>> result = new LinkedHashMap<>();
        for (Class<?> cls : registry.getAnnotatedClasses(RemoteService.class)) {
            String name = cls.getAnnotation(RemoteService.class).name();
            // put returns the caller already stored under the name, so a second class with the
            // same name fails the scan; the field then stays null and the next lookup scans again.
            if (result.put(name, new ServiceCaller<>(cls)) != null) {
                throw RestoException.format("Remote service '%s' is defined twice", name);
            }
        }
        return Collections.unmodifiableMap(result);
    }
}
