/*
 * Defines a cached, XML-bound persisted entity for an accounting category, holding a code, a
 * system flag and three optional franchise ids on top of the inherited localizable name. Two
 * constructors take an id and save at once; the one without an id does not. Changes to code and
 * system are wrapped in the inherited updating()/update() calls, while the franchise id setters
 * assign directly.
 */
package resto.back.store;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.localization.LocalizedMessages;
import resto.utils.WithCode;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement
public class AccountingCategory extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity, WithCode {
    public static final String GOODS_CATEGORY_UUID_DATA = "goodsAccountingCategory";

    @NotNull
    @Updatable
    @XmlElement
    @org.jetbrains.annotations.NotNull
    private String code;

    @Updatable
    @XmlElement
    private boolean system = false;

    /**
     * In XML this is written as uniqueId rather than the field name, and the value is null unless
     * set, as with originalId and masterId below.
     */
    @XmlElement(name = "uniqueId")
    @DefaultNull
    @Nullable
    private Guid franchiseUniqueId;

    @XmlElement(name = "originalId")
    @DefaultNull
    @Nullable
    @Deprecated
    private Guid franchiseOriginalId;

    @XmlElement(name = "masterId")
    @DefaultNull
    @Nullable
    private Guid franchiseMasterId;

    /**
     * Leaves code null and system false until they are filled in later.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected AccountingCategory() {
    }

    /**
     * Unlike the two id-taking constructors, this one does not call save().
     */
    public AccountingCategory(String code, String name) {
        super(name);
        this.code = code;
    }

    public AccountingCategory(Guid id, String code, String name) {
        super(id, name);
        this.code = code;
        // save() runs only after code is assigned, so the saved state already includes the code.
        save();
    }

    public AccountingCategory(Guid id, LocalizedMessages resourceId, String code) {
        super(id, resourceId);
        this.code = code;
        save();
    }

    @org.jetbrains.annotations.NotNull
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        // The updating() call before the assignment and the update() call after it bracket the
        // change; setSystem follows the same order.
        updating();
        this.code = code;
        update();
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        updating();
        this.system = system;
        update();
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        // The franchise id setters assign directly, without the updating()/update() calls used by
        // setCode and setSystem.
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Deprecated
    @Nullable
    @Override
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Deprecated
    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }
}
