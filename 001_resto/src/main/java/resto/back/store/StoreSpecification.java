/*
 * Describes which departments a store filter accepts, as a name-sorted set of departments plus an
 * inverse flag. Each check rebuilds a SetPredicate from those two fields and evaluates a store or
 * department with it. Every public constructor and factory funnels a SetPredicate into the
 * set-and-flag constructor. asSatisfiedBy returns a narrowed specification instead of changing
 * this one.
 */
package resto.back.store;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class StoreSpecification {

    /**
     * Shared instances, so getAny and getNone return the same object on every call.
     */
    private static final StoreSpecification ANY = new StoreSpecification(SetPredicate.getAny());
    private static final StoreSpecification NONE = new StoreSpecification(SetPredicate.getNone());

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<DepartmentEntity> departments;
    /**
     * Passed unchanged to SetPredicate; isSatisfiedBy(Store) also returns it directly for a null
     * store.
     */
    private boolean inverse;

    /**
     * Leaves departments null; equals and hashCode carry null checks for that case.
     */
    protected StoreSpecification() {
    }

    public StoreSpecification(@org.jetbrains.annotations.NotNull SetPredicate<DepartmentEntity> setPredicate) {
        this(setPredicate.getSet(), setPredicate.isInverse());
    }

    public StoreSpecification(@org.jetbrains.annotations.NotNull Set<DepartmentEntity> departments, boolean inverse) {
        // Departments are ordered and deduplicated by name, with null names last. Two distinct
        // departments that share a name therefore count as one entry, and only the first one added
        // is kept.
        this.departments = new TreeSet<>(Comparator.comparing(CorporatedEntity::getName, Comparator.nullsLast(Comparator.naturalOrder())));
        this.departments.addAll(departments);
        this.inverse = inverse;
    }

    @org.jetbrains.annotations.NotNull
    public SetPredicate<DepartmentEntity> getPredicate() {
        return SetPredicate.newInstance(this.departments, this.inverse);
    }

    public boolean isSatisfiedBy(@Nullable Store store) {
        if (store == null) {
            // A missing store has no department to test, so the result is the flag alone: true for
            // an inverted specification, false otherwise.
            return this.inverse;
        } else {
            return isSatisfiedBy(store.getDepartment());
        }
    }

    public boolean isSatisfiedBy(@Nullable DepartmentEntity department) {
        return getPredicate().isSatisfiedBy(department);
    }

    @org.jetbrains.annotations.NotNull
    public StoreSpecification asSatisfiedBy(@Nullable DepartmentEntity department) {
        // A null department returns this same instance; otherwise the result is a new
        // specification whose predicate is this one combined by and with anyOf(department).
        return department == null ? this : new StoreSpecification(getPredicate().and(SetPredicate.anyOf(department)));
    }

    public static StoreSpecification singleton(DepartmentEntity department) {
        return new StoreSpecification(SetPredicate.singleton(department));
    }

    public static StoreSpecification anyOf(DepartmentEntity... department) {
        return new StoreSpecification(SetPredicate.anyOf(department));
    }

    public static StoreSpecification anyExcept(DepartmentEntity... department) {
        return new StoreSpecification(SetPredicate.anyExcept(department));
    }

    public static StoreSpecification getAny() {
        return ANY;
    }

    public static StoreSpecification getNone() {
        return NONE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StoreSpecification that = (StoreSpecification) o;

        if (inverse != that.inverse) return false;
        return departments != null ? departments.equals(that.departments) : that.departments == null;

    }

    @Override
    public int hashCode() {
        int result = departments != null ? departments.hashCode() : 0;
        // Example: with a set hash of 5 and inverse true, the result is 31 * 5 + 1 = 156.
        result = 31 * result + (inverse ? 1 : 0);
        return result;
    }

}
