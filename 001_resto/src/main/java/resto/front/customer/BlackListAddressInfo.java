/*
 * Holds an immutable delivery-style address made of a street id and name, house, building and
 * flat. Equality and hash use the street id and the three parts but not the street name. The
 * no-arg constructor builds the predefined empty street with null parts, while the full
 * constructor turns null parts into empty strings. toString always uses the standard street and
 * house labels, and asString switches to UAE labels when that regional feature is enabled in the
 * license.
 */
package resto.front.customer;

import com.google.common.base.Strings;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.licensing.LicenseService;
import resto.licensing.RegionalFeatureId;

import static resto.localization.LocalizationUtil.getMessage;
import static resto.localization.generated.RestoServerResources.DELIVERY_EMPTY_STREET_NAME;
import static resto.localization.generated.RestoServerResources.DeliveryAddress_Flat;
import static resto.localization.generated.RestoServerResources.DeliveryAddress_House;
import static resto.localization.generated.RestoServerResources.DeliveryAddress_Street;
import static resto.localization.generated.RestoServerResources.DeliveryAddress_UaeAddressDetails;
import static resto.localization.generated.RestoServerResources.DeliveryAddress_UaeStreet;

@DataClass
public class BlackListAddressInfo {

    @NotNull
    private final Guid streetId;

    @NotNull
    private final String streetName;

    @Nullable
    private final String house;

    @Nullable
    private final String building;

    @Nullable
    private final String flat;

    public BlackListAddressInfo() {
        // Uses the predefined empty-street id and its localized name.
        streetId = PredefinedGuids.EMPTY_STREET_ID.getId();
        streetName = getMessage(DELIVERY_EMPTY_STREET_NAME);
        flat = null;
        building = null;
        house = null;
    }

    public BlackListAddressInfo(Guid streetId, String streetName, String house, String building, String flat) {
        this.streetId = streetId;
        this.streetName = streetName;
        // Null parts become "", and equals tells "" from null. So an address built here with the
        // empty-street id, the same name and three nulls is not equal to new
        // BlackListAddressInfo().
        this.house = house != null ? house : "";
        this.building = building != null ? building : "";
        this.flat = flat != null ? flat : "";
    }

    @SuppressWarnings({"RedundantCast", "EqualsWhichDoesntCheckParameterClass"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlackListAddressInfo that = (BlackListAddressInfo) o;
        // streetName is left out, so two addresses with the same id and parts but differently
        // spelled street names are equal.
        if (!StringUtils.equals(this.building, that.building)) return false;
        if (!StringUtils.equals(this.flat, that.flat)) return false;
        if (!StringUtils.equals(this.house, that.house)) return false;
        if (!this.streetId.equals(that.streetId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals checks, with a multiplier of 31 at each step.
        int result = streetId.hashCode();
        result = 31 * result + (house != null ? house.hashCode() : 0);
        result = 31 * result + (building != null ? building.hashCode() : 0);
        result = 31 * result + (flat != null ? flat.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The house label is always added, even for an empty house. The building is joined to it
        // with "/" only when non-empty, and the flat label is added only when non-empty. For
        // example, house "12", building "3" and flat "" give the street text, ", ", the house text
        // for 12, then "/3".
        StringBuilder sb = new StringBuilder(getMessage(DeliveryAddress_Street, streetName));
        sb.append(", ")
                .append(getMessage(DeliveryAddress_House, house));
        if (!Strings.isNullOrEmpty(building)) {
            sb.append("/").append(building);
        }
        if (!Strings.isNullOrEmpty(flat)) {
            sb.append(", ")
                    .append(getMessage(DeliveryAddress_Flat, flat));
        }

        return sb.toString();
    }

    public String asString(){
        // The license is checked on every call, so the labels follow the current license state.
        boolean isUseUaeAddressingSystem = LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.UAE_ADDRESSING_SYSTEM);

        StringBuilder sb = new StringBuilder(isUseUaeAddressingSystem ?
                getMessage(DeliveryAddress_UaeStreet, streetName):
                getMessage(DeliveryAddress_Street, streetName)
        );
        // In UAE mode the house value is shown under the address-details label instead of the
        // house label.
        sb.append(", ")
                .append(isUseUaeAddressingSystem ?
                        getMessage(DeliveryAddress_UaeAddressDetails, house) :
                        getMessage(DeliveryAddress_House, house)
                );
        if (!Strings.isNullOrEmpty(building)) {
            sb.append("/").append(building);
        }
        if (!Strings.isNullOrEmpty(flat)) {
            sb.append(", ")
                    .append(getMessage(DeliveryAddress_Flat, flat));
        }

        return sb.toString();
    }
}
