/*
 * Embeddable value that pairs the date of an operation with the user who performed it, either of
 * which may be null. The fields are final and never reassigned after construction, and equality
 * and hash code are both computed from the two fields.
 */
package resto.caller;

import com.google.common.base.Objects;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.front.User;
import resto.utils.DateUtils;

@Embeddable
@Access(AccessType.FIELD)
@DataClassEntityField
public class OperationInfo {
    @DefaultNull
    @Nullable
    private final Date date;
    @DefaultNull
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private final User user;

    /**
     * Final fields must be assigned in each constructor, so the one for the persistence layer sets
     * both to null.
     */
    @ConstructorWithoutArgs
    protected OperationInfo() {
        date = null;
        user = null;
    }

    public OperationInfo(@Nullable Date date, @Nullable User user) {
        this.date = DateUtils.copyDate(date);
        this.user = user;
    }

    @Nullable
    public Date getDate() {
        return date;
    }

    @Nullable
    public User getUser() {
        return user;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison means an instance of a subclass is never equal to an
        // OperationInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final OperationInfo that = (OperationInfo) o;

        return Objects.equal(date, that.date)
               && Objects.equal(user, that.user);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(date, user);
    }

    @Override
    public String toString() {
        // A missing part prints as the text null, e.g. no user and no date gives "null null".
        return (user != null ? user.getName() : null) + ' ' + (date != null ? DateUtils.TIMESTAMP_FORMAT.format(date) : null);
    }
}
