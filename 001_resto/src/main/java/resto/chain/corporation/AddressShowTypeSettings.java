/*
 * Holds three address display settings: a new-format flag, a display type and a live-search flag.
 * The class is embedded in another entity as a data-class field, and every field is marked
 * updatable. A new instance starts at false, LEGACY and false, and two instances are compared by
 * value over all three fields.
 */
package resto.chain.corporation;

import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Updatable;

/** Настройки отображения адреса.
 */
@DataClassEntityField
public class AddressShowTypeSettings {

    @Updatable
    @NotNull
    private boolean useNewFormat = false;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AddressShowType addressShowType = AddressShowType.LEGACY;

    @Updatable
    @NotNull
    private boolean useLiveSearch = false;

    public boolean isUseNewFormat() {
        return useNewFormat;
    }

    public void setUseNewFormat(boolean useNewFormat) {
        this.useNewFormat = useNewFormat;
    }

    public @org.jetbrains.annotations.NotNull AddressShowType getAddressShowType() {
        return addressShowType;
    }

    public void setAddressShowType(@org.jetbrains.annotations.NotNull AddressShowType addressShowType) {
        this.addressShowType = addressShowType;
    }

    public boolean isUseLiveSearch() {
        return useLiveSearch;
    }

    public void setUseLiveSearch(boolean useLiveSearch) {
        this.useLiveSearch = useLiveSearch;
    }

    /**
     * Compares all three fields. The booleans are autoboxed for Objects.equals. Because the check
     * uses instanceof, an instance of a subclass can equal this one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AddressShowTypeSettings)) return false;
        AddressShowTypeSettings that = (AddressShowTypeSettings) o;
        return Objects.equals(useNewFormat, that.useNewFormat) &&
                Objects.equals(addressShowType, that.addressShowType) &&
                Objects.equals(useLiveSearch, that.useLiveSearch);
    }

    /**
     * Hashes the same three fields that equals compares, so equal settings always give equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash (useNewFormat, addressShowType, useLiveSearch);
    }
}
