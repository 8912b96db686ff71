/*
 * Holds an embeddable customer email address with an optional comment and a main flag. The address
 * is fixed at construction, while the comment and main flag can be changed later. Equality and
 * hash cover all three fields.
 */
package resto.front.customer;

import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class CustomerEmail {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String email;
    @Nullable
    private String comment;
    private boolean isMain;

    public CustomerEmail() {
        // The no-arg form gives an empty address, no comment and not main.
        email = "";
        comment = null;
        isMain = false;
    }

    public CustomerEmail(@org.jetbrains.annotations.NotNull String email) {
        this.email = email;
        comment = null;
        isMain = false;
    }

    public CustomerEmail(@org.jetbrains.annotations.NotNull String email, @Nullable String comment, boolean isMain) {
        this.email = email;
        this.comment = comment;
        this.isMain = isMain;
    }

    @org.jetbrains.annotations.NotNull
    public String getEmail() {
        return email;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean main) {
        isMain = main;
    }

    @Override
    public int hashCode() {
        // comment and isMain are mutable and hashed, so changing them alters the hash of an
        // instance already held in a hash-based collection.
        return Objects.hashCode(email, comment, isMain);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof rejects null and accepts subclasses, unlike the getClass check used by the
        // sibling classes.
        if (!(obj instanceof CustomerEmail)) {
            return false;
        }

        CustomerEmail customerEmail = (CustomerEmail) obj;
        return Objects.equal(email, customerEmail.getEmail()) &&
                Objects.equal(comment, customerEmail.getComment()) &&
                (isMain == customerEmail.isMain());
    }
}
