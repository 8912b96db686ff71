/*
 * Updatable numeric setting for an external device. It has a kind, a current value that defaults
 * to zero, and optional lower and upper bounds that may each be null.
 */
package resto.devices.agent;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNumber;
import resto.db.Updatable;

@DataClassEntityField
public class ExternalDeviceNumberSetting extends ExternalDeviceSetting {

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ExternalDeviceNumberSettingKind settingKind;

    @Updatable
    @DefaultNumber(0)
    private BigDecimal value = BigDecimal.ZERO;

    @Updatable
    @Nullable
    private BigDecimal minValue;

    @Updatable
    @Nullable
    private BigDecimal maxValue;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ExternalDeviceNumberSetting() {
        // Starts null in the no-argument constructor, although the NotNull constraints expect a
        // kind to be filled in afterwards.
        settingKind = null;
    }

}
