package resto.back.store;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.metadata.ClassMetaData;

/**
 * One property a group hands down to its subtree (see ProductsService.fillProductGroupChildrenRecursive):
 * written straight into the field, or through the entity's setter, which announces the change itself.
 */
@DataClass
public class ProductGroupChildrenFillInfo {
    /** The field name of the property. */
    @NotNull
    private String propertyName;

    /** Whether the value is written through the setter rather than into the field. */
    private boolean fillBySetter;

    @ConstructorWithoutArgs
    protected ProductGroupChildrenFillInfo() {
        propertyName = "";
    }

    public boolean isFillByField() {
        return !fillBySetter;
    }

    public boolean isFillBySetter() {
        return fillBySetter;
    }

    /** The value of the property of the entity; null when the entity has no such field. */
    @Nullable
    public Object getValue(@NotNull ProductTreeEntity entity) {
        Field field = findField(entity);
        try {
            return field == null ? null : field.get(entity);
        } catch (IllegalAccessException e) {
            throw RestoException.wrap(e).format("Cannot read %s of %s", propertyName, entity);
        }
    }

    public void setValue(@NotNull ProductTreeEntity entity, @Nullable Object value) {
        Field field = findField(entity);
        if (field == null) {
            return;
        }
        try {
            if (fillBySetter) {
                Method setter = entity.getClass().getMethod("set" + StringUtils.capitalize(propertyName), field.getType());
                setter.invoke(entity, value);
            } else {
                field.set(entity, value);
            }
        } catch (ReflectiveOperationException e) {
            throw RestoException.wrap(e).format("Cannot set %s of %s", propertyName, entity);
        }
    }

    @Nullable
    private Field findField(@NotNull ProductTreeEntity entity) {
        return ClassMetaData.getMetaData(entity.getClass()).getPersistentFields().stream()
                .filter(f -> f.getName().equals(propertyName))
                .findFirst().orElse(null);
    }
}
