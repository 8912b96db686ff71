package resto.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * A list of listeners of interface T with a multicaster: a T that passes every call on to each
 * listener in the order they were added. Safe to add listeners while events are fired.
 */
public final class Listeners<T> {

    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T multicaster;

    private Listeners(@NotNull Class<T> listenerInterface) {
        multicaster = listenerInterface.cast(Proxy.newProxyInstance(listenerInterface.getClassLoader(),
                new Class<?>[]{listenerInterface}, (proxy, method, args) -> fire(proxy, method, args)));
    }

    @NotNull
    public static <T> Listeners<T> create(@NotNull Class<T> listenerInterface) {
        return new Listeners<>(listenerInterface);
    }

    /** Calls made on it reach every listener; a listener's exception stops the call and is rethrown. */
    @NotNull
    public T getMulticaster() {
        return multicaster;
    }

    public void addListener(@NotNull T listener) {
        listeners.add(listener);
    }

    private Object fire(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "Multicaster" + listeners;
            }
        }
        for (T listener : listeners) {
            try {
                method.invoke(listener, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        return null;
    }
}
