/*
 * Holds a tree of assembly charts, each node owning one chart and a mutable list of child nodes
 * that callers extend through getNodes. getChartsRecursive flattens the tree breadth-first,
 * keeping each chart id once, so a chart repeated in several branches or a cycle among nodes
 * neither duplicates output nor loops.
 */
package resto.back.store;

import com.google.common.base.MoreObjects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Сервисная нода для представления ТТК как дерева
 *
 */
@DataClass
public class AssemblyChartNode {

    /**
     * Technology Chart.
     */
    @NotNull
    private final AssemblyChart chart;

    /**
     * Child nodes.
     */
    @javax.validation.constraints.NotNull
    @NotNull
    private final List<AssemblyChartNode> nodes;

    /**
     * Only for the framework; the chart stays null here.
     */
    @ConstructorWithoutArgs
    @SuppressWarnings({"unused", "ConstantConditions"})
    protected AssemblyChartNode() {
        this.nodes = new ArrayList<>();
        this.chart = null;
    }
    public AssemblyChartNode(@NotNull AssemblyChart chart) {
        this.nodes = new ArrayList<>();
        this.chart = chart;
    }

    @NotNull
    public AssemblyChart getChart() {
        return chart;
    }

    @NotNull
    public List<AssemblyChartNode> getNodes() {
        return nodes;
    }

    /**
     * Уплощаем дерево в список найденных чартов.
     * Обход выполняется в ширину без рекурсии; каждая карта попадает в результат один раз.
     */
    @NotNull
    public List<AssemblyChart> getChartsRecursive() {
        List<AssemblyChart> found = new ArrayList<>();

        Set<Guid> chartIds = new HashSet<>();
        Queue<AssemblyChartNode> todo = new ArrayDeque<>();
        todo.add(this);
        while (!todo.isEmpty()) {
            final AssemblyChartNode atHand = todo.poll();
            final Guid chartId = atHand.getChart().getId();

            // add returns false for an id already seen, which skips the chart and stops its
            // children being queued again; for A with children B and C, and B with child C, the
            // result is A, B, C.
            if (chartIds.add(chartId)) {
                found.add(atHand.getChart());
                todo.addAll(atHand.getNodes());
            }
        }
        return found;
    }

    @Override
    public String toString() {
        // Only the child count is printed, so output stays short however deep the tree is.
        return MoreObjects.toStringHelper(this)
                .add("chart", chart)
                .add("nodes", nodes.size())
                .toString();
    }

}
