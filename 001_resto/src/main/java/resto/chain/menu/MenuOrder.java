/*
 * Pairs a menu order kind with a department. Equality and hash use exactly those two fields, so
 * instances work as map keys: items grouped under equal keys land in one order.
 */
package resto.chain.menu;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/** A menu order of one kind for one department: the key the ordered items are grouped by. */
@DataClass
public class MenuOrder {
    @NotNull
    private MenuOrderType type;
    @NotNull
    private DepartmentEntity department;

    @ConstructorWithoutArgs
    protected MenuOrder() {
    }

    public MenuOrder(@NotNull MenuOrderType type, @NotNull DepartmentEntity department) {
        this.type = type;
        this.department = department;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MenuOrder)) {
            return false;
        }
        MenuOrder that = (MenuOrder) o;
        // Enum constants are singletons, so comparing the kinds by reference is enough; the
        // department is compared with its own equals.
        return type == that.type && department.equals(that.department);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, department);
    }
}
