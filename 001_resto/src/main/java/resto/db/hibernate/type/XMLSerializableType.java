/*
 * Stores a value as XML text in a LONGVARCHAR column through XMLConverter. setParameterValues must
 * run before any other call, because it fixes the returned class, the generic type used to write
 * and read documents, and the field name used in error messages. Equality, hashing, snapshots and
 * cache forms all go through the document or a deep clone, so Hibernate sees edits made inside the
 * value.
 */
package resto.db.hibernate.type;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.DynamicParameterizedType;
import org.hibernate.usertype.UserType;

import resto.RestoException;
import resto.db.EntitiesCutoffStrategies;
import resto.db.XMLConverter;

/**
 * A value (collection, data object) stored as its XML document in a text column. Parameters
 * {@code className} and {@code fieldName} name the field, for messages. Values are compared by
 * their documents, so changes inside them are seen.
 */
public class XMLSerializableType implements UserType, DynamicParameterizedType {
    /**
     * The raw class from Hibernate's parameters, which is also the fallback for valueType.
     */
    private Class<?> valueClass;
    /** The field's declared type, with its type arguments (the items of a map's lists keep their type). */
    private Type valueType;
    /**
     * "className.fieldName" text, used only in read error messages.
     */
    private String field;

    @Override
    public void setParameterValues(Properties parameters) {
        valueClass = ((ParameterType) parameters.get(PARAMETER_TYPE)).getReturnedClass();
        valueType = valueClass;
        field = parameters.getProperty("className") + "." + parameters.getProperty("fieldName");
        try {
            // Walks the entity class and then its superclasses. A later match overwrites an
            // earlier one, so when the name is shadowed, the field declared highest in the
            // hierarchy wins.
            for (Class<?> c = Class.forName(parameters.getProperty(ENTITY)); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Keeps the generic type, for example Map<String, List<Item>> rather than Map,
                    // so nested item types survive the round trip.
                    valueType = f.getName().equals(parameters.getProperty(PROPERTY)) ? f.getGenericType() : valueType;
                }
            }
        } catch (ClassNotFoundException | RuntimeException e) {
            // Without the entity the raw class serves.
        }
    }

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.LONGVARCHAR};
    }

    @Override
    public Class<?> returnedClass() {
        return valueClass;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        return fromXml(rs.getString(names[0]));
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws SQLException {
        if (value == null) {
            st.setNull(index, Types.LONGVARCHAR);
        } else {
            st.setString(index, toXml(value));
        }
    }

    private String toXml(Object value) {
        // The same valueType is used in both directions, so a written document reads back as the
        // same structure.
        return XMLConverter.INSTANCE.getXml(valueType, value);
    }

    private Object fromXml(String xml) {
        try {
            // A NULL column reads as null without calling the converter.
            return xml == null ? null : XMLConverter.INSTANCE.read(xml, valueType, null, EntitiesCutoffStrategies.getByValueCachedEntityStrategy());
        } catch (RuntimeException e) {
            // Adds the field to any conversion failure, for example "Cannot read Order.items".
            throw RestoException.wrap(e).format("Cannot read %s", field);
        }
    }

    @Override
    public boolean equals(Object x, Object y) {
        // Two distinct non-null values are equal when their documents match. Every dirty check
        // therefore serializes both sides.
        return x == y || x != null && y != null && toXml(x).equals(toXml(y));
    }

    @Override
    public int hashCode(Object x) {
        // Uses the document, which keeps it consistent with equals.
        return toXml(x).hashCode();
    }

    @Override
    public Object deepCopy(Object value) {
        // Hibernate keeps this copy as its snapshot. Without a deep clone, edits to nested items
        // would also change the snapshot and go unseen.
        return XMLConverter.INSTANCE.deepClone(value);
    }

    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    public Serializable disassemble(Object value) {
        // The cached form is the XML string, which is Serializable whatever the value's class is.
        return value == null ? null : toXml(value);
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return fromXml((String) cached);
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        // A merge gets an independent copy rather than sharing the detached instance.
        return deepCopy(original);
    }
}
