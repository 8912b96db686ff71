/*
 * Holds an immutable embeddable wrapper for one optional Guid, stored through the GuidType
 * Hibernate type. Equality and hash depend on that id alone, so two null ids are equal and a null
 * id hashes to 0.
 */
package resto.front.customer;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.Guid;

@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class CustomerIikoNetInfo {
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private final Guid iikoNetId;

    public CustomerIikoNetInfo() {
        // The no-arg form leaves the id null.
        iikoNetId = null;
    }

    public CustomerIikoNetInfo(@Nullable Guid iikoNetId) {
        this.iikoNetId = iikoNetId;
    }

    @Nullable
    public Guid getIikoNetId() {
        return iikoNetId;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomerIikoNetInfo that = (CustomerIikoNetInfo) o;

        // A null id equals only another null id.
        if (iikoNetId != null ? !iikoNetId.equals(that.iikoNetId) : that.iikoNetId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return iikoNetId != null ? iikoNetId.hashCode() : 0;
    }
}
