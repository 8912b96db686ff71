/*
 * Represents the corporation entity: validate rejects any parent, and getDepartment refuses to
 * return a department. The public constructors fill every required settings object with defaults
 * or with the supplied date format, then call save(). The lifecycle hooks report creation, update
 * and deletion through BackEvents. Accessors expose the currency, the images, money precision,
 * tax, VAT, distribution, deviation and nested settings; some setters bracket the assignment with
 * updating() and update(), while others assign the field directly. getImageIds merges the ids of
 * both saved images for WithSavedImage, and repairImages clears the legacy string image fields.
 */
package resto.chain.corporation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.back.localTax.LocalTaxSettings;
import resto.back.store.DocumentSettings;
import resto.back.store.recompute.VatAccounting;
import resto.back.store.services.DistributionAlgorithmType;
import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.Updatable;
import resto.event.BackEvents;
import resto.front.AllowableDeviationAction;
import resto.front.currency.Currency;
import resto.localization.LocalizedMessages;
import resto.utils.Pair;
import resto.utils.time.WeekDays;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/** Объект корпорации.
*/
@DataClass
@XmlRootElement
public class Corporation extends CorporatedEntity implements Validatable, WithSavedImage
{
    /**
     * These are the bounds that setMoneyPrecision applies: a requested precision outside 0..4 is
     * moved to the nearer bound.
     */
    public static final int MIN_DISPLAY_PRECISION = 0;
    public static final int MAX_DISPLAY_PRECISION = 4;

    /**
     * Legacy string image reference. repairImages returns it and then sets it to null; iconImage
     * holds the current icon.
     */
    @Deprecated
    @Updatable
    private String icon;

    /**
     * Legacy counterpart of backgroundImage, returned and nulled by repairImages in the same way.
     */
    @Deprecated
    @Updatable
    private String background;

    /**
     * Current icon image. getImageIds takes its ids together with those of backgroundImage.
     */
    @Updatable
    @DefaultNull
    private SavedImageInfo iconImage;

    @Updatable
    @DefaultNull
    private SavedImageInfo backgroundImage;

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Currency currency;

    @CleanOnRmsReg(cleanInside = true)
    @Updatable
    @DefaultNull
    private DocumentSettings documentSettings;

    @Updatable
    @DefaultNull
    @org.jetbrains.annotations.Nullable
    private String crmId;

    @Updatable
    @DefaultNumber(2)
    private int moneyPrecision = 2;

    @Updatable
    @DefaultBool(false)
    private boolean roundCostForGuests;

    @Updatable
    @DefaultBool(false)
    private boolean roundPricePerUnitForGuests;

    /**
     * Starts as DISTRIBUTION_NOT_SPECIFIED, so a new corporation carries no chosen algorithm until
     * setDefaultDistributionAlgorithm is called.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DistributionAlgorithmType defaultDistributionAlgorithm = DistributionAlgorithmType.DISTRIBUTION_NOT_SPECIFIED;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private VatAccounting vatAccounting = VatAccounting.VAT_INCLUDED_IN_PRICE;

    @CleanOnRmsReg(cleanInside = true)
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private LocalTaxSettings localTaxSettings;

    /** Настройки кастомных названий курсов.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Integer, String> courseCustomNames = new HashMap<>();

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private PersonalDataProcessingSettings personalDataProcessingSettings;

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private AddressShowTypeSettings addressShowTypeSettings;

    /** Настройка отображения дат.
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private DateFormatSettings dateFormatSettings;

    /** Удалять позиции производственного заказа с нулевым количеством.
     */
    @Updatable
    @DefaultBool(false)
    private boolean deleteZeroProductionOrderItems;

    /** Действие по умолчанию при выявлении отклонения.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AllowableDeviationAction defaultDeviationAction = AllowableDeviationAction.NOT_NOTIFY;

    @CleanOnRmsReg(cleanInside = true)
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private StoreAccountingSettings storeAccountingSettings;

    @ConstructorWithoutArgs
    protected Corporation() {
        currency = null;
        personalDataProcessingSettings = null;
        addressShowTypeSettings = null;
        storeAccountingSettings = null;
        dateFormatSettings = null;
        localTaxSettings = null;
    }

    /**
     * Builds a named corporation with default settings: a DateFormatSettings made from
     * WeekDays.MONDAY and 4, plus new personal data, address, document, store accounting and local
     * tax settings. save() is called only after every field has been assigned.
     */
    public Corporation(Guid id, String name, @org.jetbrains.annotations.NotNull Currency currency) {
        super(id, name);
        this.currency = currency;
        this.personalDataProcessingSettings = new PersonalDataProcessingSettings();
        this.addressShowTypeSettings = new AddressShowTypeSettings();
        this.dateFormatSettings = new DateFormatSettings(WeekDays.MONDAY, 4);
        this.documentSettings = new DocumentSettings();
        this.storeAccountingSettings = new StoreAccountingSettings();
        this.localTaxSettings = new LocalTaxSettings();
        save();
    }

