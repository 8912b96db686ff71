package resto.back.employees.dao;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.front.UserType;

public interface UsersDao {

    /**
     * Typed on Object so it fits every Predicate<? super User> parameter; it also accepts null.
     */
    Predicate<Object> ANY = Predicates.alwaysTrue();

    /**
     * A user counts as an employee only if not deleted, flagged as employee and given a main role.
     */
    Predicate<User> EMPLOYEE = user -> !user.isDeleted() && user.isEmployee() && user.getMainRole() != null;

    /**
     * Возвращает первого юзера с заданным логином, удовлетворяющего условию predicate, или null, если таковых нет
     */
    @Nullable
    User getUserByLogin(String loginName, @NotNull Predicate<? super User> predicate);

    @NotNull
    Collection<User> getUsersByLogin(@NotNull String loginName, @NotNull Predicate<? super User> predicate);

    /**
     * Non-deleted users holding at least one of the given roles.
     */
    @NotNull
    Set<User> getNotDeletedUsersByAnyRole(@NotNull Set<Role> roles);

    /**
     * In LoadedUsers a null id selects users whose department list is null.
     */
    @NotNull
    Collection<User> getUsersByDepartmentId(@Nullable String departmentId);

    @Nullable
    User getUserByGln(String gln);


    @Nullable
    User getByFranchiseOuterEntityId(@NotNull Guid franchiseOuterEntityId);

    /**
     * Возвращает пользователя с заданным кодом.
     * Если таковых нет, возвращается null.
     */
    @Nullable
    User getUserByCode(String code);

    /**
     * Возвращает пользователя с заданным кодом, удовлетворяющего переданным userTypes.
     * Если таковых нет, возвращается null.
     * Если есть более одного пользователя, удовлетворяющего переданным условиям, бросается исключение
     */
    @Nullable
    User getUserByCodeAndAnyTypes(String code, UserType... userTypes);

    /**
     * Возвращает множество пользователей по ИНН и КПП
     *
     * @param inn
     *      ИНН
     * @param kpp
     *      КПП
     * @return
     *      множество пользователей
     */
    @NotNull Set<User> searchByInnAndKpp(@NotNull String inn, @Nullable String kpp);

    Collection<User> getBy(Predicate<? super User> criteria, Ordering<User> ordering);

    Collection<User> getBy(Predicate<? super User> criteria);
}
