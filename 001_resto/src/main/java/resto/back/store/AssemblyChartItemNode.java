package resto.back.store;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;

/**
 * Нода (ветка дерева) ТТК
 *
 */
@DataClass
public class AssemblyChartItemNode extends Entity {
    /** Продукт, которому соответствует данная нода (null соответствует корневой ноде ТТК)                         */
    private Product nodeProduct = null;

    /** Позиции ТТК для данной ноды дерева                                                                          */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<AssemblyChartItem> nodeItems = new ArrayList<>();

    /** Родительская нода (ветка дерева)                                                                            */
    @DefaultNull
    private AssemblyChartItemNode parentNode = null;

    /** Дочерние ноды (ветки дерева)                                                                                */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<AssemblyChartItemNode> nodes = new ArrayList<>();

    /**
     * Each node gets a fresh id.
     */
    protected AssemblyChartItemNode() {
        super(Guid.next());
    }

    /**
     * Создает ноду (ветку дерева) ТТК
     *
     * @param parentNode Родительская нода (ветка дерева)
     * @param nodeProduct Продукт, которому соответствует данная нода (null соответствует корневой ноде ТТК)
     */
    public AssemblyChartItemNode(final AssemblyChartItemNode parentNode,
                                 final Product nodeProduct) {
        // Goes through the no-argument constructor so this node gets a new id.
        this();

        // The node is not added to the parent's children list. The caller must add it to
        // parentNode.getNodes() to keep the tree consistent in both directions.
        this.parentNode = parentNode;
        this.nodeProduct = nodeProduct;
    }

    /**
     * Создает ноду (ветку дерева) ТТК
     *
     * @param parentNode Родительская нода (ветка дерева)
     * @param nodeProduct Продукт, которому соответствует данная нода (null соответствует корневой ноде ТТК)
     * @param nodeItems Позиции ТТК для данной ноды дерева
     */
    public AssemblyChartItemNode(final AssemblyChartItemNode parentNode,
                                 final Product nodeProduct,
                                 @org.jetbrains.annotations.NotNull final ArrayList<AssemblyChartItem> nodeItems) {
        this();
        this.parentNode = parentNode;
        this.nodeProduct = nodeProduct;
        // The list is kept by reference, not copied, so later changes through either reference
        // show up in both.
        this.nodeItems = nodeItems;
    }

    public Product getNodeProduct() {
        return nodeProduct;
    }

    public void setNodeProduct(Product nodeProduct) {
        this.nodeProduct = nodeProduct;
    }

    @org.jetbrains.annotations.NotNull
    public List<AssemblyChartItem> getNodeItems() {
        return nodeItems;
    }

    public void setNodeItems(@org.jetbrains.annotations.NotNull List<AssemblyChartItem> nodeItems) {
        // Stores the caller's list itself, so the node and the caller share it.
        this.nodeItems = nodeItems;
    }

    public AssemblyChartItemNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(AssemblyChartItemNode parentNode) {
        // Changing the parent does not update either parent's children list.
        this.parentNode = parentNode;
    }

    @org.jetbrains.annotations.NotNull
    public List<AssemblyChartItemNode> getNodes() {
        return nodes;
    }

    public void setNodes(@org.jetbrains.annotations.NotNull List<AssemblyChartItemNode> nodes) {
        // Replaces the children list by reference. The children's parentNode links are not
        // changed.
        this.nodes = nodes;
    }
}
