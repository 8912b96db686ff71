/*
 * A persisted, root-cached, XML-bound code record with a localizable name, an external EAN code
 * string and several boolean flags. It also carries three nullable franchise identifiers required
 * by FranchiseReplicatableEntity. The two public constructors fill the same fields and differ only
 * in whether the name reaches the superclass as LocalizedMessages or as a String. Every accessor
 * reads or writes its field directly, with no checks or derived values.
 */
package resto.front.business;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConverterProperties;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.localization.LocalizedMessages;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement
public class OuterEconomicActivityNomenclatureCode extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity {

    /**
     * Marked createSetter = false for the converter, while setSystem below still lets code change
     * the flag directly.
     */
    @Updatable
    @ConverterProperties(createSetter = false)
    @XmlElement
    private boolean isSystem;

    @Updatable
    @XmlElement
    @NotNull
    private String outerEanCode;

    @Updatable
    @XmlElement
    private boolean isMarked;

    @Updatable
    @XmlElement
    private boolean allowSkipMarkScan;

    /**
     * This flag and byInstanceAccounting declare false as their default through DefaultBool, which
     * isMarked and allowSkipMarkScan do not.
     */
    @Updatable
    @XmlElement
    @DefaultBool(false)
    private boolean permissiveMode;

    @Updatable
    @XmlElement
    @DefaultBool(false)
    private boolean byInstanceAccounting;

    /**
     * The XML element names uniqueId, originalId and masterId differ from the field names.
     * Renaming these fields leaves the XML form unchanged, but renaming the element names changes
     * it.
     */
    @DefaultNull
    @XmlElement(name = "uniqueId")
    @Nullable
    private Guid franchiseUniqueId;

    /**
     * Still stored, bound to XML and exposed through the deprecated accessors below, so it
     * round-trips even though it is deprecated.
     */
    @DefaultNull
    @XmlElement(name = "originalId")
    @Deprecated
    @Nullable
    private Guid franchiseOriginalId;

    @DefaultNull
    @XmlElement(name = "masterId")
    @Nullable
    private Guid franchiseMasterId;

    /**
     * Sets outerEanCode to null despite its non-null declaration, leaves every flag false and
     * every franchise id null. A real code is present only after a public constructor or
     * setOuterEanCode.
     */
    protected OuterEconomicActivityNomenclatureCode() {
        this.outerEanCode = null;
    }

    /**
     * The argument order is isMarked, allowSkipMarkScan, isSystem, permissiveMode,
     * byInstanceAccounting. All five are booleans, so swapped arguments still compile.
     */
    public OuterEconomicActivityNomenclatureCode(@NotNull Guid id, @NotNull LocalizedMessages name, @NotNull String outerEanCode,
            boolean isMarked, boolean allowSkipMarkScan, boolean isSystem, boolean permissiveMode, boolean byInstanceAccounting) {
        super(id, name);
        this.outerEanCode = outerEanCode;
        this.isMarked = isMarked;
        this.allowSkipMarkScan = allowSkipMarkScan;
        this.isSystem = isSystem;
        this.permissiveMode = permissiveMode;
        this.byInstanceAccounting = byInstanceAccounting;
    }

    public OuterEconomicActivityNomenclatureCode(@NotNull Guid id, @NotNull String name, @NotNull String outerEanCode,
            boolean isMarked, boolean allowSkipMarkScan, boolean isSystem, boolean permissiveMode, boolean byInstanceAccounting) {
        super(id, name);
        this.outerEanCode = outerEanCode;
        this.isMarked = isMarked;
        this.allowSkipMarkScan = allowSkipMarkScan;
        this.isSystem = isSystem;
        this.permissiveMode = permissiveMode;
        this.byInstanceAccounting = byInstanceAccounting;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public void setSystem(boolean system) {
        isSystem = system;
    }

    @NotNull
    public String getOuterEanCode() {
        return outerEanCode;
    }

    public void setOuterEanCode(@NotNull String outerEanCode) {
        this.outerEanCode = outerEanCode;
    }

    public boolean isMarked() {
        return isMarked;
    }

    /**
     * The setter is named setIsMarked rather than setMarked, and allowSkipMarkScan likewise uses
     * setIsAllowSkipMarkScan. Callers must use these exact names.
     */
    public void setIsMarked(boolean marked) {
        isMarked = marked;
    }

    public boolean isAllowSkipMarkScan() {
        return allowSkipMarkScan;
    }

    public void setIsAllowSkipMarkScan(boolean allowSkipMarkScan) {
        this.allowSkipMarkScan = allowSkipMarkScan;
    }

    /**
     * Returns the stored value as is, which stays null until a setter assigns it. Nothing here
     * generates an id.
     */
    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Deprecated
    @Nullable
    @Override
    public Guid getFranchiseOriginalId() {
        return this.franchiseOriginalId;
    }

    @Deprecated
    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return this.franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }

    public boolean isPermissiveMode() {
        return permissiveMode;
    }

    public void setPermissiveMode(boolean permissiveMode) {
        this.permissiveMode = permissiveMode;
    }

    public boolean isByInstanceAccounting() {
        return byInstanceAccounting;
    }

    public void setByInstanceAccounting(boolean byInstanceAccounting) {
        this.byInstanceAccounting = byInstanceAccounting;
    }
}
