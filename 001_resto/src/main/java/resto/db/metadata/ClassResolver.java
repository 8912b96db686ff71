package resto.db.metadata;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DataClass;
import resto.db.DataClassEntityField;
import resto.db.Entity;
import resto.db.OldName;
import resto.db.TypesUtil;

/**
 * Class names as stored and sent: the simple name of a class (the {@code cls} attribute of the
 * XML, the {@code type} of the {@code entity} table). Simple names are unique among the entity and
 * data classes; where another class shares one, the entity or data class wins.
 */
public class ClassResolver {
    /** JDK value and collection classes that may stand where the declared type does not tell them. */
    private static final List<Class<?>> JDK_CLASSES = List.of(String.class, Boolean.class, Character.class,
            Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class,
            BigDecimal.class, BigInteger.class, Date.class, UUID.class,
            ArrayList.class, LinkedHashSet.class, LinkedHashMap.class);

    private final Map<String, Class<?>> byName = new HashMap<>();
    private final Set<String> ambiguous = new HashSet<>();

    public ClassResolver(@NotNull ClassesRegistry registry) {
        JDK_CLASSES.forEach(c -> byName.put(c.getSimpleName(), c));
        Map<String, Class<?>> oldNames = new HashMap<>();
        for (Class<?> cls : registry.getClasses()) {
            Class<?> known = byName.putIfAbsent(cls.getSimpleName(), cls);
            if (known != null && known != cls) {
                boolean data = isDataClass(cls);
                boolean knownIsData = isDataClass(known);
                if (data && !knownIsData) {
                    byName.put(cls.getSimpleName(), cls);
                    ambiguous.remove(cls.getSimpleName());
                } else if (data == knownIsData) {
                    ambiguous.add(cls.getSimpleName());
                }
            }
            OldName oldName = cls.getAnnotation(OldName.class);
            if (oldName != null) {
                oldNames.put(oldName.value(), cls);
            }
        }
        oldNames.forEach(byName::putIfAbsent);
    }

    private static boolean isDataClass(@NotNull Class<?> cls) {
        return Entity.class.isAssignableFrom(cls) || cls.isEnum()
                || cls.isAnnotationPresent(DataClass.class) || cls.isAnnotationPresent(DataClassEntityField.class);
    }

    /**
     * The class of a simple name, or of a former name in {@link OldName}.
     *
     * @throws RestoException if no class has the name, or several do
     */
    @NotNull
    public Class<?> forName(@NotNull String name) {
        Class<?> cls = byName.get(name);
        if (cls == null) {
            throw RestoException.format("Unknown class: %s", name);
        }
        if (ambiguous.contains(name)) {
            throw RestoException.format("Class name %s is not unique", name);
        }
        return cls;
    }

    /** The stored name of the class: its simple name (of the entity class for a Hibernate proxy). */
    @NotNull
    public String getName(@NotNull Class<?> cls) {
        return TypesUtil.toDataClass(cls).getSimpleName();
    }
}
