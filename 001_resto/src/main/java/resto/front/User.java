/*
 * Holds a restaurant counterpart's identity, credentials, kind flags, roles and contact and tax
 * details, and answers permission checks by combining the user's own decisions with those of its
 * roles. Most setters here wrap the field change between updating() and update() from the base
 * class; setNameLocal instead goes straight to setName. addRole and addResponsibleUser use the
 * same pair but change their sets in place. Both public constructors differ only in the name type
 * passed to the superclass and finish through init.
 */
package resto.front;

import com.google.common.collect.Sets;

import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityCachingPolicy;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.card.AuthData;
import resto.localization.LocalizedMessages;
import resto.permissions.Permission;
import resto.permissions.SimplePermissionOwner;
import resto.security.passwords.RestoPasswordEncoder;

/**
 * A person or organisation the restaurant deals with: an employee (who may log in), a supplier, a
 * client, or a system account. Its own permissions override those of its roles.
 * <p>
 * Local ids are given by the creator (see {@code CafeSetup}), not on save.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@EntityCachingPolicy(autoAssignLocalId = false)
public class User extends SimplePermissionOwner {

    /**
     * Returned by getLoginNameOrCode when loginName is null.
     */
    @Updatable
    @DefaultNull
    private String code;

    @Updatable
    @DefaultNull
    private String loginName;

    /** {@link RestoPasswordEncoder} hash of the password; null means the user can't log in by password. */
    @Updatable
    @DefaultNull
    private String passwordHash;

    @Updatable
    @DefaultNull
    private String pin;

    /** The card the user logs in on the front with. */
    @Updatable
    @DefaultNull
    private AuthData authCard;

    /**
     * The three kind flags are independent; isInstanceOfAnyType tests each against its UserType,
     * so a user who is both supplier and client matches either type.
     */
    @Updatable
    @DefaultBool(false)
    private boolean client;

    @Updatable
    @DefaultBool(false)
    private boolean supplier;

    @Updatable
    @DefaultBool(false)
    private boolean employee;

    /** A predefined account of the server itself or of an integration. */
    @DefaultBool(false)
    private boolean system;

    @Updatable
    @DefaultBool(false)
    private boolean pluginUser;

    /**
     * Never null: set here and marked not-null for both validators, because hasPermission streams
     * it with no null check and getRoles hands out this same set.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<Role> roles = Sets.newHashSet();

    /**
     * Kept apart from roles: the permission checks here read only the roles set, not this field.
     */
    @Updatable
    @DefaultNull
    private Role mainRole;

    /**
     * Never null, like roles; addResponsibleUser adds to this set in place.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<User> responsibleUsers = Sets.newHashSet();

    /** Null means every department. */
    @Updatable
    @DefaultNull
    private Set<DepartmentEntity> assignedToDepartments;

    @Updatable
    @DefaultNull
    private String email;

    @Updatable
    @DefaultNull
    private String phone;

    @Updatable
    @DefaultNull
    private String gln;

    @Updatable
    @DefaultNull
    private String taxpayerIdNumber;

    @Updatable
    @DefaultNull
    private String accountingReasonCode;

    /** A supplier standing for one of the chain's own stores. */
    @Updatable
    @DefaultBool(false)
    private boolean representsStore;

    @Updatable
    @DefaultNull
    private Guid representedFranchiseOuterEntityId;

    /**
     * For the persistence layer; fields keep their declared defaults (empty sets, null strings,
     * false flags) until it fills them.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected User() {
    }

    /**
     * code, loginName and passwordHash may be null; with a null passwordHash isPasswordValid never
     * matches.
     */
    public User(Guid id, String name, @Nullable String code, @Nullable String loginName, @Nullable String passwordHash,
            boolean client, boolean supplier, boolean employee, boolean system) {
        super(id, name);
        // init sets only the fields both constructors share; pin, card, roles, contacts and tax
        // data stay at their defaults.
        init(code, loginName, passwordHash, client, supplier, employee, system);
    }

    public User(Guid id, LocalizedMessages name, @Nullable String code, @Nullable String loginName,
            @Nullable String passwordHash, boolean client, boolean supplier, boolean employee, boolean system) {
        super(id, name);
        init(code, loginName, passwordHash, client, supplier, employee, system);
    }

    private void init(String code, String loginName, String passwordHash, boolean client, boolean supplier,
            boolean employee, boolean system) {
        this.code = code;
        this.loginName = loginName;
        this.passwordHash = passwordHash;
        this.client = client;
        this.supplier = supplier;
        this.employee = employee;
        this.system = system;
    }

    /** The user's own ALLOW or DENY decides; otherwise any role allowing it does. */
    @Override
    public boolean hasPermission(Permission permission) {
        // The order matters: the user's own ALLOW wins first, then the user's own DENY blocks
        // every role; e.g. a user with DENY whose role allows the permission gets false.
        if (allowed(permission)) {
            return true;
        }
        // With no roles and no own decision the result is false, since anyMatch on an empty stream
        // is false.
        return !denied(permission) && roles.stream().anyMatch(role -> role.hasPermission(permission));
    }

    @Override
    public boolean hasPermissionWhereResponsible(Permission permission) {
        // Validation runs before any own or role decision is read.
        checkResponsiblePermission(permission);
        if (allowedWhereResponsible(permission)) {
            return true;
        }
        // The same plain DENY as in hasPermission blocks role grants here too.
        return !denied(permission) && roles.stream().anyMatch(role -> role.hasPermissionWhereResponsible(permission));
    }

    /** Whether the password hashes to the stored hash; a user without one never matches. */
    public boolean isPasswordValid(@Nullable String password) {
        return RestoPasswordEncoder.matches(password, passwordHash);
    }

    /**
     * An empty argument list returns false; the first matching type returns true at once.
     */
    public boolean isInstanceOfAnyType(UserType... types) {
        for (UserType type : types) {
            // && binds tighter than ||, so each clause pairs one UserType with its own flag.
            if (type == UserType.EMPLOYEE && employee || type == UserType.SUPPLIER && supplier
                    || type == UserType.CLIENT && client) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public String getLoginNameOrCode() {
        // loginName wins when set; e.g. loginName null and code "17" gives "17", and both null
        // gives null.
        return loginName != null ? loginName : code;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    @Nullable
    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(@Nullable String loginName) {
        // Keep the updating() before and update() after any change to a persisted field when
        // adding setters.
        updating();
        this.loginName = loginName;
        update();
    }

    public void setPasswordHash(@Nullable String passwordHash) {
        updating();
        this.passwordHash = passwordHash;
        update();
    }

    @Nullable
    public String getPin() {
        return pin;
    }

    public void setPin(@Nullable String pin) {
        updating();
        this.pin = pin;
        update();
    }

    @Nullable
    public AuthData getAuthCard() {
        return authCard;
    }

    public boolean isEmployee() {
        return employee;
    }

    public void setSystem(boolean system) {
        updating();
        this.system = system;
        update();
    }

    public void setPluginUser(boolean pluginUser) {
        updating();
        this.pluginUser = pluginUser;
        update();
    }

    /** The set itself; change it through {@link #addRole}. */
    @org.jetbrains.annotations.NotNull
    public Set<Role> getRoles() {
        // Changing this live set directly skips the updating()/update() pair that addRole wraps
        // around the change.
        return roles;
    }

    public void addRole(Role role) {
        updating();
        roles.add(role);
        update();
    }

    @Nullable
    public Role getMainRole() {
        return mainRole;
    }

    public void setMainRole(@Nullable Role mainRole) {
        updating();
        this.mainRole = mainRole;
        update();
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Set<User> getResponsibleUsers() {
        return responsibleUsers;
    }

    @Override
    public void addResponsibleUser(User user) {
        updating();
        responsibleUsers.add(user);
        update();
    }

    @Nullable
    public Set<DepartmentEntity> getAssignedToDepartments() {
        return assignedToDepartments;
    }

    /** Sets the displayed name as typed by a person (it replaces a predefined one). */
    public void setNameLocal(String name) {
        // Goes through the base class setName, without the updating()/update() pair the other
        // setters use here.
        setName(name);
    }

    public void setEmail(@Nullable String email) {
        updating();
        this.email = email;
        update();
    }

    public void setPhone(@Nullable String phone) {
        updating();
        this.phone = phone;
        update();
    }

    @Nullable
    public String getGln() {
        return gln;
    }

    @Nullable
    public String getTaxpayerIdNumber() {
        return taxpayerIdNumber;
    }

    @Nullable
    public String getAccountingReasonCode() {
        return accountingReasonCode;
    }

    public boolean isRepresentsStore() {
        return representsStore;
    }

    @Nullable
    public Guid getRepresentedFranchiseOuterEntityId() {
        return representedFranchiseOuterEntityId;
    }
}
