/*
 * Defines the cooking scenario for kitchen products as eight status settings, one per stage from
 * queued through ready-for-cooking, four cooking stages, completed and served. Instances are
 * stored as a data-class field of an entity, and every field can be updated. Only the
 * eight-argument constructor assigns the stages. The cooking-4 and completed settings are the only
 * ones exposed through getters.
 */
package resto.config;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Updatable;

@DataClassEntityField
public class KitchenProductCookingScenario {
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private KitchenProductCookingStatusSettings queuedSettings;
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private KitchenProductCookingStatusSettings readyForCookingSettings;
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private KitchenProductCookingStatusSettings cooking1Settings;
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private KitchenProductCookingStatusSettings cooking2Settings;
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private KitchenProductCookingStatusSettings cooking3Settings;
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private KitchenProductCookingStatusSettings cooking4Settings;
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private KitchenProductCookingStatusSettings completedSettings;
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private KitchenProductCookingStatusSettings servedSettings;

    /**
     * Protected no-argument constructor that leaves all eight settings null despite their NotNull
     * annotations. Only the full constructor fills them in.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected KitchenProductCookingScenario() {
    }

    /**
     * All parameters share one type, so they bind purely by position. Passing them out of stage
     * order still compiles but assigns settings to the wrong stages.
     */
    public KitchenProductCookingScenario(@org.jetbrains.annotations.NotNull KitchenProductCookingStatusSettings queuedSettings,
                                         @org.jetbrains.annotations.NotNull KitchenProductCookingStatusSettings readyForCookingSettings,
                                         @org.jetbrains.annotations.NotNull KitchenProductCookingStatusSettings cooking1Settings,
                                         @org.jetbrains.annotations.NotNull KitchenProductCookingStatusSettings cooking2Settings,
                                         @org.jetbrains.annotations.NotNull KitchenProductCookingStatusSettings cooking3Settings,
                                         @org.jetbrains.annotations.NotNull KitchenProductCookingStatusSettings cooking4Settings,
                                         @org.jetbrains.annotations.NotNull KitchenProductCookingStatusSettings completedSettings,
                                         @org.jetbrains.annotations.NotNull KitchenProductCookingStatusSettings servedSettings) {
        this.queuedSettings = queuedSettings;
        this.readyForCookingSettings = readyForCookingSettings;
        this.cooking1Settings = cooking1Settings;
        this.cooking2Settings = cooking2Settings;
        this.cooking3Settings = cooking3Settings;
        this.cooking4Settings = cooking4Settings;
        this.completedSettings = completedSettings;
        this.servedSettings = servedSettings;
    }

    /**
     * Settings for the fourth cooking stage, non-null when the full constructor was used.
     */
    @org.jetbrains.annotations.NotNull
    public KitchenProductCookingStatusSettings getCooking4Settings() {
        return cooking4Settings;
    }

    /**
     * Settings for the completed stage, non-null when the full constructor was used.
     */
    @org.jetbrains.annotations.NotNull
    public KitchenProductCookingStatusSettings getCompletedSettings() {
        return completedSettings;
    }
}
