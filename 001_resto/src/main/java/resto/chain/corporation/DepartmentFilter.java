package resto.chain.corporation;

import com.google.common.base.Predicate;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

/** The departments something is visible in: the listed ones, or all but the listed ones. */
@DataClassEntityField
public class DepartmentFilter implements Predicate<DepartmentEntity> {
    @NotNull
    private Set<DepartmentEntity> departments = new HashSet<>();

    /** Whether the listed departments are the ones left out. */
    private boolean excluding;

    @NotNull
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    public boolean isExcluding() {
        return excluding;
    }

    /** Whether the department passes the filter. */
    @Override
    public boolean apply(@Nullable DepartmentEntity department) {
        return departments.contains(department) != excluding;
    }
}
