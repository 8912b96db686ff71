/*
 * Wraps a map from each Product to its InOutItem that starts as an empty HashMap. The getter
 * returns this live map, and the setter replaces it with the caller's map.
 */
package resto.back.store;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public class InOutGoodsMove {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Product, InOutItem> inOutProducts;

    public InOutGoodsMove() {
        inOutProducts = new HashMap<Product, InOutItem>();
    }

    @org.jetbrains.annotations.NotNull
    public Map<Product, InOutItem> getInOutProducts() {
        return inOutProducts;
    }

    public void setInOutProducts(@org.jetbrains.annotations.NotNull Map<Product, InOutItem> inOutProducts) {
        this.inOutProducts = inOutProducts;
    }
}
