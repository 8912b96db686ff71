/*
 * Maps Decimal values to a NUMERIC column for Hibernate, converting through BigDecimal when
 * reading and writing. A null value is written as an SQL NULL of the numeric type.
 */
package resto.db.hibernate.type;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.engine.spi.SharedSessionContractImplementor;

import resto.utils.math.Decimal;

/**
 * A {@link Decimal} in a numeric column.
 */
public class DecimalType extends AbstractUserType {

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.NUMERIC};
    }

    @Override
    public Class<Decimal> returnedClass() {
        return Decimal.class;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        // A NULL column passes null to Decimal.valueOf, so that method decides what an empty
        // column reads as.
        return Decimal.valueOf(rs.getBigDecimal(names[0]));
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws SQLException {
        if (value == null) {
            // The SQL type is given so the driver can bind a typed NULL for the numeric column.
            st.setNull(index, Types.NUMERIC);
        } else {
            st.setBigDecimal(index, ((Decimal) value).toBigDecimal());
        }
    }
}
