/*
 * Stores an enum constant by its name in a VARCHAR column. A subclass passes its enum class to the
 * constructor, which fixes both the returned class and the class that names are looked up in.
 * Reading trims the text before the lookup, and a NULL column reads as null.
 */
package resto.db.hibernate.type;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.jetbrains.annotations.NotNull;

/**
 * Base of the enum mappings: the constant's name in a varchar column.
 */
public abstract class EnumStringType<E extends Enum<E>> extends AbstractUserType {
    @NotNull
    private final Class<E> enumClass;

    protected EnumStringType(@NotNull Class<E> enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.VARCHAR};
    }

    @Override
    public Class<E> returnedClass() {
        return enumClass;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        String name = rs.getString(names[0]);
        // Trimming lets padded text, such as "OPEN  " from a fixed-width column, still match
        // constant OPEN. A name that matches no constant makes Enum.valueOf throw
        // IllegalArgumentException.
        return name == null ? null : Enum.valueOf(enumClass, name.trim());
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws SQLException {
        // Only the name is written, not the ordinal, so reordering constants keeps stored rows
        // readable but renaming one does not.
        st.setString(index, value == null ? null : ((Enum<?>) value).name());
    }
}
