/*
 * Indexes, once at construction, each static @Op method declared by a service class under its
 * method name. Lookups by name then return the matching method caller, or null when the class has
 * no operation of that name. Construction fails on a non-static @Op method or on two operations
 * sharing one name.
 */
package resto.rpc;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.Op;

/** The operations of one {@link RemoteService} class: its static {@link Op} methods, by name. */
public class ServiceCaller<T> {
    @NotNull
    private final Class<T> serviceClass;
    private final Map<String, ServiceMethodCaller> methods = new HashMap<>();

    ServiceCaller(@NotNull Class<T> serviceClass) {
        this.serviceClass = serviceClass;
        // Only methods declared on this class itself are scanned; inherited ones are not served.
        for (Method method : serviceClass.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(Op.class)) {
                continue;
            }
            if (!Modifier.isStatic(method.getModifiers())) {
                throw RestoException.format("Operation %s must be static", method);
            }
            // put returns the previous entry, so overloads sharing a name are refused instead of
            // silently replacing one another.
            if (methods.put(method.getName(), new ServiceMethodCaller(method)) != null) {
                throw RestoException.format("Operation %s.%s is defined twice", serviceClass.getSimpleName(), method.getName());
            }
        }
    }

    @NotNull
    public Class<T> getServiceClass() {
        return serviceClass;
    }

    @Nullable
    public ServiceMethodCaller getMethodCaller(@NotNull String methodName) {
        return methods.get(methodName);
    }
}
