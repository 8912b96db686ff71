package resto.db.hibernate.type;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.DynamicParameterizedType;

import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;

/**
 * A reference to a cached entity held by the entity manager: the column (uuid, no foreign key)
 * holds its id, and reading it gives the entity manager's instance of the field's class (null if
 * the manager has none).
 */
public class ReferenceEntityType extends AbstractUserType implements DynamicParameterizedType {
    private Class<?> entityClass;

    @Override
    public void setParameterValues(Properties parameters) {
        entityClass = ((ParameterType) parameters.get(PARAMETER_TYPE)).getReturnedClass();
    }

    @Override
    public int[] sqlTypes() {
        return new GuidType().sqlTypes();
    }

    @Override
    public Class<?> returnedClass() {
        return entityClass;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        Guid id = GuidType.read(rs, names[0]);
        return id == null ? null : RestoServiceLocator.get(EntityManager.class).get(entityClass, id);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws SQLException {
        GuidType.write(st, value == null ? null : ((Entity) value).getId(), index);
    }
}
