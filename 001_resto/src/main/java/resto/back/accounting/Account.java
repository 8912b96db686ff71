/*
 * Represents an account as a cached persisted entity with a localizable name: a type, an optional
 * parent of the same type, code, description, two flags, start-balance data and sets of
 * responsible users and roles. Constructors derive both flags from the type, so an
 * INVENTORY_ASSETS account starts as a system account that forbids custom transactions. The public
 * constructors save the new account immediately. Most setters bracket the assignment with
 * updating() and update(). The static Guava functions map accounts to their type, type group or
 * code.
 */
package resto.back.accounting;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.SubjectOfResponsibility;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.Role;
import resto.front.User;
import resto.localization.LocalizedMessages;
import resto.utils.DateUtils;
import resto.utils.WithCode;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Account extends LocalizableNamePersistedEntity implements
        SubjectOfResponsibility, WithCode {
    public static final Function<Account, AccountType> FUNCTION_TYPE =
            (Function<Account, AccountType>) account -> account.getType();
    /**
     * Calls getType().getGroup(); an account built with the no-arg constructor has a null type
     * until it is assigned.
     */
    public static final Function<Account, AccountTypeGroup> FUNCTION_TYPE_GROUP =
            (Function<Account, AccountTypeGroup>) account -> account.getType()
                    .getGroup();

    public static final Function<Account, String> FUNCTION_CODE =
            (Function<Account, String>) account -> account.getCode();

    private @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    AccountType type;

    @Updatable
    @DefaultNull
    private Account parent;

    /**
     * Код счета.
     */
    @Updatable
    @DefaultString("")
    private String code = "";

    /**
     * Описание счета.
     */
    @Updatable
    private @org.jetbrains.annotations.NotNull
    String description;

    /**
     * Указывает, является ли счет системным.
     */
    @DefaultBool(false)
    private boolean systemAccount;

    /**
     * Разрешены ли для счета пользовательские проводки.
     */
    @DefaultBool(true)
    private boolean customTransactionsAllowed = true;

    /**
     * None of the three start-balance fields is touched by any constructor, so they stay null
     * until their setters are called.
     */
    @DefaultNull
    private Date startBalanceDate;

    @DefaultNull
    private BigDecimal startBalanceSum;

    @DefaultNull
    private Guid startBalanceTransactionId;

    /**
     * Responsible users and roles start as empty hash sets, so adding the same user or role twice
     * keeps one entry.
     */
    private @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    Set<User> responsibleUsers = Sets.newHashSet();

    private @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    Set<Role> responsibleRoles = Sets.newHashSet();

    /**
     * Leaves type and description null despite their not-null annotations; the field initializers
     * still apply, so code is empty and customTransactionsAllowed is true.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Account() {
        this.type = null;
        this.description = null;
    }

    /**
     * Создает счет и сохраняет его.
     *
     * @param id   идентификатор счета.
     * @param type тип счета.
     * @param name имя счета.
     */
    public Account(final Guid id, final AccountType type, final String name) {
        // Delegates with empty code and description and needToSave true, so the account is saved
        // at once.
        this(id, type, "", name, "");
    }

    public Account(final Guid id, final AccountType type, String code,
            final String name,
            final String description) {
        this(id, type, code, name, description, true);
    }

    /**
     * Takes the name from a localized resource instead of a string and, like the other public
     * constructors, saves the account.
     */
    public Account(final Guid id, final LocalizedMessages resourceId,
            final AccountType type, final String accountCode,
            String description) {
        this(id, resourceId, type, accountCode, description, true);
    }

    /**
     * Создает счет; сохраняет его, если задан {@code needToSave}.
     *
     * @param id          идентификатор счета.
     * @param type        тип счета.
     * @param code        код счета.
     * @param name        имя счета.
     * @param description описание счета.
     * @param needToSave  сохранять ли счет.
     */
    protected Account(final Guid id, final @org.jetbrains.annotations.NotNull AccountType type,
            String code, final String name,
            final @org.jetbrains.annotations.NotNull String description, boolean needToSave) {
        super(id, name);
        this.type = type;
        this.code = code;
        this.description = description;
        // Example: type INVENTORY_ASSETS gives customTransactionsAllowed false and systemAccount
        // true; any other type gives true and false. Both are set before save(), so the saved
        // state already holds them.
        this.customTransactionsAllowed = type != AccountType.INVENTORY_ASSETS;
        this.systemAccount = type == AccountType.INVENTORY_ASSETS;
        if (needToSave)
            save();
    }

    protected Account(final Guid id, final LocalizedMessages resourceId,
            final @org.jetbrains.annotations.NotNull AccountType type, String code,
            final @org.jetbrains.annotations.NotNull String description, boolean needToSave) {
        super(id, resourceId);
        this.type = type;
        this.code = code;
        this.description = description;
        // Same flag rule as the name-based constructor above, applied before the optional save.
        this.customTransactionsAllowed = type != AccountType.INVENTORY_ASSETS;
        this.systemAccount = type == AccountType.INVENTORY_ASSETS;
        if (needToSave)
            save();
    }

    public @org.jetbrains.annotations.NotNull
    String getDescription() {
        return description;
    }

    public void setDescription(@org.jetbrains.annotations.NotNull String description) {
        updating();
        this.description = description;
        update();
    }

    /**
     * Always false for Account itself; subclasses can override it.
     */
    public boolean isStore() {
        return false;
    }

    /**
     * Declared nullable although the field starts as an empty string; setCode stores whatever it
     * receives without a check.
     */
    @Nullable
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        updating();
        this.code = code;
        update();
    }

    /**
     * Возвращает тип счета.
     *
     * @return тип счета, не <code>null</code>.
     */
    public @org.jetbrains.annotations.NotNull
    AccountType getType() {
        return type;
    }

    public void setParent(Account parent) {
        // The type check runs before updating(), so a rejected parent leaves the account
        // untouched, and null passes the check and clears the parent. Example: a parent whose type
        // differs from the child's makes it throw RestoException naming both types.
        if (parent != null && parent.getType() != getType())
            throw RestoException.format("Parent account should be the same type as child. Child type: %s, parent type: %s", getType(), parent.getType());
        updating();
        this.parent = parent;
        update();
    }

    public Account getParent() {
        return parent;
    }

    public void setSystemAccount(boolean systemAccount) {
        // Only clearing the flag is restricted: for a type whose isSystemType() is true, passing
        // false throws, while passing true is always accepted. It assigns the field without the
        // updating()/update() pair.
        if (type.isSystemType() && !systemAccount)
            throw RestoException.format("Non-system accounts can't have system type", new Object[0]);
        this.systemAccount = systemAccount;
    }

    public boolean isSystemAccount() {
        return this.systemAccount;
    }

    public boolean isCustomTransactionsAllowed() {
        return this.customTransactionsAllowed;
    }

    public void setCustomTransactionsAllowed(boolean allowed) {
        // Assigns directly without updating()/update() and is not tied to the type, so it can
        // override the value the constructor derived.
        this.customTransactionsAllowed = allowed;
    }

    public Date getStartBalanceDate() {
        return startBalanceDate;
    }

    public void setStartBalanceDate(Date startBalanceDate) {
        updating();
        this.startBalanceDate = DateUtils.copyDate(startBalanceDate);
        update();
    }

    public BigDecimal getStartBalanceSum() {
        return startBalanceSum;
    }

    public void setStartBalanceSum(BigDecimal startBalanceSum) {
        updating();
        this.startBalanceSum = startBalanceSum;
        update();
    }

    public Guid getStartBalanceTransactionId() {
        return startBalanceTransactionId;
    }

    public void setStartBalanceTransactionId(@Nullable Guid id) {
        updating();
        this.startBalanceTransactionId = id;
        update();
    }

    @Override
    public @org.jetbrains.annotations.NotNull
    Set<User> getResponsibleUsers() {
        // Returns the field itself, so changes made through the returned set skip the
        // updating()/update() calls that addResponsibleUser makes; getResponsibleRoles behaves the
        // same.
        return this.responsibleUsers;
    }

    @Override
    public void addResponsibleUser(User user) {
        updating();
        responsibleUsers.add(user);
        update();
    }

    public @org.jetbrains.annotations.NotNull
    Set<Role> getResponsibleRoles() {
        return this.responsibleRoles;
    }

    public void addResponsibleRole(Role role) {
        updating();
        responsibleRoles.add(role);
        update();
    }
}
