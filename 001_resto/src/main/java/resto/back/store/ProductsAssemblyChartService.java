package resto.back.store;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.utils.DateUtils;

/** Reads the assembly charts of products. */
public final class ProductsAssemblyChartService {
    private ProductsAssemblyChartService() {
    }

    /** The charts of each product in effect from the date on; products without one are left out. */
    @NotNull
    public static Map<Product, Collection<AssemblyChart>> getAllAssemblyChartsForProducts(@NotNull Date date, @NotNull List<Product> products) {
        Map<Product, Collection<AssemblyChart>> result = new HashMap<>();
        for (Product product : products) {
            Collection<AssemblyChart> charts = AssemblyChartTable.getInstance().getAllByIntersection(product, date, DateUtils.MAX_DATE);
            if (!charts.isEmpty()) {
                result.put(product, charts);
            }
        }
        return result;
    }
}
