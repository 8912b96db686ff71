/*
 * Embeddable value of three nullable text parts, capped at 50, 100 and 50 characters by their
 * column lengths; equality and hashing compare all three by value.
 */
package resto.front.customer;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

/** The legal address of a customer's organization, in parts. */
@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class CustomerOrganizationDetailsFullAddress {
    @Column(length = 50)
    @Nullable
    private String country;
    @Column(length = 100)
    @Nullable
    private String street;
    @Column(length = 50)
    @Nullable
    private String house;

    protected CustomerOrganizationDetailsFullAddress() {
    }

    @Nullable
    public String getCountry() {
        return country;
    }

    @Nullable
    public String getStreet() {
        return street;
    }

    @Nullable
    public String getHouse() {
        return house;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so an instance of a subclass never equals an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) return false;
        CustomerOrganizationDetailsFullAddress that = (CustomerOrganizationDetailsFullAddress) o;
        // Objects.equals treats two nulls as equal, so two addresses with every part null are
        // equal.
        return Objects.equals(country, that.country) && Objects.equals(street, that.street) && Objects.equals(house, that.house);
    }

    @Override
    public int hashCode() {
        // Hashes the same three parts that equals compares, so equal addresses hash alike.
        return Objects.hash(country, street, house);
    }
}
