/*
 * Carries one low-stock result: the ingredient, its store, and its current and minimum levels, set
 * together by the four-argument constructor.
 */
package resto.back.store;

import java.math.BigDecimal;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/** An ingredient whose balance in a store is below its minimal level. */
@DataClass
public class TopIngredientDto {
    private Product ingredient;
    private Store store;
    private BigDecimal currentLevel;
    private BigDecimal minimumLevel;

    /**
     * Leaves all four fields null.
     */
    @ConstructorWithoutArgs
    protected TopIngredientDto() {
    }

    public TopIngredientDto(Product ingredient, Store store, BigDecimal currentLevel, BigDecimal minimumLevel) {
        this.ingredient = ingredient;
        this.store = store;
        this.currentLevel = currentLevel;
        this.minimumLevel = minimumLevel;
    }
}
