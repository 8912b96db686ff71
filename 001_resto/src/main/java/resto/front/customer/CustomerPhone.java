/*
 * Holds one phone number of a customer as a JPA embeddable value with field access: the number, an
 * optional free-text comment and a flag marking it as the main phone. The number and comment are
 * fixed at construction, while the main flag can later be switched with setMain. Equality and hash
 * code both cover all three fields, so two phones with the same number but different comment or
 * flag are distinct.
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
public class CustomerPhone {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String phoneNumber;

    @Nullable
    private final String comment;

    private boolean isMain;

    /**
     * No-argument constructor for the persistence provider, which fills the fields directly
     * because access type is FIELD.
     */
    protected CustomerPhone() {
        this.phoneNumber = "";
        this.comment = null;
        this.isMain = false;
    }

    /**
     * Creates a phone with no comment that is not marked as main.
     */
    public CustomerPhone(@org.jetbrains.annotations.NotNull String phoneNumber) {
        this.phoneNumber = phoneNumber;
        this.comment = null;
        this.isMain = false;
    }

    public CustomerPhone(@org.jetbrains.annotations.NotNull String phoneNumber, @Nullable String comment, boolean isMain) {
        this.phoneNumber = phoneNumber;
        this.comment = comment;
        this.isMain = isMain;
    }

    @org.jetbrains.annotations.NotNull
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public boolean isMain() {
        return isMain;
    }

    /**
     * Main flag is the only mutable state; changing it also changes equals and hashCode results
     * for this instance.
     */
    public void setMain(boolean main) {
        isMain = main;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(phoneNumber, comment, isMain);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CustomerPhone)) {
            return false;
        }
        CustomerPhone that = (CustomerPhone) other;
        return Objects.equal(this.phoneNumber, that.getPhoneNumber()) &&
               Objects.equal(this.comment, that.getComment()) &&
               this.isMain == that.isMain();
    }
}
