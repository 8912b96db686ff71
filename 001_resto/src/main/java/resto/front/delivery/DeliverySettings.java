/*
 * Holds the delivery module's configuration as one persisted, root-cached entity that callers read
 * and change through plain getters and setters. Every field is marked @Updatable. Each numeric and
 * boolean field has a resto.db default annotation that matches its Java initializer (15, 7, 100,
 * 60, 1 and the listed booleans). The setters store values as given without range or null checks,
 * so any checks come from the annotations or from callers. Collections are held by reference and
 * handed out live rather than copied.
 */
package resto.front.delivery;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.config.DeliveryBillPrintTimeOption;
import resto.config.DeliveryNumberGenerationOption;
import resto.config.DeliveryServicePrintTimeOption;
import resto.config.DeliveryStickerPrintTimeOption;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Настройки модуля доставки
 *
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DeliverySettings extends PersistedEntity {

    /**
     * Self-service duration in minutes; the default of 15 is a quarter hour. It is a long, unlike
     * the int counters below.
     */
    @DefaultNumber(15)
    @Updatable
    private long defaultSelfServiceDeliveryDurationInMinutes = 15;

    /**
     * Two NotNull annotations: the javax one is for bean validation and the JetBrains one for
     * static analysis. setServiceType itself accepts null without complaint.
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private DeliverySettingsServiceType serviceType = DeliverySettingsServiceType.COURIER_AND_SELF_SERVICE;

    /**
     * The annotation is DefaultNull but the initializer sets an option, so a new Java instance
     * never starts with null here. The three print options below follow the same pattern.
     */
    @DefaultNull
    @Updatable
    private DeliveryBillPrintTimeOption deliveryBillPrintTimeOption = DeliveryBillPrintTimeOption.AT_ORDER_PAYMENT;

    @DefaultNull
    @Updatable
    private DeliveryStickerPrintTimeOption deliveryStickerPrintTimeOption = DeliveryStickerPrintTimeOption.NEVER;

    @DefaultNull
    @Updatable
    private DeliveryServicePrintTimeOption deliveryServicePrintTimeOption = DeliveryServicePrintTimeOption.AT_DELIVERY_SERVICE_PRINT;

    /**
     * New instances generate delivery numbers with the RANDOM option unless this is changed.
     */
    @DefaultNull
    @Updatable
    private DeliveryNumberGenerationOption deliveryNumberGenerationOption = DeliveryNumberGenerationOption.RANDOM;

    /**
     * Nullable link to a department entity; null means no department is set.
     */
    @DefaultNull
    @Updatable
    @Nullable
    private DepartmentEntity department;

    /**
     * Starts null. The setter is annotated NotNull but the getter stays Nullable, because a
     * freshly built object holds null until the setter runs.
     */
    @DefaultNull
    @Updatable
    @Nullable
    private DeliverySmsSendingSettings smsSendingSettings;

    /**
     * Starts null and is written through setStatusAppearanceSettings, which pairs with
     * getAppearanceSettings.
     */
    @DefaultNull
    @Updatable
    @Nullable
    private DeliveryAppearanceSettings appearanceSettings;

    /**
     * No initializer, so a new instance holds null here until setDefaultCity is called, even
     * though it is marked NotNull.
     */
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Guid defaultCity;

    /**
     * Nullable set of city ids, so null (never set) and an empty set are different states that
     * callers must both handle.
     */
    @DefaultNull
    @Updatable
    @Nullable
    private Set<Guid> deliveryCities;

    /**
     * Признак того, должен ли оператор hall[1|2] слышать звуковое оповещение о том
     * что курьер обновил статус
     */
    @DefaultBool(true)
    @Updatable
    private boolean beepOnDeliveriesUpdate = true;

    /**
     * Off by default, so self-service deliveries keep their default behaviour until this is turned
     * on.
     */
    @DefaultBool(false)
    @Updatable
    private boolean createSelfServiceDeliveryWithoutCustomer = false;

    /**
     * Off by default.
     */
    @DefaultBool(false)
    @Updatable
    private boolean createDeliveryWithKitchenWorkload = false;

    /**
     * Если настройка установлена, то в заказе должен быть указан источник доставки, иначе он не будет сохранён
     */
    @DefaultBool(false)
    @Updatable
    private boolean marketingSourceRequired = false;

    /**
     * Срок жизни маршрутов курьеров (дней)
     */
    @DefaultNumber(7)
    @Updatable
    private int timeLifeOfCourierRoutes = 7;

    /**
     * Признак того, нужно ли проверять местоположение курьера при завершении заказа
     */
    @DefaultBool(false)
    @Updatable
    private boolean isValidateCourierLocationOnCompleteDelivery = false;

    /**
     * Радиус(м) вокруг адреса доставки, в пределах которого считается допустимым
     * отправить курьеру статус завершения заказа при условии что его текущее
     * местоположение находится в данном радиусе от адреса доставки
     * (при включенной настройке проверки свойства is_validate_courier_location_on_complete_delivery)
     */
    @DefaultNumber(100)
    @Updatable
    private int rangeAroundAddressForCompleteDelivery = 100;

    /**
     * Частота обновления для мобильного приложения курьера (в секундах)
     */
    @DefaultNumber(60)
    @Updatable
    private int mobileDeliveryUpdateFrequency = 60;

    /**
     * Признак того, нужно ли трубить в мобилке, когда время на приготовление истекло
     */
    @DefaultBool(true)
    @Updatable
    private boolean showAlertTimerInMobile = true;

    /**
     * Время проведения оплаты доставок
     */
    @Updatable
    @org.jetbrains.annotations.NotNull
    private DeliveryPaymentTimeOption deliveryPaymentTimeOption = DeliveryPaymentTimeOption.AT_DELIVERY_SEND;

    /**
     * Starts as the id of the predefined cash payment type, so deliveries fall back to cash unless
     * another type is set.
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Guid defaultPaymentTypeId = PredefinedGuids.PAYMENT_TYPE_CASH.getId();

    /**
     * On by default.
     */
    @DefaultBool(true)
    @Updatable
    private boolean showTimeToCookNotification = true;

    /**
     * Формат выводимых в документы значений
     */
    @Updatable
    @org.jetbrains.annotations.NotNull
    private DeliveryInvoiceFormat deliveryInvoiceFormat = DeliveryInvoiceFormat.ROLL;

    /**
     * Количество выводимых чеков при нажатии кнопки печати в окне заказа доставки
     */
    @DefaultNumber(1)
    @Updatable
    private int deliveryBillCount = 1;

    /**
     * Off by default.
     */
    @DefaultBool(false)
    @Updatable
    private boolean processExternalPrepayOnAddition = false;

    /**
     * Типы сайтов, для которых разрешено создание неизвестных для системы улиц.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<String> sourceKeysAllowedToCreateUnknownStreets = Lists.newArrayList();


    /**
     * Each new instance gets a fresh id from Guid.next(), so building a second object gives a
     * separate entity, not the same settings.
     */
    public DeliverySettings() {
        super(Guid.next());
    }

    public long getDefaultSelfServiceDeliveryDurationInMinutes() {
        return defaultSelfServiceDeliveryDurationInMinutes;
    }

    public void setDefaultSelfServiceDeliveryDurationInMinutes(long defaultSelfServiceDeliveryDurationInMinutes) {
        this.defaultSelfServiceDeliveryDurationInMinutes = defaultSelfServiceDeliveryDurationInMinutes;
    }

    public @org.jetbrains.annotations.NotNull DeliverySettingsServiceType getServiceType() {
        return this.serviceType;
    }

    public void setServiceType(@org.jetbrains.annotations.NotNull DeliverySettingsServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public DeliveryBillPrintTimeOption getDeliveryBillPrintTimeOption() {
        return deliveryBillPrintTimeOption;
    }

    public void setDeliveryBillPrintTimeOption(DeliveryBillPrintTimeOption deliveryBillPrintTimeOption) {
        this.deliveryBillPrintTimeOption = deliveryBillPrintTimeOption;
    }

    public DeliveryStickerPrintTimeOption getDeliveryStickerPrintTimeOption() {
        return deliveryStickerPrintTimeOption;
    }

    public void setDeliveryStickerPrintTimeOption(DeliveryStickerPrintTimeOption deliveryStickerPrintTimeOption) {
        this.deliveryStickerPrintTimeOption = deliveryStickerPrintTimeOption;
    }

    public DeliveryServicePrintTimeOption getDeliveryServicePrintTimeOption() {
        return deliveryServicePrintTimeOption;
    }

    public void setDeliveryServicePrintTimeOption(DeliveryServicePrintTimeOption deliveryServicePrintTimeOption) {
        this.deliveryServicePrintTimeOption = deliveryServicePrintTimeOption;
    }

    public DeliveryNumberGenerationOption getDeliveryNumberGenerationOption() {
        return deliveryNumberGenerationOption;
    }

    public void setDeliveryNumberGenerationOption(DeliveryNumberGenerationOption deliveryNumberGenerationOption) {
        this.deliveryNumberGenerationOption = deliveryNumberGenerationOption;
    }

    /**
     * May return null on an instance where setDefaultCity has not yet been called.
     */
    public @org.jetbrains.annotations.NotNull Guid getDefaultCity() {
        return defaultCity;
    }

    public void setDefaultCity(@org.jetbrains.annotations.NotNull Guid defaultCity) {
        this.defaultCity = defaultCity;
    }

    @Nullable
    public Set<Guid> getDeliveryCities() {
        // Returns the stored set itself, so changes made through it change these settings.
        return deliveryCities;
    }

    public void setDeliveryCities(@Nullable Set<Guid> deliveryCities) {
        this.deliveryCities = deliveryCities;
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@Nullable DepartmentEntity department) {
        this.department = department;
    }

    @Nullable
    public DeliverySmsSendingSettings getSmsSendingSettings() {
        return smsSendingSettings;
    }

    /**
     * Replaces any earlier SMS settings object by reference.
     */
    public void setSmsSendingSettings(@org.jetbrains.annotations.NotNull DeliverySmsSendingSettings smsSendingSettings) {
        this.smsSendingSettings = smsSendingSettings;
    }

    public boolean isBeepOnDeliveriesUpdate() {
        return beepOnDeliveriesUpdate;
    }

    public void setBeepOnDeliveriesUpdate(boolean beepOnDeliveriesUpdate) {
        this.beepOnDeliveriesUpdate = beepOnDeliveriesUpdate;
    }

    public boolean isMarketingSourceRequired() {
        return marketingSourceRequired;
    }

    public void setMarketingSourceRequired(boolean marketingSourceRequired) {
        this.marketingSourceRequired = marketingSourceRequired;
    }

    public int getTimeLifeOfCourierRoutes() {
        return timeLifeOfCourierRoutes;
    }

    public void setTimeLifeOfCourierRoutes(int timeLifeOfCourierRoutes) {
        this.timeLifeOfCourierRoutes = timeLifeOfCourierRoutes;
    }

    /**
     * The field name already starts with "is", so the getter and setter follow the boolean bean
     * naming pattern on the remaining words.
     */
    public boolean isValidateCourierLocationOnCompleteDelivery() {
        return isValidateCourierLocationOnCompleteDelivery;
    }

    public void setValidateCourierLocationOnCompleteDelivery(boolean isValidateCourierLocationOnCompleteDelivery) {
        this.isValidateCourierLocationOnCompleteDelivery = isValidateCourierLocationOnCompleteDelivery;
    }

    public int getRangeAroundAddressForCompleteDelivery() {
        return rangeAroundAddressForCompleteDelivery;
    }

    public void setRangeAroundAddressForCompleteDelivery(int rangeAroundAddressForCompleteDelivery) {
        this.rangeAroundAddressForCompleteDelivery = rangeAroundAddressForCompleteDelivery;
    }

    public @org.jetbrains.annotations.NotNull DeliveryPaymentTimeOption getDeliveryPaymentTimeOption() {
        return deliveryPaymentTimeOption;
    }

    public void setDeliveryPaymentTimeOption(@org.jetbrains.annotations.NotNull DeliveryPaymentTimeOption deliveryPaymentTimeOption) {
        this.deliveryPaymentTimeOption = deliveryPaymentTimeOption;
    }

    /**
     * Never null after construction, because the field starts with the cash payment id.
     */
    public @org.jetbrains.annotations.NotNull Guid getDefaultPaymentTypeId() {
        return defaultPaymentTypeId;
    }

    public void setDefaultPaymentTypeId(@org.jetbrains.annotations.NotNull Guid defaultPaymentTypeId) {
        this.defaultPaymentTypeId = defaultPaymentTypeId;
    }

    public boolean isShowTimeToCookNotification() {
        return showTimeToCookNotification;
    }

    public void setShowTimeToCookNotification(boolean showTimeToCookNotification) {
        this.showTimeToCookNotification = showTimeToCookNotification;
    }

    public @org.jetbrains.annotations.NotNull DeliveryInvoiceFormat getDeliveryInvoiceFormat() {
        return deliveryInvoiceFormat;
    }

    public void setDeliveryInvoiceFormat(@org.jetbrains.annotations.NotNull DeliveryInvoiceFormat deliveryInvoiceFormat) {
        this.deliveryInvoiceFormat = deliveryInvoiceFormat;
    }

    public int getDeliveryBillCount() {
        return deliveryBillCount;
    }

    public void setDeliveryBillCount(int deliveryBillCount) {
        this.deliveryBillCount = deliveryBillCount;
    }

    public int getMobileDeliveryUpdateFrequency() {
        return mobileDeliveryUpdateFrequency;
    }

    public void setMobileDeliveryUpdateFrequency(int mobileDeliveryUpdateFrequency) {
        this.mobileDeliveryUpdateFrequency = mobileDeliveryUpdateFrequency;
    }

    public boolean isShowAlertTimerInMobile() {
        return showAlertTimerInMobile;
    }

    public void setShowAlertTimerInMobile(boolean showAlertTimerInMobile) {
        this.showAlertTimerInMobile = showAlertTimerInMobile;
    }

    public boolean isProcessExternalPrepayOnAddition() {
        return processExternalPrepayOnAddition;
    }

    public void setProcessExternalPrepayOnAddition(boolean processExternalPrepayOnAddition) {
        this.processExternalPrepayOnAddition = processExternalPrepayOnAddition;
    }

    public @org.jetbrains.annotations.NotNull List<String> getSourceKeysAllowedToCreateUnknownStreets() {
        // Returns the live list, so adding or removing keys here changes this entity directly.
        return sourceKeysAllowedToCreateUnknownStreets;
    }

    @Nullable
    public DeliveryAppearanceSettings getAppearanceSettings() {
        return appearanceSettings;
    }

    /**
     * The only writer of appearanceSettings; passing null clears it.
     */
    public void setStatusAppearanceSettings(@Nullable DeliveryAppearanceSettings appearanceSettings) {
        this.appearanceSettings = appearanceSettings;
    }

    public boolean isCreateSelfServiceDeliveryWithoutCustomer() {
        return createSelfServiceDeliveryWithoutCustomer;
    }

    public void setCreateSelfServiceDeliveryWithoutCustomer(boolean createSelfServiceDeliveryWithoutCustomer) {
        this.createSelfServiceDeliveryWithoutCustomer = createSelfServiceDeliveryWithoutCustomer;
    }

    public boolean isCreateDeliveryWithKitchenWorkload() {
        return createDeliveryWithKitchenWorkload;
    }

    public void setCreateDeliveryWithKitchenWorkload(boolean createDeliveryWithKitchenWorkload) {
        this.createDeliveryWithKitchenWorkload = createDeliveryWithKitchenWorkload;
    }
}
