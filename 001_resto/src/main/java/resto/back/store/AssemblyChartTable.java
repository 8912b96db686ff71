package resto.back.store;

import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.timetable.TimeTable;

/** The assembly charts of the products, each product's charts following each other in time. */
public final class AssemblyChartTable extends TimeTable<Product, AssemblyChart> {
    private static final AssemblyChartTable INSTANCE = new AssemblyChartTable();

    private AssemblyChartTable() {
        super(AssemblyChart.class);
    }

    @NotNull
    public static AssemblyChartTable getInstance() {
        return INSTANCE;
    }

    /** The charts of the product in effect at some moment from dateFrom to dateTo (both included), earliest first. */
    @NotNull
    public Collection<AssemblyChart> getAllByIntersection(@NotNull Product product, @NotNull Date dateFrom, @NotNull Date dateTo) {
        return getAll(product).stream()
                .filter(chart -> !chart.getDateFrom().after(dateTo) && chart.getDateTo().after(dateFrom))
                .collect(Collectors.toList());
    }
}
