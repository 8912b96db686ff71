/*
 * Maps byte[] properties to a VARBINARY column, read with getBytes and bound with setBytes or a
 * typed NULL. Arrays are mutable and compare by identity, so it overrides the base's equality,
 * hashing and copying.
 */
package resto.db.hibernate.type;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

import org.hibernate.engine.spi.SharedSessionContractImplementor;

/**
 * A byte array in a binary column (bytea), compared and copied by content.
 */
public class BinaryType extends AbstractUserType {

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.VARBINARY};
    }

    @Override
    public Class<byte[]> returnedClass() {
        return byte[].class;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        return rs.getBytes(names[0]);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws SQLException {
        if (value == null) {
            st.setNull(index, Types.VARBINARY);
        } else {
            st.setBytes(index, (byte[]) value);
        }
    }

    @Override
    public boolean equals(Object x, Object y) {
        // Two null references are equal and one null alone is not; otherwise the lengths and every
        // byte must match.
        return x == y || x != null && y != null && Arrays.equals((byte[]) x, (byte[]) y);
    }

    @Override
    public int hashCode(Object x) {
        return Arrays.hashCode((byte[]) x);
    }

    @Override
    public Object deepCopy(Object value) {
        // A clone keeps Hibernate's snapshot from changing when the entity's array is edited in
        // place; the base's disassemble, assemble and replace reuse it.
        return value == null ? null : ((byte[]) value).clone();
    }

    @Override
    public boolean isMutable() {
        return true;
    }
}
