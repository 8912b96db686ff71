/*
 * Holds a mutable embeddable set of organization details: a name, codes, a responsible person, a
 * recipient code and a plain address, plus embedded full-address and public-authority parts. Every
 * field is nullable. Equality and hash are value-based over all eight fields. toString lists all
 * of them for display.
 */
package resto.front.customer;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class CustomerOrganizationDetailsInfo {

    /**
     * This length is applied to every string column here except recipientCode.
     */
    public static final int MAX_COUNTERAGENT_LENGTH = 4000;

    @Column(length = MAX_COUNTERAGENT_LENGTH)
    @Nullable
    private String name;

    @Column(length = MAX_COUNTERAGENT_LENGTH)
    @DefaultNull
    @Nullable
    private String code;

    @Column(length = MAX_COUNTERAGENT_LENGTH)
    @DefaultNull
    @Nullable
    private String accountingReasonCode;

    @Column(length = MAX_COUNTERAGENT_LENGTH)
    @DefaultNull
    @Nullable
    private String financiallyResponsiblePerson;

    @DefaultNull
    @Nullable
    private String recipientCode;

    @Column(length = MAX_COUNTERAGENT_LENGTH)
    @DefaultNull
    @Nullable
    private String address;

    /**
     * Its columns come from the CustomerOrganizationDetailsFullAddress embeddable mapping.
     */
    @Embedded
    @DefaultNull
    @Nullable
    private CustomerOrganizationDetailsFullAddress fullAddress;

    /**
     * Maps the embedded projectCode and tenderCode onto columns named counteragentInfo_projectCode
     * and counteragentInfo_tenderCode. Changing these names changes which stored columns are read
     * and written.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "projectCode", column = @Column(name = "counteragentInfo_projectCode")),
            @AttributeOverride(name = "tenderCode", column = @Column(name = "counteragentInfo_tenderCode")),
    })
    @DefaultNull
    @Nullable
    private CustomerPublicOrganizationDetailsInfo publicAuthorityInfo;

    /**
     * Leaves every field null.
     */
    protected CustomerOrganizationDetailsInfo() {
    }

    /**
     * recipientCode comes before financiallyResponsiblePerson here, unlike the field order. Since
     * both are Strings, swapping them in a call compiles without error.
     */
    public CustomerOrganizationDetailsInfo(@Nullable String name, @Nullable String code,
                                           @Nullable String accountingReasonCode, @Nullable String recipientCode,
                                           @Nullable String financiallyResponsiblePerson, @Nullable String address,
                                           @Nullable CustomerOrganizationDetailsFullAddress fullAddress,
                                           @Nullable CustomerPublicOrganizationDetailsInfo publicAuthorityInfo) {
        this.name = name;
        this.code = code;
        this.accountingReasonCode = accountingReasonCode;
        this.recipientCode = recipientCode;
        this.financiallyResponsiblePerson = financiallyResponsiblePerson;
        this.address = address;
        this.fullAddress = fullAddress;
        this.publicAuthorityInfo = publicAuthorityInfo;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setCode(@Nullable String code) {
        this.code = code;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setAccountingReasonCode(@Nullable String accountingReasonCode) {
        this.accountingReasonCode = accountingReasonCode;
    }

    @Nullable
    public String getAccountingReasonCode() {
        return accountingReasonCode;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setRecipientCode(@Nullable String recipientCode) {
        this.recipientCode = recipientCode;
    }

    @Nullable
    public String getRecipientCode() {
        return recipientCode;
    }

    @Nullable
    public String getFinanciallyResponsiblePerson() {
        return financiallyResponsiblePerson;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setFinanciallyResponsiblePerson(@Nullable String financiallyResponsiblePerson) {
        this.financiallyResponsiblePerson = financiallyResponsiblePerson;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setAddress(@Nullable String address) {
        this.address = address;
    }

    @Nullable
    public String getAddress() {
        return address;
    }

    @SuppressWarnings("UnusedDeclaration")
    @Nullable
    public CustomerOrganizationDetailsFullAddress getFullAddress() {
        return fullAddress;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setFullAddress(@Nullable CustomerOrganizationDetailsFullAddress fullAddress) {
        this.fullAddress = fullAddress;
    }

    @Nullable
    public CustomerPublicOrganizationDetailsInfo getPublicAuthorityInfo() {
        return publicAuthorityInfo;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setPublicAuthorityInfo(@Nullable CustomerPublicOrganizationDetailsInfo publicAuthorityInfo) {
        this.publicAuthorityInfo = publicAuthorityInfo;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomerOrganizationDetailsInfo that = (CustomerOrganizationDetailsInfo) o;
        // Each field is compared with Objects.equals, so null matches only null. The two embedded
        // parts are compared by their own equals.
        return Objects.equals(name, that.name) &&
                Objects.equals(code, that.code) &&
                Objects.equals(accountingReasonCode, that.accountingReasonCode) &&
                Objects.equals(recipientCode, that.recipientCode) &&
                Objects.equals(financiallyResponsiblePerson, that.financiallyResponsiblePerson) &&
                Objects.equals(address, that.address) &&
                Objects.equals(fullAddress, that.fullAddress) &&
                Objects.equals(publicAuthorityInfo, that.publicAuthorityInfo);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields equals compares, which keeps equal values giving equal
        // hashes.
        return Objects.hash(name, code, accountingReasonCode, recipientCode, financiallyResponsiblePerson, address, fullAddress, publicAuthorityInfo);
    }

    @Override
    public String toString() {
        // Lists financiallyResponsiblePerson before recipientCode, and a null string field prints
        // as 'null' inside quotes.
        return "CustomerOrganizationDetailsInfo{" +
                "name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", accountingReasonCode='" + accountingReasonCode + '\'' +
                ", financiallyResponsiblePerson='" + financiallyResponsiblePerson + '\'' +
                ", recipientCode='" + recipientCode + '\'' +
                ", address='" + address + '\'' +
                ", fullAddress=" + fullAddress +
                ", publicAuthorityInfo=" + publicAuthorityInfo +
                '}';
    }
}
