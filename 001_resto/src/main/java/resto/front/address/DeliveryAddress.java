/*
 * Holds the address a delivery goes to as an embeddable value with the same fields as Address,
 * except the main-address flag. No field is marked required, so street and house may be null.
 * Beyond its accessors, it turns the address into display text. asString asks LicenseService
 * whether the UAE addressing feature is on, then either uses line1 and line2 or joins labelled
 * street and house parts. Each part goes through getFormatedFieldWithDelimiter, which skips blank
 * values and ends every kept part with the localized delimiter. The joined text is then stripped
 * of delimiter characters at both ends.
 */
package resto.front.address;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.front.reserve.Region;
import resto.licensing.LicenseService;
import resto.licensing.RegionalFeatureId;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerResources;

@Embeddable
@Access(AccessType.FIELD)
public class DeliveryAddress {

    @Column(length = AddressConstants.MAX_ADDRESS_LINE1_LENGTH)
    protected String line1;

    @Column(length = AddressConstants.MAX_ADDRESS_LINE2_LENGTH)
    protected String line2;

    /**
     * Sized with the same 500-character UAE house limit as Address, but nullable here.
     */
    @Column(length = AddressConstants.MAX_HOUSE_UAE_LENGTH)
    protected String house;

    @Column
    protected String building;

    @Column
    protected String flat;

    @Column
    protected String entrance;

    @Column
    protected String floor;

    @Column
    protected String doorphone;

    @Column(length = AddressConstants.MAX_ADDRESS_ADDITIONAL_INFO_LENGTH)
    protected String additionalInfo;

    /**
     * Street may be null in this class; toString and asString then leave the street name out
     * (asString reads it only when line1 is null or empty).
     */
    @ManyToOne
    protected Street street;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected Region region;

    @Column
    @Nullable private String externalCartographyId;

    @Column
    @DefaultNull
    private String index;

    @Column(length = AddressConstants.MAX_ADDRESS_HINT_TITLE_LENGTH)
    @Nullable
    protected String hintTitle;

    @Column(length = AddressConstants.MAX_ADDRESS_HINT_SUBTITLE_LENGTH)
    @Nullable
    protected String hintSubtitle;

    @Column
    @Nullable
    protected Integer distance;

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getFlat() {
        return flat;
    }

