/*
 * Serves user lookups in db mode by scanning every user from the EntityManager on each call and
 * filtering in memory. Single-result lookups go through chooseFirst, so among several matches the
 * most recently modified user wins. getUsersByLogin, getUsersByDepartmentId and
 * getUserByCodeAndAnyTypes throw NotImplementedException instead of searching.
 */
package resto.back.employees.dao;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.Role;
import resto.front.User;
import resto.front.UserType;

public class DbUsersDao extends AbstractUsersDao {

    public DbUsersDao(EntityManager entityManager) {
        super(entityManager);
    }

    @Override
    @Nullable
    public User getUserByLogin(final String loginName, @NotNull final Predicate<? super User> predicate) {
        return chooseFirst(entityManager.getAll(User.class),
                (user) -> loginName.equals(user.getLoginName()) && predicate.apply(user)
        );
    }

    @Override
    @NotNull
    public Collection<User> getUsersByLogin(@NotNull String loginName, @NotNull Predicate<? super User> predicate) {
        throw new NotImplementedException("getUsersByLogin not implemented for db-mode");
    }

    @Override
    @Nullable
    public User getUserByGln(final String gln) {
        return chooseFirst(entityManager.getAll(User.class),
                (user) -> gln.equals(user.getGln())
        );
    }

    @Override
    @Nullable
    public User getUserByCode(final String code) {
        return chooseFirst(entityManager.getAll(User.class),
                (user) -> code.equals(user.getCode())
        );
    }

    @NotNull
    @Override
    public Set<User> getNotDeletedUsersByAnyRole(@NotNull Set<Role> roles) {
        // Keeps users holding at least one of the given roles; an empty role set gives an empty
        // result.
        return entityManager.getAllNotDeletedCopy(User.class).stream().filter(employee -> roles.stream().anyMatch(role -> employee.getRoles().contains(role))).collect(Collectors.toSet());
    }

    @Override
    @NotNull
    public Collection<User> getUsersByDepartmentId(@Nullable String departmentId) {
        throw new NotImplementedException("getUsersByDepartmentId not implemented for db-mode");
    }

    @Override
    @Nullable
    public User getUserByCodeAndAnyTypes(String code, UserType... userTypes) {
        throw new NotImplementedException("getUserByCodeAndAnyTypes not implemented for db-mode");
    }

    @Override
    public Collection<User> getBy(Predicate<? super User> criteria, Ordering<User> comparator) {
        // Sorts a copy of the filtered users by the given ordering, so callers get a new list.
        return comparator.sortedCopy(getBy(criteria));
    }

    @Override
    public Collection<User> getBy(final Predicate<? super User> criteria) {
        final RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        // Fails unless called inside an executor context or a read-only one, checked before any
        // users are read.
        restoExecutor.assertInsideContextOrReadonlyContext();

        final Collection<User> allUsers = entityManager.getAll(User.class);
        // Returns a lazy Guava filtered view over the collection from getAll, evaluated on each
        // iteration rather than copied.
        return Collections2.filter(allUsers, criteria);
    }

}