    /**
     * Works like the name-based constructor, except that the name comes from a LocalizedMessages
     * value and the caller's DateFormatSettings object is stored as given rather than built here.
     */
    public Corporation(Guid id, LocalizedMessages resourceId, @org.jetbrains.annotations.NotNull Currency currency, @org.jetbrains.annotations.NotNull DateFormatSettings dateFormatSettings) {
        super(id, resourceId);
        this.currency = currency;
        this.personalDataProcessingSettings = new PersonalDataProcessingSettings();
        this.addressShowTypeSettings = new AddressShowTypeSettings();
        this.dateFormatSettings = dateFormatSettings;
        this.documentSettings = new DocumentSettings();
        this.storeAccountingSettings = new StoreAccountingSettings();
        this.localTaxSettings = new LocalTaxSettings();
        save();
    }

    @Override
    public void onAfterSaved()
    {
        BackEvents.fireCorporationCreated(this);
    }

    @Override
    public void onAfterUpdated()
    {
        BackEvents.fireCorporationUpdated(this);
    }

    @Override
    public void onAfterDeleted()
    {
        // The deletion event is fired with true as a second argument, while the created and
        // updated events receive only the corporation.
        BackEvents.fireCorporationDeleted(this, true);
    }

    /**
     * Collects the ids of both saved images into one set, so an id present in both collapses to a
     * single entry. A new set is built on each call.
     */
    @Override
    public Set<Guid> getImageIds() {
        Set<Guid> result = new HashSet<Guid>();
        result.addAll(SavedImageUtil.makeImageIdSet(backgroundImage));
        result.addAll(SavedImageUtil.makeImageIdSet(iconImage));
        return result;
    }

    public @org.jetbrains.annotations.NotNull Currency getCurrency() {
        return this.currency;
    }

    /**
     * Brackets the assignment with updating() and update(), as do the image, local tax, date
     * format and deviation setters.
     */
    public void setCurrency(@org.jetbrains.annotations.NotNull Currency currency) {
        updating();
        this.currency = currency;
        update();
    }

    /**
     * Нельзя использовать без крайней необходимости, лучше использовать
     * {@link #getCurrency()}
     */
    @Deprecated
    public @Nullable Currency getCurrencyNullable() {
        // Can return null on an instance made by the no-argument constructor, because that
        // constructor assigns null to currency.
        return currency;
    }

    /**
     * Нельзя использовать без крайней необходимости, лучше использовать
     * {@link #setCurrency(Currency)}
     */
    @Deprecated
    public void setCurrencyNullable(@Nullable Currency currency) {
        // Unlike setCurrency, this accepts null; the field can then be null even though
        // getCurrency is declared non-null.
        updating();
        this.currency = currency;
        update();
    }

    public SavedImageInfo getBackgroundImage()
    {
        return backgroundImage;
    }

    public void setBackgroundImage(SavedImageInfo backgroundImage)
    {
        updating();
        this.backgroundImage = backgroundImage;
        update();
    }

    public SavedImageInfo getIconImage()
    {
        return iconImage;
    }

    public void setIconImage(SavedImageInfo iconImage)
    {
        updating();
        this.iconImage = iconImage;
        update();
    }

    @Override
    public @org.jetbrains.annotations.NotNull DepartmentEntity getDepartment()
    {
        // Always throws UnsupportedOperationException, so callers cannot obtain a department from
        // a corporation.
        throw new UnsupportedOperationException("Corporation cannot have department");
    }

    public DocumentSettings getDocumentSettings()
    {
        return documentSettings;
    }

    public void setDocumentSettings(DocumentSettings settings)
    {
        this.documentSettings = settings;
    }

    /**
     * Убрать все свойства-картинки Deprecated. Возвращаются прежние значения
     */
    @Deprecated
    public Pair<String, String> repairImages() {
        // Captures the old values before nulling them, so the pair holds (icon, background) as
        // they were. A second call therefore returns a pair of nulls.
        Pair<String, String> result = new Pair<>(icon, background);
        icon = null;
        background = null;
        update();
        return result;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info)
    {
        // A corporation is valid only without a parent. Any non-null parent adds an error to info,
        // with null passed as the second argument to error.
        if(getParent() != null)
        {
            info.error("Corporation cannot have parent: " + getParent(), null);
        }
    }

    public @org.jetbrains.annotations.Nullable String getCrmId() {
        return crmId;
    }

    public void setCrmId(@org.jetbrains.annotations.Nullable String crmId) {
        this.crmId = crmId;
    }

