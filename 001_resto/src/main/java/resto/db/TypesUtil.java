package resto.db;

import org.hibernate.proxy.HibernateProxy;
import org.jetbrains.annotations.NotNull;

/**
 * The classes objects are stored and sent as.
 */
public final class TypesUtil {
    private TypesUtil() {
    }

    /** The class of the object, or of the entity behind a Hibernate proxy, or the enum of a constant with a body. */
    @SuppressWarnings("unchecked")
    @NotNull
    public static <T> Class<T> getDataClass(@NotNull T obj) {
        return (Class<T>) toDataClass(obj.getClass());
    }

    /** The class itself, or the entity class of a Hibernate proxy class, or the enum of a constant's class. */
    @NotNull
    public static Class<?> toDataClass(@NotNull Class<?> cls) {
        while (HibernateProxy.class.isAssignableFrom(cls)) {
            cls = cls.getSuperclass();
        }
        Class<?> superclass = cls.getSuperclass();
        return superclass != null && superclass.isEnum() ? superclass : cls;
    }
}
