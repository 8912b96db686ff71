/*
 * Maps Guid to a uuid column bound as Types.OTHER. The static read and write helpers hold the
 * conversion, so other mapping types in the package can reuse it by column name or parameter
 * index. Reading accepts either a java.util.UUID from the driver or any object whose text form
 * parses as one.
 */
package resto.db.hibernate.type;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.UUID;

import org.hibernate.engine.spi.SharedSessionContractImplementor;

import resto.db.Guid;

/**
 * A {@link Guid} in a uuid column.
 */
public class GuidType extends AbstractUserType {

    @Override
    public int[] sqlTypes() {
        // OTHER lets the driver bind its native uuid type rather than plain text.
        return new int[]{Types.OTHER};
    }

    @Override
    public Class<Guid> returnedClass() {
        return Guid.class;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        return read(rs, names[0]);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws SQLException {
        // A value that is not a Guid fails this cast with ClassCastException before anything is
        // bound.
        write(st, (Guid) value, index);
    }

    static Guid read(ResultSet rs, String column) throws SQLException {
        Object value = rs.getObject(column);
        // A driver that returns UUID objects gives one directly. Any other object, such as a
        // String, goes through Guid.parseUUID on its toString.
        return value == null ? null : value instanceof UUID ? new Guid((UUID) value) : Guid.parseUUID(value.toString());
    }

    static void write(PreparedStatement st, Guid value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.OTHER);
        } else {
            st.setObject(index, value.toUUID(), Types.OTHER);
        }
    }
}