    public int getMoneyPrecision() {
        return moneyPrecision;
    }

    public void setMoneyPrecision(int moneyPrecision) {
        // Clamps instead of rejecting: a request of -1 stores 0, 7 stores 4, and 3 is stored as
        // is.
        if (moneyPrecision < MIN_DISPLAY_PRECISION) {
            this.moneyPrecision = MIN_DISPLAY_PRECISION;
        }
        else if (moneyPrecision > MAX_DISPLAY_PRECISION) {
            this.moneyPrecision = MAX_DISPLAY_PRECISION;
        }
        else {
            this.moneyPrecision = moneyPrecision;
        }
    }

    public boolean isRoundCostForGuests() {
        return roundCostForGuests;
    }

    public void setRoundCostForGuests(boolean roundCostForGuests) {
        this.roundCostForGuests = roundCostForGuests;
    }

    public boolean isRoundPricePerUnitForGuests() {
        return roundPricePerUnitForGuests;
    }

    public void setRoundPricePerUnitForGuests(boolean roundPricePerUnitForGuests) {
        this.roundPricePerUnitForGuests = roundPricePerUnitForGuests;
    }

    public @org.jetbrains.annotations.NotNull DistributionAlgorithmType getDefaultDistributionAlgorithm() {
        return defaultDistributionAlgorithm;
    }

    public void setDefaultDistributionAlgorithm(@org.jetbrains.annotations.NotNull DistributionAlgorithmType defaultDistributionAlgorithm) {
        this.defaultDistributionAlgorithm = defaultDistributionAlgorithm;
    }

    public @org.jetbrains.annotations.NotNull VatAccounting getVatAccounting() {
        return vatAccounting;
    }

    public void setVatAccounting(@org.jetbrains.annotations.NotNull VatAccounting vatAccounting) {
        this.vatAccounting = vatAccounting;
    }

    public @org.jetbrains.annotations.NotNull LocalTaxSettings getLocalTaxSettings() {
        return localTaxSettings;
    }

    public void setLocalTaxSettings(@org.jetbrains.annotations.NotNull LocalTaxSettings localTaxSettings) {
        updating();
        this.localTaxSettings = localTaxSettings;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Map<Integer, String> getCourseCustomNames() {
        // Returns the stored map itself, so changes made by the caller go directly into this
        // corporation's course names.
        return courseCustomNames;
    }

    public void setCourseCustomNames(@org.jetbrains.annotations.NotNull Map<Integer, String> courseCustomNames) {
        // Stores the given map reference without copying it, so later changes to that map show
        // through getCourseCustomNames.
        this.courseCustomNames = courseCustomNames;
    }

    @org.jetbrains.annotations.NotNull
    public PersonalDataProcessingSettings getPersonalDataProcessingSettings() {
        return personalDataProcessingSettings;
    }

    public void setPersonalDataProcessingSettings(@org.jetbrains.annotations.NotNull PersonalDataProcessingSettings personalDataProcessingSettings) {
        this.personalDataProcessingSettings = personalDataProcessingSettings;
    }

    public @org.jetbrains.annotations.NotNull AddressShowTypeSettings getAddressShowTypeSettings() {
        return addressShowTypeSettings;
    }

    public void setAddressShowTypeSettings(@org.jetbrains.annotations.NotNull AddressShowTypeSettings addressShowTypeSettings) {
        this.addressShowTypeSettings = addressShowTypeSettings;
    }

    @org.jetbrains.annotations.NotNull
    public DateFormatSettings getDateFormatSettings() {
        return dateFormatSettings;
    }

    public void setDateFormatSettings(@org.jetbrains.annotations.NotNull DateFormatSettings dateFormatSettings) {
        updating();
        this.dateFormatSettings = dateFormatSettings;
        update();
    }

    public boolean isDeleteZeroProductionOrderItems() {
        return deleteZeroProductionOrderItems;
    }

    public void setDeleteZeroProductionOrderItems(boolean daleteZeroProductionOrderItems) {
        this.deleteZeroProductionOrderItems = daleteZeroProductionOrderItems;
    }

    @org.jetbrains.annotations.NotNull
    public AllowableDeviationAction getDefaultDeviationAction() {
        return defaultDeviationAction;
    }

    public void setDefaultDeviationAction(@org.jetbrains.annotations.NotNull AllowableDeviationAction defaultDeviationAction) {
        updating();
        this.defaultDeviationAction = defaultDeviationAction;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public StoreAccountingSettings getStoreAccountingSettings() {
        return storeAccountingSettings;
    }

    public void setStoreAccountingSettings(@org.jetbrains.annotations.NotNull StoreAccountingSettings storeAccountingSettings) {
        this.storeAccountingSettings = storeAccountingSettings;
    }
}
