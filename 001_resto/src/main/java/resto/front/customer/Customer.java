/*
 * Holds one customer as a cached Hibernate entity whose fields map to columns, with addresses in
 * an element collection and organization and loyalty details embedded. Every setter brackets its
 * assignment between the inherited updating() and update() calls, and date setters store what
 * DateUtils.copyDate returns for the argument. Getters return fields as stored. Two derived checks
 * combine the three notification flags, reading a null promotional flag as off. The deleted flag
 * feeds isDeleted and the revision queries in CustomerDao.
 */
package resto.front.customer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.front.address.Address;
import resto.utils.DateUtils;

/** A guest known by name: delivery addresses, organization details, consents and notifications. */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class Customer extends CachedEntity {
    /**
     * Stored by constant name through the gender field, so renaming a constant changes the value
     * that rows must hold.
     */
    public enum Gender { NOT_SPECIFIED, MALE, FEMALE }

    private String name;
    @Column(length = 500)
    @Nullable
    private String comment;
    // Read whole with the customer: cached customers outlive the session that loaded them.
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @NotNull
    private List<Address> addresses = new ArrayList<>();
    @Embedded
    @Nullable
    private CustomerOrganizationDetailsInfo counteragentInfo;
    @Embedded
    @Nullable
    private CustomerIikoNetInfo iikoBizInfo;
    @Enumerated(EnumType.STRING)
    @Nullable
    private Gender gender;
    @Nullable
    private Date lastOrderDate;
    @Nullable
    private Boolean personalDataConsent;
    /**
     * New customers start as PROVIDED rather than NONE, whichever constructor runs, because the
     * field initializer sets it; stored by name.
     */
    @Enumerated(EnumType.STRING)
    private PersonalDataStatus personalDataStatus = PersonalDataStatus.PROVIDED;
    @Nullable
    private Date consentDateFrom;
    @Nullable
    private Date consentDateTo;
    @Nullable
    private Date processingDateFrom;
    @Nullable
    private Date processingDateTo;
    /**
     * Primitive, so unset means false; unlike the promotional flag, these two can never be null.
     */
    private boolean receivesOrderStatusNotifications;
    private boolean receivesLoyaltySystemNotifications;
    /** Null in customers of versions that had this single flag for all notifications. */
    @Nullable
    private Boolean receivesPromotionalNotifications;
    /**
     * Read by isDeleted and filtered on by the deleted conditions in the CustomerDao queries.
     */
    private boolean deleted;

    /**
     * Leaves name and id unset; the field initializers still give an empty address list and
     * PROVIDED status.
     */
    @ConstructorWithoutArgs
    protected Customer() {
    }

    public Customer(@NotNull Guid id, String name) {
        // The id goes to the CachedEntity base; all other fields keep their defaults: nulls, false
        // flags, an empty address list and PROVIDED status.
        super(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        // Each setter calls updating() before changing the field and update() after it; a new
        // setter should keep that pair around its assignment.
        updating();
        this.comment = comment;
        update();
    }

    /** The live list. */
    @NotNull
    public List<Address> getAddresses() {
        // Adding or removing addresses through this list changes the entity without the updating()
        // and update() calls the setters make.
        return addresses;
    }

    @Nullable
    public CustomerOrganizationDetailsInfo getCounteragentInfo() {
        return counteragentInfo;
    }

    @Nullable
    public CustomerIikoNetInfo getIikoBizInfo() {
        return iikoBizInfo;
    }

    public void setIikoBizInfo(@Nullable CustomerIikoNetInfo iikoBizInfo) {
        updating();
        this.iikoBizInfo = iikoBizInfo;
        update();
    }

    @Nullable
    public Gender getGender() {
        return gender;
    }

    public void setGender(@Nullable Gender gender) {
        updating();
        this.gender = gender;
        update();
    }

    @Nullable
    public Date getLastOrderDate() {
        return lastOrderDate;
    }

    public void setLastOrderDate(@Nullable Date lastOrderDate) {
        updating();
        // Stores what DateUtils.copyDate returns rather than the caller's object; the other date
        // setters do the same, while the getters return the stored Date itself.
        this.lastOrderDate = DateUtils.copyDate(lastOrderDate);
        update();
    }

    @Nullable
    public Boolean getPersonalDataConsent() {
        return personalDataConsent;
    }

    public void setPersonalDataConsent(@Nullable Boolean personalDataConsent) {
        updating();
        this.personalDataConsent = personalDataConsent;
        update();
    }

    public PersonalDataStatus getPersonalDataStatus() {
        return personalDataStatus;
    }

    public void setPersonalDataStatus(PersonalDataStatus personalDataStatus) {
        updating();
        this.personalDataStatus = personalDataStatus;
        update();
    }

    @Nullable
    public Date getConsentDateFrom() {
        return consentDateFrom;
    }

    public void setConsentDateFrom(@Nullable Date consentDateFrom) {
        updating();
        this.consentDateFrom = DateUtils.copyDate(consentDateFrom);
        update();
    }

    @Nullable
    public Date getConsentDateTo() {
        return consentDateTo;
    }

    public void setConsentDateTo(@Nullable Date consentDateTo) {
        updating();
        this.consentDateTo = DateUtils.copyDate(consentDateTo);
        update();
    }

    @Nullable
    public Date getProcessingDateFrom() {
        return processingDateFrom;
    }

    public void setProcessingDateFrom(@Nullable Date processingDateFrom) {
        updating();
        this.processingDateFrom = DateUtils.copyDate(processingDateFrom);
        update();
    }

    @Nullable
    public Date getProcessingDateTo() {
        return processingDateTo;
    }

    public void setProcessingDateTo(@Nullable Date processingDateTo) {
        updating();
        this.processingDateTo = DateUtils.copyDate(processingDateTo);
        update();
    }

    public boolean isReceivesOrderStatusNotifications() {
        return receivesOrderStatusNotifications;
    }

    public void setReceivesOrderStatusNotifications(boolean receivesOrderStatusNotifications) {
        updating();
        this.receivesOrderStatusNotifications = receivesOrderStatusNotifications;
        update();
    }

    public boolean isReceivesLoyaltySystemNotifications() {
        return receivesLoyaltySystemNotifications;
    }

    public void setReceivesLoyaltySystemNotifications(boolean receivesLoyaltySystemNotifications) {
        updating();
        this.receivesLoyaltySystemNotifications = receivesLoyaltySystemNotifications;
        update();
    }

    /**
     * Returns the Boolean wrapper, so unboxing the result directly throws on null.
     */
    @Nullable
    public Boolean isReceivesPromotionalNotifications() {
        return receivesPromotionalNotifications;
    }

    public void setReceivesPromotionalNotifications(@Nullable Boolean receivesPromotionalNotifications) {
        updating();
        this.receivesPromotionalNotifications = receivesPromotionalNotifications;
        update();
    }

    /** Whether any kind of notification is on. */
    public boolean isReceivesAnyNotifications() {
        // A null promotional flag counts as off: with order status and loyalty both false, a null
        // promotional flag gives false and TRUE gives true.
        return receivesOrderStatusNotifications || receivesLoyaltySystemNotifications
                || Boolean.TRUE.equals(receivesPromotionalNotifications);
    }

    /** Whether all kinds of notification are on, or all off. */
    public boolean isReceivesNotificationsAllSame() {
        // Folds null into false before comparing, so a null promotional flag with the other two
        // false gives true.
        boolean promotional = Boolean.TRUE.equals(receivesPromotionalNotifications);
        // Both other flags must equal the promotional one: true, true, null gives false because
        // promotional reads as false; true, true, TRUE gives true.
        return receivesOrderStatusNotifications == promotional && receivesLoyaltySystemNotifications == promotional;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }
}
