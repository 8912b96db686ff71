/*
 * Base for user DAOs, holding the EntityManager and lookup helpers that order candidates so the
 * most recently modified user comes first. Subclasses pass a whole user collection and a predicate
 * to chooseFirst or chooseAll, which makes that order decide between duplicates. It also searches
 * users by taxpayer number and optional reason code, and hashes card slips and PINs.
 */
package resto.back.employees.dao;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.User;
import resto.utils.Functions;
import resto.utils.HashUtils;

public abstract class AbstractUsersDao implements UsersDao {

    protected final EntityManager entityManager;

    /**
     * Компаратор, который сортирует список пользователей в обратном порядке, модифицированных пользователей - ближе к началу,
     * не модифицированных пользователей - в конец списка. Должен использоваться для сортировки множеств пользователей с одинаковыми
     * идентификаторами/кодами/кардами/ПИНами.
     */
    private static final Ordering<PersistedEntity> USER_COMPARATOR = Ordering.natural().nullsFirst().onResultOf(PersistedEntity.FUNCTION_MODIFIED).reverse();

    @NotNull
    @Override
    public Set<User> searchByInnAndKpp(@NotNull final String taxpayerIdNumber, @Nullable final String accountingReasonCode) {
        // Reads through the service locator's EntityManager, not the injected field.
        List<User> users = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(User.class);
        Set<User> innUsers = users.stream().filter(user -> Objects.equals(user.getTaxpayerIdNumber(), taxpayerIdNumber)).collect(Collectors.toSet());
        // With no reason code, every user matching the taxpayer number is returned whatever their
        // own reason code is.
        if (accountingReasonCode == null) {
            return innUsers;
        } else {
            return innUsers.stream().filter(user -> Objects.equals(user.getAccountingReasonCode(), accountingReasonCode)).collect(Collectors.toSet());
        }
    }

    protected AbstractUsersDao(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Nullable
    public static User chooseFirst(Collection<User> users, Predicate<? super User> predicate) {
        // Sorting a copy leaves the caller's collection in its original order.
        List<User> usersSorted = Lists.newArrayList(users);
        Collections.sort(usersSorted, USER_COMPARATOR);
        // Returns whatever Functions.chooseFirst picks from the list in newest-modified-first
        // order, which may be null.
        return Functions.chooseFirst(usersSorted, predicate);
    }

    @NotNull
    public static Collection<User> chooseAll(@NotNull Collection<User> users, @NotNull Predicate<? super User> predicate) {
        // Filters first, then sorts, returning a new list in newest-modified-first order.
        return users.stream()
                .filter(predicate::apply)
                .sorted(USER_COMPARATOR)
                .collect(Collectors.toList());
    }

    @Override
    @Nullable
    public User getByFranchiseOuterEntityId(@NotNull Guid id) {
        return chooseFirst(entityManager.getAll(User.class),
                (user) -> id.equals(user.getRepresentedFranchiseOuterEntityId())
        );
    }

    protected static String getUserCardHash(User user) {
        // Null when there is no card or the card has no slip; otherwise the SHA-1 hash of the
        // slip.
        return user.getAuthCard() == null || user.getAuthCard().getSlip() == null ? null : HashUtils.sha1Hash(user.getAuthCard().getSlip());
    }

    protected static String getUserPinHash(User user) {
        // Null when the user has no PIN; otherwise its SHA-1 hash.
        return user.getPin() == null ? null : HashUtils.sha1Hash(user.getPin());
    }

}
