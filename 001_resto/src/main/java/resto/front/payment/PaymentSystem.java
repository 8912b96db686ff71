/*
 * Persists a payment system as a localizable named entity. It holds a display name, the products
 * used for activation and replenishment, a linked account, a tax percent and an external flag.
 * Every setter wraps its assignment between updating() and update(), so all changes go through the
 * same entity-update bracket. As an InitializingBean, an instance created as a Spring bean is
 * handed to the EntityManager for merge-save once its properties are set.
 */
package resto.front.payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.InitializingBean;

import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;
import resto.utils.DecimalUtils;

/**
 * Платёжная система.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({"device", "activationProduct"})
public class PaymentSystem extends LocalizableNamePersistedEntity implements InitializingBean{

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalizableValue friendlyName;

    // Starts as an empty list. The setter stores the caller's list reference as given and the
    // getter returns that same list, so edits made through the returned list are not bracketed by
    // updating() and update().
    @Updatable
    @org.jetbrains.annotations.NotNull
    private List<Product> activationProducts = new ArrayList<>();

    @Updatable
    private Product replenishProduct;

    @Updatable
    @DefaultNull
    private Account account;

    @Updatable
    @DefaultNull
    private BigDecimal ndsPercent;
    /**
     * Эксплицитно задаваемая извне платёжная система.
     */
    @Updatable
    @DefaultBool(false)
    private boolean external = false;

    // No-argument constructor used by the persistence layer; fields stay at their declared
    // defaults, so external is false.
    @SuppressWarnings("unused")
    @ConstructorWithoutArgs(publicInSharp = true)
    protected PaymentSystem() {
    }

    public PaymentSystem(Guid id) {
        super(id, "");
    }

    // Wraps a localized message as the friendly name; external is set to false, the same as the
    // field default.
    public PaymentSystem(Guid guid, String name, LocalizedMessages friendlyName) {
        super(guid, name);
        this.friendlyName = new LocalizableValue(friendlyName);
        external = false;
    }

    // Takes the friendly name as a plain string and lets the caller choose the external flag.
    public PaymentSystem(Guid guid, String name, String friendlyName, boolean external) {
        super(guid, name);
        this.friendlyName = new LocalizableValue(friendlyName);
        this.external = external;
    }

    public String getFriendlyNameLocal() {
        return friendlyName.getValue();
    }

    // Changes only the custom value inside the existing LocalizableValue and keeps the object
    // itself; the annotation allows a null argument.
    public void setFriendlyNameLocal(@Nullable String friendlyName) {
        updating();
        this.friendlyName.setCustomValue(friendlyName);
        update();
    }

    @org.jetbrains.annotations.NotNull
    public List<Product> getActivationProducts() {
        return activationProducts;
    }

    public void setActivationProducts(@org.jetbrains.annotations.NotNull List<Product> activationProducts) {
        updating();
        this.activationProducts = activationProducts;
        update();
    }

    public Product getReplenishProduct() {
        return replenishProduct;
    }

    public void setReplenishProduct(Product replenishProduct) {
        updating();
        this.replenishProduct = replenishProduct;
        update();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after injecting the bean's properties, and the entity is then passed
        // to EntityManager.mergeSaveOrUpdate.
        RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(this);
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        updating();
        this.account = account;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getNdsPercent() {
        // The field is null by default; routing it through DecimalUtils.guardNulls lets this
        // getter keep its not-null contract, so callers need no null check.
        return DecimalUtils.guardNulls(ndsPercent);
    }

    public void setNdsPercent(BigDecimal ndsPercent) {
        updating();
        this.ndsPercent = ndsPercent;
        update();
    }

    public boolean isExternal() {
        return external;
    }

    public void setIsExternal(boolean isExternal) {
        updating();
        this.external = isExternal;
        update();
    }

    public boolean isIikoNet() {
        // Identifies the system by name alone: true only when getName() equals the name held by
        // the matching PaymentSystemNames constant. Objects.equals returns false rather than
        // throwing when the name is null.
        return Objects.equals(getName(), PaymentSystemNames.IIKO_NET.getName());
    }
}
