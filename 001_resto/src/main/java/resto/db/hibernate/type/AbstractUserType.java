/*
 * Gives Hibernate's UserType contract defaults for value types: equality and hashing use the
 * value's own equals and hashCode, with null allowed. Disassemble, assemble and replace all go
 * through deepCopy, so a subclass that overrides deepCopy changes copying, caching and merging
 * together.
 */
package resto.db.hibernate.type;

import java.io.Serializable;
import java.util.Objects;

import org.hibernate.usertype.UserType;

/**
 * Base of the server's Hibernate types whose values are immutable: copying, caching and merging
 * pass the value itself.
 */
public abstract class AbstractUserType implements UserType {

    @Override
    public boolean equals(Object x, Object y) {
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(Object x) {
        return Objects.hashCode(x);
    }

    @Override
    public Object deepCopy(Object value) {
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) {
        // The cast needs deepCopy to return a Serializable value or null.
        return (Serializable) deepCopy(value);
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return deepCopy(cached);
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        return deepCopy(original);
    }
}