    public void setFlat(String flat) {
        this.flat = flat;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getDoorphone() {
        return doorphone;
    }

    public void setDoorphone(String doorphone) {
        this.doorphone = doorphone;
    }

    public Street getStreet() {
        return street;
    }

    public void setStreet(Street street) {
        this.street = street;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(@Nullable Region region) {
        this.region = region;
    }

    @Nullable
    public String getExternalCartographyId() {
        return externalCartographyId;
    }

    public void setExternalCartographyId(@Nullable String externalCartographyId) {
        this.externalCartographyId = externalCartographyId;
    }

    @Nullable
    public String getHintTitle() {
        return hintTitle;
    }

    public void setHintTitle(@Nullable String hintTitle) {
        this.hintTitle = hintTitle;
    }

    @Nullable
    public String getHintSubtitle() {
        return hintSubtitle;
    }

    public void setHintSubtitle(@Nullable String hintSubtitle) {
        this.hintSubtitle = hintSubtitle;
    }

    @Nullable
    public Integer getDistance() {
        return distance;
    }

    public void setDistance(@Nullable Integer distance) {
        this.distance = distance;
    }

    /**
     * Hashes twelve of the fields that equals compares, leaving out hint title, hint subtitle and
     * distance. Every hashed field is also compared, so equal addresses still get equal hashes.
     * Addresses that differ only in those three fields share a hash.
     */
    @Override
    public int hashCode() {
        return java.util.Objects.hash(
                line1, line2, street, building, house, flat, region, entrance, floor, doorphone, additionalInfo,
                externalCartographyId);
    }

    @Override
    public boolean equals(Object otherObject) {
        // The instanceof test also rejects null and accepts subclasses. Street and region are
        // compared with their own equals, so a null street matches only another null street.
        if (!(otherObject instanceof DeliveryAddress)) {
            return false;
        }

        DeliveryAddress deliveryAddress = (DeliveryAddress) otherObject;

        return Objects.equal(this.line1, deliveryAddress.getLine1()) &&
                Objects.equal(this.line2, deliveryAddress.getLine2()) &&
                Objects.equal(this.house, deliveryAddress.getHouse()) &&
                Objects.equal(this.flat, deliveryAddress.getFlat()) &&
                Objects.equal(this.building, deliveryAddress.getBuilding()) &&
                Objects.equal(this.entrance, deliveryAddress.getEntrance()) &&
                Objects.equal(this.floor, deliveryAddress.getFloor()) &&
                Objects.equal(this.doorphone, deliveryAddress.getDoorphone()) &&
                Objects.equal(this.additionalInfo, deliveryAddress.getAdditionalInfo()) &&
                Objects.equal(this.street, deliveryAddress.getStreet()) &&
                Objects.equal(this.region, deliveryAddress.getRegion()) &&
                Objects.equal(this.externalCartographyId, deliveryAddress.getExternalCartographyId()) &&
                Objects.equal(this.hintTitle, deliveryAddress.getHintTitle()) &&
                Objects.equal(this.hintSubtitle, deliveryAddress.getHintSubtitle()) &&
                Objects.equal(this.distance, deliveryAddress.getDistance());

    }

    /**
     * The output shows only the street name and house details, leaving out line1, line2 and
     * region. A null street is shown as null.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("street", street != null ? street.getName() : null)
                .add("house", house)
                .add("building", building)
                .add("flat", flat)
                .add("entrance", entrance)
                .add("floor", floor)
                .add("doorphone", doorphone)
                .add("additionalInfo", additionalInfo)
                .toString();
    }

    /**
     * Returns localized display text. A null or empty line1 selects the street-based format
     * instead of the line-based one.
     */
    public String asString() {
        // Read once per call, this flag changes only the labels used for the street and house
        // parts, not which fields appear.
        boolean isUseUaeAddressingSystem = LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.UAE_ADDRESSING_SYSTEM);
        String addressInStringView = StringUtils.EMPTY;

        // The check uses isEmpty rather than blank text, so a line1 of only spaces still takes
        // this branch. line2 is passed in unformatted, while additionalInfo is trimmed and given a
        // trailing delimiter with no label.
        if (line1 != null && !line1.isEmpty()) {
            addressInStringView = LocalizationUtil.getMessage(
                    RestoServerResources.AddressLine1Format,
                    line1,
                    line2,
                    getFormatedFieldWithDelimiter(null, additionalInfo)
            );
        } else {

            // Each of the eight arguments is either an empty string (for a blank value) or label,
            // trimmed value and delimiter, so a missing part leaves no gap. Building, flat,
            // entrance, floor and doorphone use the same labels in both addressing modes. For
            // example, with only street and house set, the six arguments from building to
            // additional info are all empty strings.
            addressInStringView = LocalizationUtil.getMessage(RestoServerResources.AddressFormat,
                    getFormatedFieldWithDelimiter(
                            (isUseUaeAddressingSystem)
                                    ? RestoServerResources.DeliveryAddress_UaeStreet
                                    : RestoServerResources.DeliveryAddress_Street, street != null ? street.getName() : null),
                    getFormatedFieldWithDelimiter(
                            (isUseUaeAddressingSystem)
                                    ? RestoServerResources.DeliveryAddress_UaeAddressDetails
                                    : RestoServerResources.DeliveryAddress_House, house),
                    getFormatedFieldWithDelimiter(RestoServerResources.DeliveryAddress_Building, building),
                    getFormatedFieldWithDelimiter(RestoServerResources.DeliveryAddress_Flat, flat),
                    getFormatedFieldWithDelimiter(RestoServerResources.DeliveryAddress_Entrance, entrance),
                    getFormatedFieldWithDelimiter(RestoServerResources.DeliveryAddress_Floor, floor),
                    getFormatedFieldWithDelimiter(RestoServerResources.DeliveryAddress_Doorphone, doorphone),
                    getFormatedFieldWithDelimiter(null, additionalInfo)
            );
        }

        // strip treats its second argument as a set of characters, not a substring. It removes any
        // run of the delimiter's characters from both ends, which drops the delimiter left after
        // the last kept part. A value that itself ends with one of those characters loses it too.
        return StringUtils.strip(addressInStringView, getAddressPartsDelimiterWithSpace());
    }

    private static String getFormatedFieldWithDelimiter(@Nullable LocalizedMessages prefixKey,
            @Nullable String value) {
        // Spring's hasText returns false for null, empty and whitespace-only values, so all three
        // yield an empty string.
        if (org.springframework.util.StringUtils.hasText(value)) {
            value = value.trim();
            // With a null prefix key the trimmed value stands alone; otherwise the value becomes
            // the argument of the label message. Every non-empty result ends with the delimiter.
            return String.format("%s%s",
                    (prefixKey == null) ? value : LocalizationUtil.getMessage(prefixKey, value),
                    getAddressPartsDelimiterWithSpace()
            );
        } else {
            return "";
        }
    }

    private static String getAddressPartsDelimiterWithSpace() {
        // Turns the {space} placeholder into a real space. The message is looked up again on every
        // call: once per formatted part and once more for the final strip.
        return LocalizationUtil.getMessage(RestoServerResources.AddressPartsDelimiter).replace("{space}", " ");
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }
}
