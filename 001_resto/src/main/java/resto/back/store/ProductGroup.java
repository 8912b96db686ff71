package resto.back.store;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentFilter;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Updatable;

/** A group of products and subgroups. */
public class ProductGroup extends ProductTreeEntity {
    /** The departments that see the group's tree; only a root group keeps one. Null: all departments. */
    @Updatable
    @DefaultNull
    @Nullable
    private DepartmentFilter visibilityFilter;

    @ConstructorWithoutArgs
    protected ProductGroup() {
    }

    @Override
    public boolean isProduct() {
        return false;
    }

    @Nullable
    public DepartmentFilter getVisibilityFilter() {
        return visibilityFilter;
    }

    public void setVisibilityFilter(@Nullable DepartmentFilter visibilityFilter) {
        updating();
        this.visibilityFilter = visibilityFilter;
        update();
    }

    /** The top group of the tree the group is in; null when the group itself is a root. */
    @Nullable
    public ProductGroup getRootParent() {
        ProductGroup root = getParent();
        while (root != null && root.getParent() != null) {
            root = root.getParent();
        }
        return root;
    }

    /** The products directly in the group, deleted ones included. */
    @NotNull
    public Collection<Product> getChildProducts() {
        return getChildren(Product.class);
    }

    /** The subgroups directly in the group, deleted ones included. */
    @NotNull
    public Collection<ProductGroup> getChildGroups() {
        return getChildren(ProductGroup.class);
    }

    @NotNull
    private <T extends ProductTreeEntity> Collection<T> getChildren(@NotNull Class<T> cls) {
        return RestoServiceLocator.get(EntityManager.class).getAll(cls).stream()
                .filter(entity -> equals(entity.getParent()))
                .collect(Collectors.toList());
    }
}
