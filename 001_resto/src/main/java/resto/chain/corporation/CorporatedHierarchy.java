/*
 * Wraps one department and finds the legal entity it belongs to by walking up its parents.
 */
package resto.chain.corporation;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/** A department together with the nodes above it. */
public class CorporatedHierarchy {
    @NotNull
    private final DepartmentEntity department;

    public CorporatedHierarchy(@NotNull DepartmentEntity department) {
        this.department = department;
    }

    @NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    /** The nearest legal entity above the department. */
    @NotNull
    public JurPerson getJurPerson() {
        // Starts at the parent, not the department itself, and the first JurPerson met wins. For
        // example, department, group, legal entity, corporation yields that legal entity.
        for (CorporatedEntity node = department.getParent(); node != null; node = node.getParent()) {
            if (node instanceof JurPerson) {
                return (JurPerson) node;
            }
        }
        // Reached when a null parent ends the chain before any legal entity is met.
        throw RestoException.format("Department %s belongs to no legal entity", department);
    }
}
