/*
 * Keeps a customer's optional project code and tender code as a JPA embeddable value with field
 * access. Both codes may be null, default to null through DefaultNull, and can be replaced via
 * setters after construction. Equality, hash code and toString all cover exactly these two fields.
 */
package resto.front.customer;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class CustomerPublicOrganizationDetailsInfo {
    @DefaultNull
    @Nullable
    private String projectCode;

    @DefaultNull
    @Nullable
    private String tenderCode;

    /**
     * No-argument constructor for the persistence provider; both codes stay null until it writes
     * the columns.
     */
    protected CustomerPublicOrganizationDetailsInfo() {
    }

    public CustomerPublicOrganizationDetailsInfo(@Nullable String projectCode, @Nullable String tenderCode) {
        this.projectCode = projectCode;
        this.tenderCode = tenderCode;
    }

    @Nullable
    public String getProjectCode() {
        return projectCode;
    }

    public void setProjectCode(@Nullable String projectCode) {
        this.projectCode = projectCode;
    }

    @Nullable
    public String getTenderCode() {
        return tenderCode;
    }

    public void setTenderCode(@Nullable String tenderCode) {
        this.tenderCode = tenderCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison means an instance never equals an object of a subclass, unlike
        // the instanceof check in CustomerPhone.
        if (o == null || getClass() != o.getClass()) return false;

        CustomerPublicOrganizationDetailsInfo that = (CustomerPublicOrganizationDetailsInfo) o;

        // Null-aware comparison: two null project codes count as equal.
        return Objects.equal(projectCode, that.projectCode) &&
                Objects.equal(tenderCode, that.tenderCode);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(projectCode, tenderCode);
    }

    @Override
    public String toString() {
        // Output lists both fields by name, for example showing tenderCode as null when unset.
        return MoreObjects.toStringHelper(this)
                .add("projectCode", projectCode)
                .add("tenderCode", tenderCode)
                .toString();
    }
}
