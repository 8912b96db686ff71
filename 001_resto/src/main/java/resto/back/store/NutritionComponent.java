package resto.back.store;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** A component of the nutrition value of a product, counted in grams per 100 g. */
public enum NutritionComponent {
    PROTEIN,
    FAT,
    CARBOHYDRATE;

    @NotNull
    public static Map<NutritionComponent, BigDecimal> newEmptyComponentsMap() {
        return new EnumMap<>(NutritionComponent.class);
    }

    /** Every component with zero. */
    @NotNull
    public static Map<NutritionComponent, BigDecimal> newCommonComponentsZeroMap() {
        Map<NutritionComponent, BigDecimal> map = newEmptyComponentsMap();
        for (NutritionComponent component : values()) {
            map.put(component, BigDecimal.ZERO);
        }
        return map;
    }
}
