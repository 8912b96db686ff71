package resto.chain.corporation;

import org.jetbrains.annotations.Nullable;

/** Something that belongs to one department (null: to the whole chain). */
public interface DepartmentableEntity {
    @Nullable
    DepartmentEntity getDepartment();

    void setDepartment(@Nullable DepartmentEntity department);
}
