package resto.db.metadata;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Updatable;

/**
 * What the XML converter and the entity code need to know of a class, worked out once per class:
 * its persistent fields (every field of the class and its superclasses that is neither static nor
 * transient, nor marked {@link Transient}; superclass fields first), the names stored XML may use
 * for them, and how to create an instance.
 */
public final class ClassMetaData {
    private static final ConcurrentMap<Class<?>, ClassMetaData> CACHE = new ConcurrentHashMap<>();

    @NotNull
    private final Class<?> type;
    @NotNull
    private final List<Field> persistentFields;
    @NotNull
    private final List<Field> updatableFields;
    /** Persistent fields by their name and by their {@link OldName}. */
    @NotNull
    private final Map<String, Field> fieldsByElementName = new HashMap<>();
    @NotNull
    private final Set<String> obsoleteFields = new HashSet<>();
    @Nullable
    private final Constructor<?> constructor;

    private ClassMetaData(@NotNull Class<?> type) {
        this.type = type;
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class && !c.getName().startsWith("java"); c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        List<Field> updatable = new ArrayList<>();
        for (Class<?> c : hierarchy) {
            ObsoleteFields obsolete = c.getAnnotation(ObsoleteFields.class);
            if (obsolete != null) {
                Collections.addAll(obsoleteFields, obsolete.value());
            }
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || field.isAnnotationPresent(Transient.class)) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
                fieldsByElementName.put(field.getName(), field);
                OldName oldName = field.getAnnotation(OldName.class);
                if (oldName != null) {
                    fieldsByElementName.put(oldName.value(), field);
                }
                if (field.isAnnotationPresent(Updatable.class)) {
                    updatable.add(field);
                }
            }
        }
        persistentFields = Collections.unmodifiableList(fields);
        updatableFields = Collections.unmodifiableList(updatable);
        constructor = findConstructor(type);
    }

    @Nullable
    private static Constructor<?> findConstructor(@NotNull Class<?> type) {
        if (Modifier.isAbstract(type.getModifiers()) || type.isInterface()) {
            return null;
        }
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor;
        } catch (NoSuchMethodException e) {
            // A value class without one: made the way deserialization makes objects, fields unset.
            try {
                Constructor<?> constructor = sun.reflect.ReflectionFactory.getReflectionFactory()
                        .newConstructorForSerialization(type, Object.class.getDeclaredConstructor());
                constructor.setAccessible(true);
                return constructor;
            } catch (NoSuchMethodException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    @NotNull
    public static ClassMetaData getMetaData(@NotNull Class<?> cls) {
        return CACHE.computeIfAbsent(cls, ClassMetaData::new);
    }

    /** The fields stored in the XML, superclass fields first. */
    @NotNull
    public List<Field> getPersistentFields() {
        return persistentFields;
    }

    /** The persistent fields marked {@link Updatable}. */
    @NotNull
    public List<Field> getUpdatableFields() {
        return updatableFields;
    }

    /** @throws RestoException if the class has no persistent field of that name */
    @NotNull
    public Field getFieldStrict(@NotNull String name) {
        for (Field field : persistentFields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw RestoException.format("%s has no persistent field %s", type.getName(), name);
    }

    /** The field stored under an element name (the field's name or its {@link OldName}), or null. */
    @Nullable
    public Field getFieldByElementName(@NotNull String name) {
        return fieldsByElementName.get(name);
    }

    /** Whether {@link ObsoleteFields} of the class or a superclass lists the name. */
    public boolean isObsoleteField(@NotNull String name) {
        return obsoleteFields.contains(name);
    }

    /** Whether the entity manager holds instances of this class (see {@link RootCachedEntity}). */
    public boolean isRootCachedEntity() {
        return type.isAnnotationPresent(RootCachedEntity.class);
    }

    /** A new instance from the no-argument constructor, of any visibility. */
    @NotNull
    public Object newInstance() {
        if (constructor == null) {
            throw RestoException.format("Cannot create an instance of %s", type.getName());
        }
        try {
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw RestoException.wrap(e).format("Cannot create an instance of %s", type.getName());
        }
    }
}
