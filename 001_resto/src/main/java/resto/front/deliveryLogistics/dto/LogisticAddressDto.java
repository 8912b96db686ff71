/*
 * Holds a postal address for logistics as plain strings: city, street and house are required, and
 * building is optional. The three required fields carry Bean Validation @NotNull, which accepts an
 * empty string, plus the JetBrains hint.
 */
package resto.front.deliveryLogistics.dto;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class LogisticAddressDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String city;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String street;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String house;
    /**
     * Null means there is no building part; both the constructor and setBuilding accept it.
     */
    @Nullable
    private String building;

    public LogisticAddressDto() {
    }

    /**
     * All four parameters are String, so passing them in the wrong order compiles; the expected
     * order is city, street, house, building.
     */
    public LogisticAddressDto(@org.jetbrains.annotations.NotNull String city, @org.jetbrains.annotations.NotNull String street, @org.jetbrains.annotations.NotNull String house, @Nullable String building) {
        this.city = city;
        this.street = street;
        this.house = house;
        this.building = building;
    }

    @Nullable
    public String getBuilding() {
        return building;
    }

    public void setBuilding(@Nullable String building) {
        this.building = building;
    }

    @org.jetbrains.annotations.NotNull
    public String getCity() {
        return city;
    }

    public void setCity(@org.jetbrains.annotations.NotNull String city) {
        this.city = city;
    }

    @org.jetbrains.annotations.NotNull
    public String getHouse() {
        return house;
    }

    public void setHouse(@org.jetbrains.annotations.NotNull String house) {
        this.house = house;
    }

    @org.jetbrains.annotations.NotNull
    public String getStreet() {
        return street;
    }

    public void setStreet(@org.jetbrains.annotations.NotNull String street) {
        this.street = street;
    }
}
