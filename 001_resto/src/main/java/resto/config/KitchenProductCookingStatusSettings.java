/*
 * Settings for a single kitchen cooking status: the status, its display name, whether it is
 * active, auto-completion with an interval, and whether to print a service cheque or a delivery
 * sticker. It is stored as a data-class field, as each stage inside KitchenProductCookingScenario
 * is.
 */
package resto.config;

import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.Updatable;

@DataClassEntityField
public class KitchenProductCookingStatusSettings {
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private KitchenProductCookingStatus kitchenProductCookingStatus;
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;
    @Updatable
    @DefaultBool(false)
    private boolean isActive = false;
    @Updatable
    @DefaultBool(false)
    private boolean isAutoComplete = false;
    /**
     * Defaults to 60 both in the field initializer and in the persistence default.
     */
    @Updatable
    @DefaultNumber(60)
    private int autoCompleteInterval = 60;
    @Updatable
    @DefaultBool(false)
    private boolean needPrintServiceCheque = false;
    @Updatable
    @DefaultBool(false)
    private boolean needPrintDeliverySticker = false;

    /**
     * Protected no-argument constructor that leaves the status and name null and the flags and
     * interval at their initializers.
     */
    protected KitchenProductCookingStatusSettings() {
    }

    /**
     * Sets only the status, name and active flag. The auto-complete and printing flags stay false
     * and the interval stays 60.
     */
    public KitchenProductCookingStatusSettings(KitchenProductCookingStatus kitchenProductCookingStatus, String name, boolean isActive) {
        this.kitchenProductCookingStatus = kitchenProductCookingStatus;
        this.name = name;
        this.isActive = isActive;
    }

    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }
}
