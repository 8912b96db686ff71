/*
 * In-memory user lookups: the constructor registers five indexed views of users (by login, role,
 * department, code and GLN) with the memory entity manager, and each lookup method reads the
 * matching view. Users without a department are filed under a sentinel key so they can still be
 * found. Lookup by code and user type prefers non-deleted users, and throws when a choice is
 * ambiguous. The generic getBy queries scan every user held by the entity manager.
 */
package resto.back.employees.dao;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.comparators.ReverseComparator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.Role;
import resto.front.User;
import resto.front.UserType;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IndexedView;
import resto.index.MultiIndexedView;
import resto.localization.generated.RestoServerResources;

public class LoadedUsers extends AbstractUsersDao {

    /**
     * Sentinel key for users whose department list is null; getUsersByDepartmentId(null) looks
     * users up under this key.
     */
    private static final String NULL_DEPARTMENT_ID = Guid.EMPTY.toString();
    /**
     * Login keys are compared by equality, every user is indexed (deleted ones too), and
     * modification date is supplied with a reversed natural ordering.
     */
    private final IndexedView<User, String, Date> loginUserIndex =
            new DefaultIndexedView<>("User_login", User::getLoginName,
                    IndexHashingStrategy.EQUALITY, Predicates.alwaysTrue(), User.FUNCTION_ID,
                    Ordering.natural(), PersistedEntity.FUNCTION_MODIFIED, new ReverseComparator(Ordering.natural()));

    /**
     * The filter keeps deleted users out of this view, so getNotDeletedUsersByAnyRole needs no
     * deletion check of its own; Role keys are matched by identity, not equals.
     */
    private final MultiIndexedView<User, Role, Guid, Guid> rolesUserIndex =
            new MultiIndexedView<>("User_role_notDeleted", User::getRoles, IndexHashingStrategy.IDENTITY,
                    (User user) -> user != null && !user.isDeleted(), Entity::getId, Ordering.natural(),
                    Entity::getId, Ordering.natural());

    /**
     * A user with a null department list is keyed only under NULL_DEPARTMENT_ID; a user with an
     * empty list yields no keys and is found under no department, including the null one.
     */
    private final MultiIndexedView<User, String, Guid, Guid> departmentsUserIndex =
            new MultiIndexedView<>("User_departments", user ->
                            user.getAssignedToDepartments() != null ?
                                    user.getAssignedToDepartments().stream().map(DepartmentEntity::getDepartmentId).collect(Collectors.toSet()) :
                                    Sets.newHashSet(NULL_DEPARTMENT_ID),
                    IndexHashingStrategy.EQUALITY, Objects::nonNull, Entity::getId, Ordering.natural(),
                    Entity::getId, Ordering.natural());

    private final IndexedView<User, String, Date> codeUserIndex =
            new DefaultIndexedView<>("User_code", User::getCode,
                    IndexHashingStrategy.EQUALITY, Predicates.alwaysTrue(), User.FUNCTION_ID,
                    Ordering.natural(), PersistedEntity.FUNCTION_MODIFIED, new ReverseComparator(Ordering.natural()));

    /**
     * Only users with a non-null GLN that do not represent a store are indexed, so getUserByGln
     * cannot return a store-representing user.
     */
    private final IndexedView<User, String, Date> glnUserIndex =
            new DefaultIndexedView<>("User_gln", User::getGln,
                    IndexHashingStrategy.EQUALITY, (User user) -> user.getGln() != null && !user.isRepresentsStore(),
                    User.FUNCTION_ID, Ordering.natural(), PersistedEntity.FUNCTION_MODIFIED,
                    new ReverseComparator(Ordering.natural()), true);

    /**
     * Lookups depend on these registrations; a view left unregistered here is never filled by the
     * entity manager.
     */
    public LoadedUsers(AbstractMemoryEntityManager entityManager) {
        super(entityManager);
        entityManager.addIndexedView(User.class, loginUserIndex);
        entityManager.addIndexedView(User.class, rolesUserIndex);
        entityManager.addIndexedView(User.class, codeUserIndex);
        entityManager.addIndexedView(User.class, glnUserIndex);
        entityManager.addIndexedView(User.class, departmentsUserIndex);
    }

