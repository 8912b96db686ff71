package resto.utils.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.google.common.primitives.Primitives;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.TypesUtil;
import resto.db.XMLConverter;
import resto.db.metadata.ClassMetaData;
import resto.db.metadata.ClassResolver;
import resto.utils.Pair;

/**
 * Reflection over the data classes: fields, classes by name, and comparing and copying objects by
 * their persistent fields.
 */
public final class ReflectionUtil {
    private ReflectionUtil() {
    }

    /** The field declared in the class, made accessible. @throws RestoException if there is none */
    @NotNull
    public static Field getDeclaredField(@NotNull Class<?> cls, @NotNull String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw RestoException.wrap(e).format("%s has no field %s", cls.getName(), name);
        }
    }

    /** The classes of stored names (see {@link ClassResolver}). */
    @NotNull
    public static List<Class<?>> getClasses(@NotNull Collection<String> names) {
        ClassResolver resolver = RestoServiceLocator.get(ClassResolver.class);
        return names.stream().<Class<?>>map(resolver::forName).collect(Collectors.toList());
    }

    public static boolean isPrimitiveWrapper(@NotNull Class<?> cls) {
        return Primitives.isWrapperType(cls);
    }

    /**
     * The fields whose values differ between two objects of the same class, with the first and
     * the second value; null if the objects are not of the same class.
     *
     * @param byValue compare values other than entities by their content (persistent fields,
     *                items, entries) rather than by their equals; entities always compare by id
     */
    @Nullable
    public static Map<Field, Pair<Object, Object>> byValueFullDiff(@NotNull Object first, @NotNull Object second,
                                                                   @NotNull Collection<Field> fields, boolean byValue) {
        if (TypesUtil.getDataClass(first) != TypesUtil.getDataClass(second)) {
            return null;
        }
        Map<Field, Pair<Object, Object>> diff = new LinkedHashMap<>();
        for (Field field : fields) {
            Object a = get(field, first);
            Object b = get(field, second);
            if (!(byValue ? contentEquals(a, b) : Objects.equals(a, b))) {
                diff.put(field, new Pair<>(a, b));
            }
        }
        return diff;
    }

    /**
     * Overwrites the target's persistent fields with deep copies of the source's, bypassing the
     * entity's change tracking; entities referenced stay the same instances.
     */
    public static void unsafeDeepCopy(@NotNull Object source, @NotNull Object target) {
        XMLConverter.INSTANCE.copyInto(source, target);
    }

    @Nullable
    private static Object get(@NotNull Field field, @NotNull Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean contentEquals(@Nullable Object a, @Nullable Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Entity || b instanceof Entity) {
            return a.equals(b);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof List && b instanceof List || a.getClass().isArray() && b.getClass().isArray()) {
            Iterator<?> i = iterate(a);
            Iterator<?> j = iterate(b);
            while (i.hasNext() && j.hasNext()) {
                if (!contentEquals(i.next(), j.next())) {
                    return false;
                }
            }
            return !i.hasNext() && !j.hasNext();
        }
        if (a instanceof Collection && b instanceof Collection) {
            Collection<?> c = (Collection<?>) b;
            return ((Collection<?>) a).size() == c.size() && ((Collection<?>) a).stream().allMatch(x -> containsContent(c, x));
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) b;
            return ((Map<?, ?>) a).size() == m.size() && ((Map<?, ?>) a).entrySet().stream().allMatch(e ->
                    m.entrySet().stream().anyMatch(f -> contentEquals(e.getKey(), f.getKey()) && contentEquals(e.getValue(), f.getValue())));
        }
        Class<?> cls = TypesUtil.getDataClass(a);
        if (cls != TypesUtil.getDataClass(b)) {
            return false;
        }
        if (cls.getName().startsWith("java.") || cls.isEnum() || a instanceof Comparable) {
            return a.equals(b);
        }
        for (Field field : ClassMetaData.getMetaData(cls).getPersistentFields()) {
            if (!contentEquals(get(field, a), get(field, b))) {
                return false;
            }
        }
        return true;
    }

    private static boolean containsContent(@NotNull Collection<?> collection, @Nullable Object value) {
        return collection.contains(value) || collection.stream().anyMatch(x -> contentEquals(x, value));
    }

    @NotNull
    private static Iterator<?> iterate(@NotNull Object listOrArray) {
        if (listOrArray instanceof List) {
            return ((List<?>) listOrArray).iterator();
        }
        return java.util.stream.IntStream.range(0, Array.getLength(listOrArray)).mapToObj(i -> Array.get(listOrArray, i)).iterator();
    }
}
