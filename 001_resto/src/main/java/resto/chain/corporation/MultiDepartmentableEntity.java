package resto.chain.corporation;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** Something that applies to a set of departments (null: to all of them). */
public interface MultiDepartmentableEntity {
    @Nullable
    Set<DepartmentEntity> getDepartments();

    void setDepartments(@Nullable Set<DepartmentEntity> departments);
}