    @Override
    @Nullable
    public User getUserByLogin(String loginName, @NotNull Predicate<? super User> predicate) {
        return chooseFirst(loginUserIndex.getAll(loginName), predicate);
    }

    @Override
    @NotNull
    public Collection<User> getUsersByLogin(@NotNull String loginName, @NotNull Predicate<? super User> predicate) {
        return chooseAll(loginUserIndex.getAll(loginName), predicate);
    }

    @Override
    @NotNull
    public Set<User> getNotDeletedUsersByAnyRole(@NotNull Set<Role> roles) {
        // Copying into a HashSet means a user holding two of the requested roles appears once in
        // the result.
        return new HashSet<>(rolesUserIndex.getAll(roles));
    }

    @Override
    @NotNull
    public Collection<User> getUsersByDepartmentId(@Nullable String departmentId) {
        // A null department id is mapped to the sentinel key rather than passed to the view.
        return departmentId == null ? departmentsUserIndex.getAll(NULL_DEPARTMENT_ID) :  departmentsUserIndex.getAll(departmentId);
    }

    @Override
    @Nullable
    public User getUserByCode(String code) {
        return codeUserIndex.getUniqueElement(code);
    }

    @Nullable
    @Override
    public User getUserByCodeAndAnyTypes(String code, @NotNull UserType... userTypes) {
        // Группируем в два списка - удалённые и не удалённые
        final List<User> actualSubSet = new ArrayList<>();
        final List<User> deletedSubSet = new ArrayList<>();
        // Splits users with this code and one of the requested types into non-deleted and deleted
        // lists, in index order.
        codeUserIndex.getAll(code)
                .stream()
                .filter(u -> u.isInstanceOfAnyType(userTypes))
                .forEachOrdered(p -> {
                    if (p.isDeleted()) {
                        deletedSubSet.add(p);
                    }
                    else {
                        actualSubSet.add(p);
                    }
                });
        // если один элемент, то такой и возвращаем
        if (actualSubSet.size() == 1) {
            return actualSubSet.get(0);
        }
        // если несколько не удалённых для одного кода, то непонятно какой из них нужен
        else if (actualSubSet.size() > 1) {
            throw DisplayableException
                    .message(RestoServerResources.UserCodeNotUnique, code)
                    .format("One user expected for code=%s but %d found: %s", code, actualSubSet.size(), actualSubSet);
        }
        // если все одного кода удалены, то ситуация как с одним неудалённым
        if (deletedSubSet.size() == 1) {
            // Deleted users are checked only when no non-deleted user matched.
            return deletedSubSet.get(0);
        }
        else if (deletedSubSet.size() > 1) {
            throw DisplayableException
                    .message(RestoServerResources.UserCodeNotUnique, code)
                    .format("One user expected for code=%s but %d found: %s", code, deletedSubSet.size(), deletedSubSet);
        }
        // Не найдено пользователей для данного кода
        return null;
    }

    @Override
    @Nullable
    public User getUserByGln(String gln) {
        return glnUserIndex.getUniqueElement(gln);
    }

    @Override
    public Collection<User> getBy(Predicate<? super User> criteria, Ordering<User> ordering) {
        // sortedCopy returns a new sorted list, so the caller gets a snapshot rather than the
        // filtered view.
        return ordering.sortedCopy(getBy(criteria));
    }

    @Override
    public Collection<User> getBy(Predicate<? super User> criteria) {
        RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        // The read context is asserted before the entity manager is read.
        restoExecutor.assertInsideContextOrReadonlyContext();
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The entity manager is fetched from the service locator, not taken from the one passed to
        // the constructor.
        Collection<User> allUsers = entityManager.getAll(User.class);
        // Collections2.filter returns a live filtered view of allUsers, so criteria is evaluated
        // as the result is iterated, not here.
        return Collections2.filter(allUsers, criteria);
    }
}
