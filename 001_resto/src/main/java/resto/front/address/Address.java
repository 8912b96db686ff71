/*
 * Holds one postal address as an embeddable value, so its columns are stored inside the owning
 * entity's table, and JPA reads and writes the fields directly rather than through the accessors.
 * Street and house are the required parts, and the constructor with arguments sets only those two.
 * The other fields are optional: text parts, the main-address flag, a region stored through a
 * custom Hibernate type, and hint and distance data. Equality and hashing cover every persisted
 * field, so two instances match only when all seventeen agree.
 */
package resto.front.address;

import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.front.reserve.Region;

@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class Address {

    /**
     * A plain boolean, so it reads as false on a new instance until set.
     */
    @Column
    private boolean isMainAddress;

    @Column(length = AddressConstants.MAX_ADDRESS_LINE1_LENGTH)
    @Nullable
    protected String line1;

    @Column(length = AddressConstants.MAX_ADDRESS_LINE2_LENGTH)
    @Nullable
    protected String line2;

    /**
     * The column uses the larger UAE house limit of 500 characters rather than the 10 of
     * MAX_HOUSE_LENGTH. Both Bean Validation and the JetBrains annotation mark it as required.
     */
    @Column(length = AddressConstants.MAX_HOUSE_UAE_LENGTH)
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected String house;

    /**
     * Columns without a length take the JPA default of 255 characters.
     */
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
     * A many-to-one reference to a separate Street entity, so the address columns hold only its
     * key. equals compares it using Street's own equals.
     */
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Street street;

    /**
     * Persisted through a custom Hibernate user type named by string instead of a join; that type
     * decides how the value maps to a column.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected Region region;

    @Column
    @Nullable
    private String externalCartographyId;

    @Column
    @Nullable
    protected String index;

    @Column(length = AddressConstants.MAX_ADDRESS_HINT_TITLE_LENGTH)
    @Nullable
    protected String hintTitle;

    @Column(length = AddressConstants.MAX_ADDRESS_HINT_SUBTITLE_LENGTH)
    @Nullable
    protected String hintSubtitle;

    /**
     * Boxed, so an absent distance stays null instead of becoming zero.
     */
    @Column
    @Nullable
    protected Integer distance;


    /**
     * Leaves every field at its default, so street and house stay null until they are set. This
     * constructor serves code that fills the instance field by field, as JPA does.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public Address() {
    }

    /**
     * Sets only the two required parts; the other fields stay null and isMainAddress stays false.
     */
    public Address(@org.jetbrains.annotations.NotNull Street street, @org.jetbrains.annotations.NotNull String house) {
        this.street = street;
        this.house = house;
    }

    public boolean isMainAddress() {
        return isMainAddress;
    }

    public void setMainAddress(boolean mainAddress) {
        isMainAddress = mainAddress;
    }

    @Nullable
    public String getLine1() {
        return line1;
    }

    public void setLine1(@Nullable String line1) {
        this.line1 = line1;
    }

    @Nullable
    public String getLine2() {
        return line2;
    }

    public void setLine2(@Nullable String line2) {
        this.line2 = line2;
    }

    @org.jetbrains.annotations.NotNull
    public String getHouse() {
        return house;
    }

    public void setHouse(@org.jetbrains.annotations.NotNull String house) {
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

    @org.jetbrains.annotations.NotNull
    public Street getStreet() {
        return street;
    }

    public void setStreet(@org.jetbrains.annotations.NotNull Street street) {
        this.street = street;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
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

    @Nullable
    public String getExternalCartographyId() {
        return externalCartographyId;
    }

    public void setExternalCartographyId(@Nullable String externalCartographyId) {
        this.externalCartographyId = externalCartographyId;
    }

    @Nullable
    public String getIndex() {
        return index;
    }

    public void setIndex(@Nullable String index) {
        this.index = index;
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
     * Hashes the same seventeen fields that equals compares, so equal addresses always get equal
     * hash codes. Changing any field after the instance is placed in a hash-based collection means
     * it can no longer be found there.
     */
    @Override
    public int hashCode() {
        return java.util.Objects.hash(line1, line2, street, building, house, flat, region, entrance,
                floor, doorphone, additionalInfo, isMainAddress, externalCartographyId,
                index, hintTitle, hintSubtitle, distance);
    }

    /**
     * The instanceof test rejects null without a separate check and also accepts subclasses. The
     * other object's fields are read through its getters, while this one's are read directly. Any
     * field added to the class must be added here and to hashCode together.
     */
    @Override
    public boolean equals(Object otherObject) {
        if (!(otherObject instanceof Address)) {
            return false;
        }

        Address address = (Address) otherObject;

        return Objects.equal(this.house, address.getHouse()) &&
                Objects.equal(this.line1, address.getLine1()) &&
                Objects.equal(this.line2, address.getLine2()) &&
                Objects.equal(this.flat, address.getFlat()) &&
                Objects.equal(this.building, address.getBuilding()) &&
                Objects.equal(this.entrance, address.getEntrance()) &&
                Objects.equal(this.floor, address.getFloor()) &&
                Objects.equal(this.doorphone, address.getDoorphone()) &&
                Objects.equal(this.additionalInfo, address.getAdditionalInfo()) &&
                Objects.equal(this.isMainAddress, address.isMainAddress()) &&
                Objects.equal(this.street, address.getStreet()) &&
                Objects.equal(this.region, address.getRegion()) &&
                Objects.equal(this.externalCartographyId, address.getExternalCartographyId()) &&
                Objects.equal(this.index, address.getIndex()) &&
                Objects.equal(this.hintTitle, address.getHintTitle()) &&
                Objects.equal(this.hintSubtitle, address.getHintSubtitle()) &&
                Objects.equal(this.distance, address.getDistance());
    }
}
