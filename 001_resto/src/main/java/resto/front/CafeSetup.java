/*
 * Holds the single persisted settings record for a restaurant server, with the defaults for its
 * accounts, printing, kitchen, prepayment and cash rules, and seeds the database when it is first
 * built. The seeding constructor runs in a fixed order. It builds the chart of accounts and the
 * accounts taken from it, the penalty types, the admin role and the EDI systems. It then creates
 * the system and administrator users and the cheque templates, saves this entity, and finally adds
 * further system users through createSystemUser, which skips duplicates and numbers local ids
 * after the highest existing one. Code elsewhere reads the stored instance through getCafe. Most
 * setters wrap the assignment in updating() and update(). validateUserInput and validate check the
 * operational-day times, and validateUserInput also checks local taxes and the cheque header and
 * footer.
 */
package resto.front;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalTime;

import resto.back.accounting.Account;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.ChartOfAccounts;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.back.localTax.LocalTax;
import resto.back.reports.BusinessDateSettings;
import resto.back.reports.OperationalDaySettings;
import resto.back.reports.export1c.Export1CMapping;
import resto.back.store.DocumentSettings;
import resto.back.store.ProductItemCategory;
import resto.back.store.ReportOfQualitySettings;
import resto.back.store.TaxCategory;
import resto.back.store.TimePeakInterval;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.TerminalsSettings;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.cleaning.events.CleanEventsSettings;
import resto.db.loaders.PersistedEntityLoader;
import resto.db.maintenance.BackupSettings;
import resto.edi.systems.EdiSystem;
import resto.edi.systems.EdiSystemType;
import resto.front.delivery.DeliverySettings;
import resto.front.orderman.OrdermanSettings;
import resto.front.print.cheque.ChequePrintSettings;
import resto.front.sessionSettings.CafeSessionOperationalDayAdjustmentSetup;
import resto.front.sessionSettings.CafeSessionSettings;
import resto.front.setup.ReservesSettings;
import resto.front.vat.OverrideTaxCategory;
import resto.licensing.IikoBizRegistrationInfo;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.licensing.hardware.HardwareIdHelper;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoDbSetupResources;
import resto.localization.generated.RestoServerErrors;
import resto.pbx.PbxSettings;
import resto.pbx.TapiSettings;
import resto.replication.ServerInstance;
import resto.security.passwords.DefaultPasswords;
import resto.security.passwords.RestoPasswordEncoder;
import resto.utils.DateUtils;
import resto.utils.DayTime;
import resto.utils.HashUtils;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;
import resto.validate.ValidationInfoUtils;

/**
 * Настройки кафе
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({"mapEntity2Camera", "terminalPasswordHash", "menu", "dummyCashRegister", "sessionClosePenaltyType", "allowAnonymous",
        "pointOfSaleId", "sessionCloseBonusType", "cashShortagePenaltyType", "ndsDistinguished", "quickLabels", "ordermanSettings"})
public class CafeSetup extends PersistedEntity implements Validatable, WithSavedImage {

    // Shared by every instance. createSystemUser uses it to report a skipped user, which happens
    // when the GUID or the login name is already taken.
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * План счетов
     */
    private ChartOfAccounts chartOfAccounts;

    /**
     * Настройки очистки событий
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CleanEventsSettings cleanEventsSettings = new CleanEventsSettings();

    /**
     * Настройки терминалов
     */
    @Updatable
    private TerminalsSettings terminalsSettings;

    /**
     * Тип наказания при инвентаризации
     */
    @DefaultNull
    private PenaltyOrBonusType inventoryShortagePenaltyType;

    /**
     * Тип наказания при штрафе за удаление пробитых блюд
     */
    private PenaltyOrBonusType deletionOfPrintedItemsPenaltyType;

    /**
     * Настройки печати чеков и отчётов
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final ChequePrintSettings chequePrintSettings;

    /**
     * Настройки начала учетного дня
     */
    @Updatable
    private BusinessDateSettings businessDateSettings = new BusinessDateSettings(new DayTime(6, 00));

    // Supplies the day close time that validateOperationalDayTimes compares with the business-day
    // start. The default close time of 23:00 passes that check against the default start of 06:00,
    // because 23:00 is after 06:00.
    @Updatable
    private OperationalDaySettings operationalDaySettings = new OperationalDaySettings(new DayTime(23, 00), true);

    /**
     * Настройки экспорта в 1С
     */
    private Export1CMapping export1CMapping;

    /**
     * Пользователь для начальной настройки ресто "Администратор"
     */
    private User administrator;

    /**
     * Роль администратора
     */
    private Role adminRole;

    /**
     * Начало текущего периода
     */
    private Date periodStartDate = DateUtils.MIN_DATE;

    /**
     * Длина периода в днях
     */
    @Updatable
    private Integer periodLengthDays = 60;

    /**
     * Настройки резервов
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ReservesSettings reservesSettings = new ReservesSettings(60, 60, new DayTime(19, 0));

    /**
     * Файл изображения в базе
     */
    @Updatable
    private SavedImageInfo restoImage;

    /**
     * Минимальная длина пин-кода
     */
    @Updatable
    private int minimalPinLength = 3;

    /**
     * Настройки отчета и заключения о качестве
     */
    @Updatable
    @NotNull
    @OldName("documentsSettings")
    @org.jetbrains.annotations.NotNull
    private ReportOfQualitySettings reportOfQualitySettings = new ReportOfQualitySettings(1, "1", "", "");

    /**
     * Действие после печати предчека
     */
    @Updatable
    private ActionAfterPrintType afterPrecheckTack = ActionAfterPrintType.PREVIOUSPAGE;

    /**
     * Действие после печати чека
     */
    @Updatable
    private ActionAfterPrintType afterPrintTack = ActionAfterPrintType.PREVIOUSPAGE;

    /**
     * Действие после оплаты
     */
    @Updatable
    private ActionAfterPaymentType afterPaymentTack = ActionAfterPaymentType.PREVIOUS_PAGE;

    /**
     * Префикс для сканированных весовых штрихкодов
     */
    @Updatable
    private int prefixBarcodeWeightGoods = 20;

    /**
     * Префикс для сканированных штучных штрихкодов
     */
    @Updatable
    private int prefixBarcodePieceGoods = 21;

    /**
     * Префикс для сканированных штрихкодов для служебных чеков
     */
    @Updatable
    private int prefixBarcodeServiceCheques = 29;

    /**
     * Настройки документов
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DocumentSettings docSettings = new DocumentSettings();

    /**
     * Предупреждать о недостаточном остатке продукта
     */
    @Updatable
    @DefaultBool(true)
    private boolean warnOnNegativeBalances = true;

    // Read through isStopListIsStrict and changed through setStopListIsStrict, which brackets the
    // assignment with updating() and update().
    @Updatable
    @DefaultBool(false)
    private boolean stopListIsStrict = false;

    // Read through isUseStopListForGroup. Its setter uses the same updating()/update() bracket as
    // the other persisted flags.
    @Updatable
    @DefaultBool(false)
    private boolean useStopListForGroup = false;

    // Defaults to true. It is changed only through setPreventOrderEditAfterBill, which brackets
    // the change with updating() and update().
    @Updatable
    @DefaultBool(true)
    private boolean preventOrderEditAfterBill = true;

    // Read and written through isAllowChangePaymentTypeForPartialRefund and
    // setAllowChangePaymentTypeForPartialRefund. The setter records the change between updating()
    // and update().
    @Updatable
    @DefaultBool(false)
    private boolean allowChangePaymentTypeForPartialRefund = false;

    // The setter for this flag takes a parameter named doNotAuthorizeBillCancel and stores it
    // here, bracketed by updating() and update().
    @Updatable
    @DefaultBool(false)
    private boolean doNotAuthorizeBillCancellation = false;

    /**
     * Использовать наименование на иностранном языке в меню/чеках
     */
    @Updatable
    @DefaultBool(false)
    private boolean useForeignNameForMenuAndBills = false;

    /**
     * Максимально допумтимая сумма чека
     */
    @Updatable
    @DefaultNull
    private BigDecimal maximalChequeSum;

    /**
     * Минимально допустимая сумма чека
     */
    @Updatable
    @DefaultNumber(0)
    private BigDecimal minimalChequeSum = BigDecimal.ZERO;

    /**
     * Максимально-допустимый размер наличности в кассе до предупреждения о необходимости произвести инкассацию
     */
    @Updatable
    @DefaultNull
    private BigDecimal encashmentWarningSum;

    /**
     * Максимально допустимое значение поля реального количества гостей при создании нового заказа.
     */
    @Updatable
    @DefaultNumber(5)
    private final int maxInitialRealGuestCount = 5;

    /**
     * Тип страницы, которая открывается при блокировке терминала
     */
    @Updatable
    private BlockPageType blockPageType;

    /**
     * Настройки резервного копирования базы данных
     */
    @Updatable
    private BackupSettings backupSettings = new BackupSettings();

    /**
     * Совместимость с R-Keeper
     */
    @Updatable
    @DefaultBool(false)
    private boolean compatibilityWithRKeeper = false;

    /**
     * Режим совместимости с 1С.
     */
    @Updatable
    @DefaultBool(true)
    private boolean compatibilityWith1C = true;

    /**
     * Налоговая категория предоплаты
     */
    @Updatable
    @Nullable
    private TaxCategory prepayTaxCategory;

    /**
     * Категория продукта, используемая при обработке предоплаты в ресто
     */
    @Updatable
    private ProductItemCategory prepayItemCategory;

    /**
     * Категория продукта для платежей
     */
    @Updatable
    private ProductItemCategory paymentItemCategory;

    /**
     * Закрывать ли окно предоплаты после оплаты
     */
    @Updatable
    @DefaultBool(false)
    private boolean closeWindowAfterPrepay = false;

    /**
    * Сбрасывать ли счетчик заказов после закрытия смены
    */
    @Updatable
    @DefaultBool(false)
    private boolean resetOrdersCounterAfterCafeSessionClose = false;

    // Has no getter or setter in this class. It keeps its initial false unless it is loaded with
    // another value.
    @Updatable
    @DefaultBool(false)
    private boolean throughInputEnabled = false;

    /**
     * Подавать блюда как можно быстрее
     */
    @Updatable
    @DefaultBool(true)
    private boolean serveDishesAsFastAsPossible = true;

    /**
     * Режим приготовления блюд по курсам
     */
    @Updatable
    private CourseDishesCookingMode courseDishesCookingMode = CourseDishesCookingMode.START_COOKING_AFTER_DELAY;

    /**
     * Автоматически подавать готовые блюда
     */
    @Updatable
    @DefaultBool(true)
    private boolean autoServeCompletedDishes = true;

    /**
     * Группировать на кухне по месту приготовления
     */
    @Updatable
    @DefaultBool(false)
    private boolean groupKitchenProdutsByCookingPlace = false;

    /**
     * Показывать полный комментарий к блюду на кухне
     */
    @Updatable
    @DefaultBool(false)
    private boolean showFullKitchenProductComment = false;

    /**
     * Сортировать модификаторы в печати на кухне по быстрому коду
     */
    @Updatable
    @DefaultBool(false)
    private boolean orderKitchenModifiersByFastCode = false;

    /**
     * Задержка отправки на кухню второго курса, в минутах
     */
    @Updatable
    @DefaultNumber(20)
    private int course2PrintToCookingDelayMinutes = 20;

    /**
     * Задержка отправки на кухню третьего курса, в минутах
     */
    @Updatable
    @DefaultNumber(40)
    private int course3PrintToCookingDelayMinutes = 40;

    /**
     * Задержка отправки на кухню четвертого курса, в минутах
     */
    @Updatable
    @DefaultNumber(60)
    private int course4PrintToCookingDelayMinutes = 60;

    /**
     * Интервал задержки для старших курсов, в минутах
     */
    @Updatable
    @DefaultNumber(20)
    private int highCourseDelayIntervalMinutes = 20;

    /**
     * Интервал, после которого блюдо считается просроченным, в секундах
     */
    @Updatable
    @DefaultNumber(90)
    private int dishesOverdueIntervalSeconds = 90;

    /**
     * Уведомлять официантов о готовности блюд
     */
    @Updatable
    @DefaultBool(true)
    private boolean notifyWaitersOnCookingComplete = true;

    /**
     * Включить поддержку статуса блюда "упаковывается"
     */
    @Updatable
    @DefaultBool(false)
    private boolean packedStatusOnCookingEnabled = false;

    /**
     * Настройки телефонной системы.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private PbxSettings pbxSettings = new PbxSettings();

    /**
     * Настройки TAPI
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private TapiSettings tapiSettings = new TapiSettings();

    /**
     * Режим выбора блюд
     */
    @Updatable
    private DishesSelectionMode dishesSelectionMode = DishesSelectionMode.SHORT_CLICK_WITH_POPUP;

    // Starts as true. No accessor for this flag appears in this class.
    @Updatable
    @DefaultBool(true)
    private boolean allowChangeStatusSpecificDishByClickingName = true;

    /**
     * Настройки ордерманов
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private OrdermanSettings ordermanSettings = new OrdermanSettings();

    /**
     * Настройки задолженности официанта
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private WaiterDebtSettings waiterDebtSettings = new WaiterDebtSettings();

    /**
     * Включать ли в цену блюда НДС
     */
    @Updatable
    @DefaultBool(true)
    private boolean includeNdsInDishPrice = true;

    /**
     * Обязательство ввода счета для приходного счета-фактуры
     */
    @Updatable
    @DefaultBool(false)
    private boolean incomingInvoiceIsInvoiceRequired = false;

    // Created by the seeding constructor with localId 0, one below the administrator's 1.
    // setSystemUser replaces it between updating() and update().
    private User systemUser;

    // getSettings returns this map object itself, so callers that modify it change this entity's
    // map directly. setSettings swaps in a new map without calling updating() or update().
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Map<String, Object> settings = new HashMap<String, Object>();

    // Starts as a fresh CafeSessionSettings. setCafeSessionSetup replaces it by plain assignment,
    // without the updating()/update() pair.
    @Updatable
    @DefaultNull
    @OldName(value = "closeCafeSessionSetup")
    private CafeSessionSettings cafeSessionSetup = new CafeSessionSettings();

    // Defaults to BY_CLOSE_TIME. It is changed only by plain assignment in
    // setCafeSessionOperationalDayAdjustmentSetup.
    @Updatable
    private CafeSessionOperationalDayAdjustmentSetup cafeSessionOperationalDayAdjustmentSetup = CafeSessionOperationalDayAdjustmentSetup.BY_CLOSE_TIME;

    /**
     * Разрешать проводить документы продаж, приводящие к отрицательным остаткам продуктов.
     */
    @Updatable
    @DefaultBool(true)
    private boolean allowProcessSalesDocumentsThatBringsToNegativeBalances = true;

    /**
     * Требовать подтверждение предоплаты
     */
    @Updatable
    @DefaultBool(true)
    private boolean requirePrepayConfirmation = true;

    /**
     * Настройки доставки
     */
    @Updatable
    @DefaultNull
    private DeliverySettings deliverySettings = new DeliverySettings();

    /**
     * Текст для отображения на выносном экране при открытии страницы выбора пользователя
     */
    @Updatable
    @DefaultString("")
    private String loginScreenCustomerDisplayText = "";

    /**
     * Печатать служебный чек при сторнировании заказа
     */
    @Updatable
    @DefaultBool(false)
    private boolean shouldPrintServiceChequeOnOrderStorno = false;

    /**
     * Печатать служебный чек на ПКО и РКО
     */
    @Updatable
    @DefaultBool(false)
    private boolean shouldPrintServiceChequeOnPayInPayOut = false;

    /*
     * Код страны для телефонного номера
     */
    @Updatable
    @DefaultString("7")
    private String countryPhoneCode = "7";

    // Returns the stored code, which is "7" unless it was changed or loaded with another value.
    // The field is declared below this getter, and no setter for it appears in this class.
    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    /**
     * Интервалы пиковых часов.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<TimePeakInterval> timePeakIntervals = new ArrayList<>();

    /**
     * Интервал перехода в пиковые часы. В секундах.
     */
    @Updatable
    @DefaultNumber(900)
    private int beforeTimePeakModeChangeIntervalSeconds = 900;

    /**
     * Период времени, через который производится печать отсроченных блюд. В секундах.
     */
    @Updatable
    @DefaultNumber(0)
    private int autoServicePrintDelaySeconds = 0;

    /**
     * Задержка печати пробитых блюд на кухню. В секундах.
     */
    @Updatable
    @DefaultNumber(0)
    private int kitchenPrintDelaySeconds = 0;

    /**
     * Настройки переопределения ставок НДС
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<OverrideTaxCategory> overrideTaxes = new HashSet<>();

    /**
     * Требования к заполнению дополнительной информации о типе заказа
     */
    @Updatable
    private OrderTypeFillRequirements orderTypeFillRequirements = OrderTypeFillRequirements.NOT_REQUIRED;

    /**
     * Требования к заполнению дополнительных реквизитов в счете
     */
    @Updatable
    private InputRequisitesType inputRequisitesType = InputRequisitesType.NOT_REQUIRED;

    /**
     * Период обнуления счётчика номеров счетов-фактур
     */
    @Updatable
    private VatInvoiceNumberCounterResetPeriodType vatInvoiceNumberCounterResetPeriodType = VatInvoiceNumberCounterResetPeriodType.NEVER;

    /**
     * Использовать маппинг денежных ящиков
     */
    @Updatable
    @DefaultBool(false)
    private boolean useCashDrawersMapping = false;

    /**
     * Никогда не запрашивать подтверждение прав
     */
    @Updatable
    @DefaultBool(true)
    private boolean neverConfirmPermission = true;

    // The seeding constructor never assigns this field, so it stays null there. No accessor for it
    // appears in this class.
    @Updatable
    @DefaultNull
    private CashFlowCategory defaultCashFlowCategory;

    // May be null. getPrepayCashFlowCategory returns it as is, and setPrepayCashFlowCategory
    // assigns it without updating() or update().
    @Updatable
    @DefaultNull
    @Nullable
    private CashFlowCategory prepayCashFlowCategory;

    /**
     * Счет списания предоплаты (при возврате)
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Account prepayReturnAccount;

    /**
     * Счет продаж для выручки по счету из кафе
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Account defaultInvoiceRevenueAccount;

    /**
     * Дебитовый счет для списания себестоимости по счету из кафе
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Account defaultInvoiceAccountTo;

    /**
     * Выдавать ли возврат предоплат в другой смене
     */
    @Updatable
    @DefaultBool(true)
    private boolean prepayReturnInAnotherCafeSession = true;

    /**
     * Отображать выручку официанта по блюдам
     */
    @Updatable
    @DefaultBool(false)
    private boolean displayWaiterRevenueByDishes = false;

    /**
     * Используются ли предопределенные подразделения для начислнения зарплаты
     */
    @DefaultBool(true)
    private boolean employeeSalaryDepartmentsEnabled = true;

    /**
     * Использование дробных значений количества продуктов
     */
    @Updatable
    private FractionalProductAmountMode fractionalProductAmountMode = FractionalProductAmountMode.ALLOWED;

    /**
     * Запретить закрывать свои смены если есть открытые заказы
     */
    @Updatable
    @DefaultBool(false)
    private boolean closePersonalSessionWithOrdersForbidden = false;

    /**
     * Печатать служебный чек на перемещение заказа и его блюд
     */
    @Updatable
    @DefaultBool(false)
    private boolean shouldPrintServiceChequeOnOrderChangeTableOrItems = false;

    /**
     * Разрешать редактировать заказ,  если он полностью предоплачен
     */
    @Updatable
    @DefaultBool(false)
    private boolean editOrderIfFullPrepay = false;

    /**
     * Скрывать нулевые взаимоисключающие модификаторы
     */
    @Updatable
    @DefaultBool(false)
    private boolean hideZeroMutexModifiers = false;

    /**
     * Отображать относительное количество модификаторов
     */
    @Updatable
    @DefaultBool(false)
    private boolean displayRelativeNumberOfModifiers = false;

    /**
     * Печатать счет-фактуру
     */
    @Updatable
    @DefaultBool(false)
    private boolean printVatInvoice = false;

    // Null in the field initializer. The seeding constructor sets it to 1,000,000, so only
    // instances built through the no-argument constructor start without a limit.
    // setMaxOpenPriceLimit accepts null.
    @Updatable
    @DefaultNull
    @Nullable
    private BigDecimal maxOpenPriceLimit;

    // The lower bound paired with maxOpenPriceLimit. It starts at zero, and its setter is
    // annotated to take a non-null value.
    @Updatable
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal minOpenPriceLimit = BigDecimal.ZERO;

    // Used when an existing record is loaded rather than seeded. It sets no defaults of its own
    // beyond the field initializers.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected CafeSetup() {
        // Java requires every constructor to assign the final chequePrintSettings field exactly
        // once, so this constructor assigns it explicitly. The loaded value takes its place
        // afterwards.
        this.chequePrintSettings = null;
    }

    // Seeds a brand-new database with the default settings and the dependent entities listed in
    // the file's opening comment. forTests has two effects here: it disables negative-balance
    // sales documents, and it makes getRoleScheduleType return BYSESSION regardless of the
    // license.
    public CafeSetup(Guid id, boolean forTests) {
        // Passes the GUID to PersistedEntity, so the entity is created with the id the caller
        // supplies.
        super(id);
        // The chart of accounts must exist before the next three lines, because each default
        // account is looked up from it.
        chartOfAccounts = new ChartOfAccounts(ChartOfAccounts.ID_MAIN_CHART);
        // Prepayment returns are booked against the chart's cash-assets account.
        prepayReturnAccount = chartOfAccounts.getCashAssets();
        // Invoice revenue goes to the chart's revenues account, and the cost side in the next line
        // goes to cost of goods sold.
        defaultInvoiceRevenueAccount = chartOfAccounts.getRevenuesAccount();
        defaultInvoiceAccountTo = chartOfAccounts.getCostOfGoodsSold();
        // Assigned here as well as lazily in getTerminalsSettings, so a freshly seeded record
        // already has its terminal settings before the first read.
        terminalsSettings = new TerminalsSettings();
        // The default export mapping is saved as its own entity before this record refers to it.
        export1CMapping = Export1CMapping.createDefault();
        export1CMapping.save();

        // в тестах запрещаем проводить документы продаж, уводящие остатки в минус
        if (forTests) {
            // Overrides the field's initial true, so only records seeded for tests reject sales
            // documents that drive stock below zero.
            allowProcessSalesDocumentsThatBringsToNegativeBalances = false;
        }

        // Guid.named derives the id from the fixed name, so this penalty type and the next one get
        // ids that do not depend on when or where seeding runs.
        deletionOfPrintedItemsPenaltyType = new PenaltyOrBonusType(
                Guid.named("deletionOfPrintedItemsPenaltyType"),
                RestoDbSetupResources.DBSetup_penalty_deletionOfPrintedItems,
                true,
                RestoDbSetupResources.DBSetup_penalty_deletionOfPrintedItems_short,
                BigDecimal.ZERO,
                null,
                true);

        // Built with the same argument pattern as the deletion penalty above, using its own id
        // name and its own localized texts.
        inventoryShortagePenaltyType = new PenaltyOrBonusType(
                Guid.named("inventoryShortagePenaltyType"),
                RestoDbSetupResources.DBSetup_penalty_inventoryShortage,
                true,
                RestoDbSetupResources.DBSetup_penalty_inventoryShortage_short,
                BigDecimal.ZERO,
                null,
                true);

        // Creates the administrator role under the predefined id and system name. Its schedule
        // type comes from getRoleScheduleType(forTests).
        Role role = new Role(PredefinedGuids.ROLE_ADMIN.getId(),
                RestoDbSetupResources.DBSetup_role_admin, PredefinedGuids.ROLE_ADMIN.getSystemName(),
                getRoleScheduleType(forTests));
        role.setAdministrator(true);
        // The role is saved and stored in adminRole before any user is created. createSystemUser
        // reads adminRole for every user it makes, so this line must stay ahead of those calls.
        role.save();
        adminRole = role;
        // Saves the four predefined EDI systems. Each uses its own predefined id, type and
        // localized default name.
        createEdiSystems();

        // The system user is given localId 0. Its remaining constructor flags differ from those
        // used for the administrator.
        systemUser = new User(PredefinedGuids.USER_SYSTEM.getId(), "System", null, null, null, false, false, false, true);
        // With localId 0 for the system user and 1 for the administrator, the first user created
        // by createSystemUser gets localId 2 if no other users exist.
        systemUser.setLocalId(0);

        // Builds the default administrator under its predefined id and localized name. It is then
        // given login rights, the admin role and local id 1.
        administrator = new User(
                PredefinedGuids.USER_ADMIN.getId(),
                RestoDbSetupResources.DBSetup_user_admin,
                null,
                null,
                null,
                false,
                false,
                true,
                true);
        administrator.setAdministrator(true);
        administrator.setLoginName(PredefinedGuids.USER_ADMIN.getSystemName());
        // Unlike createSystemUser, which encodes a raw password with RestoPasswordEncoder, this
        // line stores the precomputed SHA-1 hash that DefaultPasswords.ADMIN provides.
        administrator.setPasswordHash(DefaultPasswords.ADMIN.getSha1Hash());
        administrator.setLocalId(1);
        // The administrator receives the same role that was saved above, both as one of its roles
        // and as its main role.
        administrator.addRole(adminRole);
        administrator.setMainRole(adminRole);
        // Both users are saved only after their roles and local ids are set.
        systemUser.save();
        administrator.save();

        // Falls back to "\r\n" when the line.separator system property is absent, so every
        // template line ends with some separator.
        String lineSeparator = System.getProperty("line.separator", "\r\n");
        StringBuilder bld = new StringBuilder();
        // The bill header is a template of four lines. Its ${CompanyName}, ${LegalName} and
        // ${TaxId} placeholders are left for substitution elsewhere, and only the tax-id label is
        // localized here.
        bld.append("******************************************").append(lineSeparator);
        bld.append("${CompanyName} ----- ${LegalName}         ").append(lineSeparator);
        bld.append(LocalizationUtil.getMessage(RestoDbSetupResources.DBSetup_tax_id)).append(" ${TaxId}                              ").append(lineSeparator);
        bld.append("******************************************").append(lineSeparator);
        String billHeader = bld.toString();

        bld = new StringBuilder();
        // The bill footer is a single localized line followed by the separator.
        bld.append(LocalizationUtil.getMessage(RestoDbSetupResources.DBSetup_bill_footer)).append(lineSeparator);
        String billFooter = bld.toString();

        bld = new StringBuilder();
        // The report header follows the same pattern as the bill header, but uses dashes instead
        // of asterisks and leaves out the company name.
        bld.append("------------------------------------------").append(lineSeparator);
        bld.append("${LegalName}                              ").append(lineSeparator);
        bld.append(LocalizationUtil.getMessage(RestoDbSetupResources.DBSetup_tax_id)).append(" ${TaxId}                              ")
                .append(lineSeparator);
        bld.append("------------------------------------------").append(lineSeparator);
        String reportHeader = bld.toString();

        // This is the one assignment of the final field in this constructor. The three templates
        // are passed in the order header, footer, report header.
        chequePrintSettings = new ChequePrintSettings(billHeader, billFooter, reportHeader);
        // Sets the seeded upper limit for open prices. Without this line the limit would stay at
        // the field's null initializer.
        maxOpenPriceLimit = new BigDecimal(1_000_000);

        // сохраняем настройки доставки по умолчанию
        deliverySettings.save();

        // Saves this record after its default entities are saved, and before the later system
        // users, which are looked up and created through the EntityManager.
        save();

        // Each call below goes through createSystemUser, so if a call finds its id or login
        // already taken, it only logs and skips that user. Every user it does create becomes an
        // administrator holding adminRole.
        createSystemIntegrationUser();
        createSystemRemoteUser();
        createDeliveryUser();
        createTransportUser();
        createApiImportUser();
        createIikoUser();
        createIikoMiniUser();
        createPluginUserDefault();
        createAutomaticOperationsUser();
    }

    // Creates the four predefined EDI systems, one per EdiSystemType used here. Each is saved
    // right after it is built.
    private void createEdiSystems() {
        new EdiSystem(
                PredefinedGuids.EDI_SYSTEM_INTERNAL_GUID.getId(),
                EdiSystemType.INTERNAL_EDI_SYSTEM,
                RestoDbSetupResources.DbSetup_EdiSystemNameInternalDefault
        ).save();

        new EdiSystem(
                PredefinedGuids.EDI_SYSTEM_KONTUR_GUID.getId(),
                EdiSystemType.KONTUR_EDI_SYSTEM,
                RestoDbSetupResources.DbSetup_EdiSystemNameKonturDefault
        ).save();

        new EdiSystem(
                PredefinedGuids.EDI_SYSTEM_EXTERNAL_API_GUID.getId(),
                EdiSystemType.EXTERNAL_EDI_SYSTEM,
                RestoDbSetupResources.DbSetup_EdiSystemNameExternalApiDefault
        ).save();

        new EdiSystem(
                PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId(),
                EdiSystemType.UNSPECIFIED_EDI_SYSTEM,
                RestoDbSetupResources.DbSetup_EdiSystemNameUnspecifiedApiDefault
        ).save();
    }

    // Public, so it can also be called after seeding. A repeated call is skipped by
    // createSystemUser when the id or login already exists.
    public void createSystemIntegrationUser() {
        // Unlike the other system users, this one's password is derived from the machine's network
        // adapters through generatePasswordByMacAddresses.
        createSystemUser(PredefinedGuids.USER_SYSTEM_INTEGRATION.getId(), PredefinedGuids.USER_SYSTEM_INTEGRATION.getSystemName(), RestoDbSetupResources.DBSetup_user_intergation, generatePasswordByMacAddresses());
    }

    // The user other servers of the chain call this one as (replication).
    private void createSystemRemoteUser() {
        // Uses the fixed raw password from DefaultPasswords.REMOTE, which createSystemUser then
        // encodes.
        createSystemUser(PredefinedGuids.USER_SYSTEM_REMOTE.getId(), PredefinedGuids.USER_SYSTEM_REMOTE.getSystemName(), RestoDbSetupResources.DBSetup_user_remote, DefaultPasswords.REMOTE.getRaw());
    }

    private void createAutomaticOperationsUser() {
        // Passes a null password, so createSystemUser sets no password hash for this user.
        createSystemUser(PredefinedGuids.USER_AUTOMATIC_OPERATIONS.getId(), PredefinedGuids.USER_AUTOMATIC_OPERATIONS.getSystemName(), RestoDbSetupResources.DBSetup_user_automatic_operations, null);
    }

    public void createDeliveryUser() {
        // createSystemUser returns null when the user already exists. The extra setup below then
        // runs only for a newly created user.
        User user = createSystemUser(PredefinedGuids.USER_DELIVERY.getId(), PredefinedGuids.USER_DELIVERY.getSystemName(), RestoDbSetupResources.DBSetup_user_delivery, DefaultPasswords.DELIVERY.getRaw());
        if (user != null) {
            // The plugin flag and the PIN are applied in a second updating()/update() round on top
            // of the user that createSystemUser already saved.
            user.updating();
            user.setPluginUser(true);
            user.setPin("12344321");
            user.update();
        }
    }

    private void createTransportUser() {
        // Built like the delivery user: a plugin user with a fixed PIN, set up only when
        // createSystemUser actually created it.
        User user = createSystemUser(PredefinedGuids.USER_TRANSPORT.getId(), PredefinedGuids.USER_TRANSPORT.getSystemName(), RestoDbSetupResources.DBSetup_user_transport, DefaultPasswords.TRANSPORT.getRaw());
        if (user != null) {
            user.updating();
            user.setPluginUser(true);
            user.setPin("43821");
            user.update();
        }
    }

    // Public, so it can be called outside seeding. It uses the fixed API_IMPORT raw password.
    public void createApiImportUser() {
        createSystemUser(PredefinedGuids.USER_API_IMPORT.getId(), PredefinedGuids.USER_API_IMPORT.getSystemName(), RestoDbSetupResources.DBSetup_api_user, DefaultPasswords.API_IMPORT.getRaw());
    }

    /**
     * Creates the iiko user.
     *
     * @return created iiko user or null if it already exists
     */
    @Nullable
    public User createIikoUser() {
        // Passes a null password, so this user is created without a password hash. The return
        // value comes straight from createSystemUser.
        return createSystemUser(PredefinedGuids.USER_IIKO.getId(), PredefinedGuids.USER_IIKO.getSystemName(), RestoDbSetupResources.DBSetup_iiko_user, null);
    }

    // Builds a user from registration data. The login name is the registration e-mail, and the
    // GUID is named after that e-mail.
    public void createIikoBizUser(IikoBizRegistrationInfo registrationInfo) {
        // Because the GUID is derived from the e-mail, registering the same e-mail again hits the
        // existing-id check in createSystemUser and creates nothing.
        User user = createSystemUser(Guid.named(registrationInfo.getUserEmail()), registrationInfo.getUserEmail(),
                RestoDbSetupResources.DBSetup_user_iikoBiz, registrationInfo.getPassword());
        if (user != null) {
            user.updating();
            // Clears the system flag that the User constructor set, then copies the display name,
            // e-mail and phone from the registration info in the same update.
            user.setSystem(false);
            user.setNameLocal(registrationInfo.getUserName());
            user.setEmail(registrationInfo.getUserEmail());
            user.setPhone(registrationInfo.getPhone());
            user.update();
        }
    }

    // Passes a null password, like the automatic-operations user.
    private void createIikoMiniUser() {
        createSystemUser(PredefinedGuids.USER_IIKOMINI.getId(), PredefinedGuids.USER_IIKOMINI.getSystemName(), RestoDbSetupResources.DBSetup_user_iikomini, null);
    }

    private void createPluginUserDefault() {
        // Created without a password. It is then marked as a plugin user in a second update, but
        // only when it was newly created.
        User user = createSystemUser(PredefinedGuids.USER_PLUGIN_DEFAULT.getId(), PredefinedGuids.USER_PLUGIN_DEFAULT.getSystemName(), RestoDbSetupResources.DBSetup_user_plugin_default, null);
        if (user != null) {
            user.updating();
            user.setPluginUser(true);
            user.update();
        }
    }

    // Creates and saves one administrator user, or returns null without changing anything when the
    // GUID or the login name is already in use. Both checks log a warning.
    @Nullable
    private User createSystemUser(Guid guid, String loginName, LocalizedMessages userNameResId, @Nullable String password) {
        // The GUID check runs first, so an existing id wins even if the login name is free.
        if (RestoServiceLocator.get(EntityManager.class).get(User.class, guid) != null) {
            LOG.warn.format("User with id %s already exists. Cannot create user '%s'.", guid, loginName);
            return null;
        }
        // A single pass over all users does two jobs: it rejects a login name that is already
        // taken, and it finds the highest local id.
        Collection<User> users = RestoServiceLocator.get(EntityManager.class).getAll(User.class);
        // Starting at -1 means that an empty user list yields localId 0 after the increment below.
        int maxLocalId = -1;
        for (User user : users) {
            // The comparison is exact and case-sensitive. The loginName argument must not be null,
            // because equals is called on it.
            if (loginName.equals(user.getLoginName())) {
                LOG.warn.format("User with loginName %s already exists. Cannot create user.", loginName);
                return null;
            }
            // For example, with existing local ids 0, 1 and 3, maxLocalId ends at 3, so the new
            // user gets 4.
            if (maxLocalId < user.getLocalId()) {
                maxLocalId = user.getLocalId();
            }
        }
        // The new id is one above the highest existing one, so gaps in the numbering are not
        // reused.
        ++maxLocalId;
        User user = new User(guid, userNameResId, null, null, null, false, false, true, true);
        // The login name, password hash and local id are set inside an updating() call, and
        // mergeSaveOrUpdate stores them all together.
        user.updating();
        user.setLoginName(loginName);
        // With a null password no hash is set. A non-null password is encoded from its raw form,
        // not copied as a hash.
        if (password != null) {
            // Without a password, no hash is set at all; the automatic-operations, plugin,
            // iikomini and iiko users are created this way.
            user.setPasswordHash(RestoPasswordEncoder.encodeRaw(password));
        }
        user.setLocalId(maxLocalId);
        // Every user created here becomes an administrator, and it gets the adminRole currently
        // held by this instance as both a role and its main role.
        user.setAdministrator(true);
        user.addRole(adminRole);
        user.setMainRole(adminRole);
        // Uses mergeSaveOrUpdate, not the save() used for the constructor's own users.
        user.mergeSaveOrUpdate();
        return user;
    }

    // Reports the images this settings record refers to. Only restoImage counts, turned into a set
    // by SavedImageUtil.
    @Override
    public Set<Guid> getImageIds() {
        return SavedImageUtil.makeImageIdSet(restoImage);
    }

    // Reads the host's available MAC addresses and derives the integration user's password from
    // them.
    private static String generatePasswordByMacAddresses() {
        List<String> availableMacAddresses = HardwareIdHelper.getAvailableMacAddresses();
        return generatePasswordByMacAddresses(availableMacAddresses);
    }

    // Turns a list of MAC addresses into a short password that depends only on which addresses are
    // present. For example, ["b2", "A1"] becomes ["B2", "A1"], is sorted to ["A1", "B2"], and
    // "A1B2" is hashed.
    private static String generatePasswordByMacAddresses(Collection<String> availableMacAddresses) {
        // With no addresses at all, whether the list is null or empty, it falls back to the fixed
        // SYSTEM_INTEGRATION default password.
        if (availableMacAddresses == null || availableMacAddresses.isEmpty()) {
            return DefaultPasswords.SYSTEM_INTEGRATION.getRaw();
        }
        List<String> macs = Lists.newArrayList();
        for (String availableMacAddress : availableMacAddresses) {
            // Uppercasing with Locale.ROOT makes addresses that differ only in letter case give
            // the same password. Using Locale.ROOT also keeps the result independent of the
            // default locale's case rules.
            macs.add(availableMacAddress.toUpperCase(Locale.ROOT));
        }
        StringBuilder totalMac = new StringBuilder();
        //чтобы значение было постоянное для одной машины
        Collections.sort(macs);
        for (String mac : macs) {
            totalMac.append(mac);
        }

        // Only the first ten characters of the SHA-1 hash are kept. Math.min covers a hash string
        // shorter than ten characters.
        String hash = HashUtils.sha1Hash(totalMac.toString());
        return hash.substring(0, Math.min(hash.length(), 10));
    }

    // Picks the admin role's schedule type. Test seeding always gets BYSESSION. Outside tests,
    // BYSESSION is used when the FULL_EDITION module is licensed, and BYTIME when it is not.
    private RoleScheduleType getRoleScheduleType(boolean forTests) {
        return (!forTests && !LicenseService.isModulePresent(ModuleId.FULL_EDITION.getValue()))
                ? RoleScheduleType.BYTIME : RoleScheduleType.BYSESSION;
    }

    // Returns the one CafeSetup instance that the EntityManager holds as a singleton.
    public static CafeSetup getCafe() {
        return RestoServiceLocator.get(EntityManager.class).getSingleton(CafeSetup.class);
    }

    public BusinessDateSettings getBusinessDateSettings() {
        return businessDateSettings;
    }

    public OperationalDaySettings getOperationalDaySettings() {
        return operationalDaySettings;
    }

    // Returns the same object as getChartOfAccounts.
    public ChartOfAccounts getAccounts() {
        return chartOfAccounts;
    }

    // Returns a default TerminalsSettings when the field is null. The new instance is assigned
    // directly, without updating() or update().
    public TerminalsSettings getTerminalsSettings() {
        if (terminalsSettings == null) {
            terminalsSettings = new TerminalsSettings();
        }
        return terminalsSettings;
    }

    public Export1CMapping getExport1CMapping() {
        return export1CMapping;
    }

    // Replaces the export mapping reference between updating() and update(). Unlike the
    // constructor, it does not save the mapping object itself.
    public void setExport1CMapping(Export1CMapping export1CMapping) {
        updating();
        this.export1CMapping = export1CMapping;
        update();
    }

    public PenaltyOrBonusType getDeletionOfPrintedItemsPenaltyType() {
        return deletionOfPrintedItemsPenaltyType;
    }

    // Never returns null. It returns an empty string whenever no name can be determined.
    @org.jetbrains.annotations.NotNull
    public static String getCompanyName() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Before the entities are loaded, the corporation and department lookups below cannot be
        // made, so an empty string is returned instead.
        if (!em.isEntitiesLoaded()) {
            // сущности ещё не загружены
            return "";
        }
        // A chain server reports the corporation name. Any other server reports the single
        // department of its current node.
        if (ServerInstance.isChain()) {
            return CorporationService.getCorporation().getName();
        } else {
            DepartmentEntity department = em.getSingleton(ServerInstance.class).getCurrentNode().getSingleDepartmentOrNull();
            // When getSingleDepartmentOrNull returns null, the result is an empty string rather
            // than null.
            return department != null ? department.getName() : "";
        }
    }

    public User getAdministrator() {
        return administrator;
    }

    /**
     * Производит проверку данных введенных через UI
     */
    public void validateUserInput() {
        // проверяем заголовок и подвал чека
        chequePrintSettings.validateHeaderAndFooter();

        // Проверка данных
        SimpleValidationInfo info = new SimpleValidationInfo();
        // проверка интервалов операционных дней
        validateOperationalDayTimes(info);
        // проверка доп налоговых ставок в случае, если выключен флаг включения НДС в цену блюда
        validateLocalTaxes(info);
        // если хоть одна ошибка, то кинем исключение
        ValidationInfoUtils.assertNoErrors(info);
    }

    // Adds errors to info rather than throwing. A missing close time and a close time not after
    // the start are reported separately, and at most one of the two can apply.
    private void validateOperationalDayTimes(ValidationInfo info) {
        // The business-day start is a DayTime, for example the default 06:00. It is turned into a
        // LocalTime below through trimDays().toLocalTime() so the two can be compared.
        DayTime start = getBusinessDateSettings().getDayStartTime();
        LocalTime end = getOperationalDaySettings().getDayCloseTime();
        // A null close time is reported here, and the comparison below skips itself for null, so
        // the same input never produces both errors.
        if (end == null) {
            info.error(LocalizationUtil.getMessage(RestoServerErrors.CafeSetup_error_operday_end_time_missed), null);
        }
        // проверяем, что время закрытия операционного дня позже времени его начала
        if (end != null && !end.isAfter(start.trimDays().toLocalTime())) {
            // For example, a start of 06:00 with a close of 06:00 fails, because isAfter is false
            // for equal times, while a close of 23:00 passes.
            info.error(LocalizationUtil.getMessage(RestoServerErrors.CafeSetup_error_operday_start_time_must_be_less_than_session_docs_time), null);
        }
    }

    // Reports an error only when VAT is excluded from dish prices while some active local tax is
    // marked as included in the price.
    private void validateLocalTaxes(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // проверка доп налоговых ставок в случае, если выключен флаг включения НДС в цену блюда
        if (!includeNdsInDishPrice) {
            // Looks only at local taxes that are not deleted. It joins their quoted names, so
            // taxes named A and B produce "A", "B" with a comma and space between them.
            final String localTaxesIncludedInPrice = RestoServiceLocator.get(EntityManager.class)
                    .getAllNotDeletedCopy(LocalTax.class).stream()
                    .filter(LocalTax::isIncludedInPrice)
                    .map(localTax -> String.format("\"%s\"", localTax.getName()))
                    .collect(Collectors.joining(", "));
            // If no tax matches, the joined text has no characters and no error is added.
            if (!localTaxesIncludedInPrice.isEmpty()) {
                info.error(LocalizationUtil.getMessage(RestoServerErrors.LocalTaxIncludedInPriceButVatIsNotIncludedInPrice,
                        localTaxesIncludedInPrice));
            }
        }
    }

    public User getSystemUser() {
        return systemUser;
    }

    public BigDecimal getEncashmentWarningSum() {
        return encashmentWarningSum;
    }

    // Accepts null, which matches the field's @DefaultNull. The change is recorded between
    // updating() and update().
    public void setEncashmentWarningSum(BigDecimal encashmentWarningSum) {
        updating();
        this.encashmentWarningSum = encashmentWarningSum;
        update();
    }

    public BigDecimal getMaximalChequeSum() {
        return maximalChequeSum;
    }

    public void setMaximalChequeSum(BigDecimal maximalChequeSum) {
        updating();
        this.maximalChequeSum = maximalChequeSum;
        update();
    }

    public BigDecimal getMinimalChequeSum() {
        return minimalChequeSum;
    }

    public void setMinimalChequeSum(BigDecimal minimalChequeSum) {
        updating();
        this.minimalChequeSum = minimalChequeSum;
        update();
    }

    public boolean isStopListIsStrict() {
        return stopListIsStrict;
    }

    // Like most setters here, it changes the field only between updating() and update(), the same
    // pair used when users are modified.
    public void setStopListIsStrict(boolean stopListIsStrict) {
        updating();
        this.stopListIsStrict = stopListIsStrict;
        update();
    }

    public boolean isUseStopListForGroup() {
        return useStopListForGroup;
    }

    public void setUseStopListForGroup(boolean useStopListForGroup) {
        updating();
        this.useStopListForGroup = useStopListForGroup;
        update();
    }
    public boolean isPreventOrderEditAfterBill() {
        return preventOrderEditAfterBill;
    }

    public void setPreventOrderEditAfterBill(boolean preventOrderEditAfterBill) {
        updating();
        this.preventOrderEditAfterBill = preventOrderEditAfterBill;
        update();
    }

    public boolean isAllowChangePaymentTypeForPartialRefund() {
        return allowChangePaymentTypeForPartialRefund;
    }

    public void setAllowChangePaymentTypeForPartialRefund(boolean allowChangePaymentTypeForPartialRefund) {
        updating();
        this.allowChangePaymentTypeForPartialRefund = allowChangePaymentTypeForPartialRefund;
        update();
    }

    public boolean isDoNotAuthorizeBillCancellation() {
        return doNotAuthorizeBillCancellation;
    }

    public void setDoNotAuthorizeBillCancellation(boolean doNotAuthorizeBillCancel) {
        updating();
        this.doNotAuthorizeBillCancellation = doNotAuthorizeBillCancel;
        update();
    }

    public boolean isUseForeignNameForMenuAndBills() {
        return useForeignNameForMenuAndBills;
    }

    public void setUseForeignNameForMenuAndBills(boolean useForeignNameForMenuAndBills) {
        updating();
        this.useForeignNameForMenuAndBills = useForeignNameForMenuAndBills;
        update();
    }

    // Replaces the system user created at seeding. It does not save the new user itself.
    public void setSystemUser(User systemUser) {
        updating();
        this.systemUser = systemUser;
        update();
    }

    public Role getAdminRole() {
        return adminRole;
    }

    // Changing the admin role affects users created afterwards, because createSystemUser reads
    // adminRole each time it runs.
    public void setAdminRole(Role adminRole) {
        updating();
        this.adminRole = adminRole;
        update();
    }

    public PenaltyOrBonusType getInventoryShortagePenaltyType() {
        return inventoryShortagePenaltyType;
    }

    public void setInventoryShortagePenaltyType(PenaltyOrBonusType inventoryShortagePenaltyType) {
        updating();
        this.inventoryShortagePenaltyType = inventoryShortagePenaltyType;
        update();
    }

    public SavedImageInfo getRestoImage() {
        return restoImage;
    }

    // Assigns without updating() or update(). getImageIds reads this field.
    public void setRestoImage(SavedImageInfo restoImage) {
        this.restoImage = restoImage;
    }

    @org.jetbrains.annotations.NotNull
    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    // Stores the result of DateUtils.copyDate rather than the caller's Date instance, between
    // updating() and update().
    public void setPeriodStartDate(@org.jetbrains.annotations.NotNull Date periodStartDate) {
        updating();
        this.periodStartDate = DateUtils.copyDate(periodStartDate);
        update();
    }

    public Integer getPeriodLengthDays() {
        return periodLengthDays;
    }

    public void setPeriodLengthDays(Integer periodLengthDays) {
        updating();
        this.periodLengthDays = periodLengthDays;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public ReservesSettings getReservesSettings() {
        return reservesSettings;
    }

    // Returns an empty string in the chain edition. Otherwise it returns the name of the legal
    // entity in the corporate hierarchy.
    public String getLegalName() {
        return EditionManager.INSTANCE.current().isChain()
                ? ""
                : CorporationService.getRMSCorporatedHierarchy().getJurPerson().getName();
    }

    // Follows the same edition check as getLegalName, but returns the legal entity's address.
    public String getLegalAddress() {
        return EditionManager.INSTANCE.current().isChain()
                ? ""
                : CorporationService.getRMSCorporatedHierarchy().getJurPerson().getAddress();
    }

    // Follows the same edition check, but returns the legal entity's tax id. In the chain edition
    // it returns an empty string.
    public String getTaxId() {
        return EditionManager.INSTANCE.current().isChain()
                ? ""
                : CorporationService.getRMSCorporatedHierarchy().getJurPerson().getInn();
    }

    @org.jetbrains.annotations.NotNull
    public Map<String, Object> getSettings() {
        return settings;
    }

    // Replaces the map by plain assignment, without updating() or update().
    public void setSettings(@org.jetbrains.annotations.NotNull Map<String, Object> settings) {
        this.settings = settings;
    }

    public int getMinimalPinLength() {
        return minimalPinLength;
    }

    // Assigns directly, without updating() or update(). Nothing here checks the length against a
    // minimum.
    public void setMinimalPinLength(int minimalPinLength) {
        this.minimalPinLength = minimalPinLength;
    }

    public ActionAfterPrintType getAfterPrecheckTack() {
        return afterPrecheckTack;
    }

    public void setAfterPrecheckTack(ActionAfterPrintType afterPrecheckTack) {
        updating();
        this.afterPrecheckTack = afterPrecheckTack;
        update();
    }

    public ActionAfterPaymentType getAfterPaymentTack() {
        return afterPaymentTack;
    }

    public void setAfterPaymentTack(ActionAfterPaymentType afterPaymentTack) {
        updating();
        this.afterPaymentTack = afterPaymentTack;
        update();
    }

    public ActionAfterPrintType getAfterPrintTack() {
        return afterPrintTack;
    }

    public void setAfterPrintTack(ActionAfterPrintType afterPrintTack) {
        updating();
        this.afterPrintTack = afterPrintTack;
        update();
    }

    public int getPrefixBarcodeWeightGoods() {
        return prefixBarcodeWeightGoods;
    }

    // The barcode prefix is stored as given. Nothing here checks it against the piece-goods or
    // service-cheque prefixes.
    public void setPrefixBarcodeWeightGoods(int prefixBarcodeWeightGoods) {
        updating();
        this.prefixBarcodeWeightGoods = prefixBarcodeWeightGoods;
        update();
    }

    public int getPrefixBarcodePieceGoods() {
        return prefixBarcodePieceGoods;
    }

    public void setPrefixBarcodePieceGoods(int prefixBarcodePieceGoods) {
        updating();
        this.prefixBarcodePieceGoods = prefixBarcodePieceGoods;
        update();
    }

    public int getPrefixBarcodeServiceCheques() {
        return prefixBarcodeServiceCheques;
    }

    public void setPrefixBarcodeServiceCheques(int prefixBarcodeServiceCheques) {
        updating();
        this.prefixBarcodeServiceCheques = prefixBarcodeServiceCheques;
        update();
    }

    public ChartOfAccounts getChartOfAccounts() {
        return chartOfAccounts;
    }

    @org.jetbrains.annotations.NotNull
    public CleanEventsSettings getCleanEventsSettings() {
        return cleanEventsSettings;
    }

    public void setCleanEventsSettings(@org.jetbrains.annotations.NotNull CleanEventsSettings cleanEventsSettings) {
        updating();
        this.cleanEventsSettings = cleanEventsSettings;
        update();
    }

    // Unlike getLegalName, this method does not check the edition before it reads the department
    // from the corporate hierarchy.
    public static String getDepartmentId() {
        return CorporationService.getRMSCorporatedHierarchy()
                .getDepartment().getDepartmentId();
    }

    @org.jetbrains.annotations.NotNull
    public ReportOfQualitySettings getReportOfQualitySettings() {
        return reportOfQualitySettings;
    }

    // Assigns directly, without updating() or update(), as does setDocSettings below.
    public void setReportOfQualitySettings(@org.jetbrains.annotations.NotNull ReportOfQualitySettings reportOfQualitySettings) {
        this.reportOfQualitySettings = reportOfQualitySettings;
    }

    @org.jetbrains.annotations.NotNull
    public DocumentSettings getDocSettings() {
        return docSettings;
    }

    public void setDocSettings(@org.jetbrains.annotations.NotNull DocumentSettings docSettings) {
        this.docSettings = docSettings;
    }

    public BlockPageType getBlockPageType() {
        return blockPageType;
    }

    public void setBlockPageType(BlockPageType blockPageType) {
        updating();
        this.blockPageType = blockPageType;
        update();
    }

    public BackupSettings getBackupSettings() {
        return backupSettings;
    }

    public void setBackupSettings(BackupSettings backupSettings) {
        updating();
        this.backupSettings = backupSettings;
        update();
    }

    // Returns null in the chain edition. Otherwise it returns the department's VAT accumulator
    // account.
    public Account getNdsAccount() {
        return EditionManager.INSTANCE.current().isChain()
                ? null
                : CorporationService.getRMSCorporatedHierarchy().getDepartment().getVatAccumulator();
    }

    public boolean isWarnOnNegativeBalances() {
        return warnOnNegativeBalances;
    }

    public boolean isAllowProcessSalesDocumentsThatBringsToNegativeBalances() {
        return allowProcessSalesDocumentsThatBringsToNegativeBalances;
    }


    // This flag is also set to false at seeding when forTests is true. The setter records the
    // change between updating() and update().
    public void setAllowProcessSalesDocumentsThatBringsToNegativeBalances(boolean flag) {
        updating();
        this.allowProcessSalesDocumentsThatBringsToNegativeBalances = flag;
        update();
    }

    public CafeSessionSettings getCafeSessionSetup() {
        return cafeSessionSetup;
    }

    // Replaces the settings object by plain assignment, without updating() or update().
    public void setCafeSessionSetup(CafeSessionSettings cafeSessionSetup) {
        this.cafeSessionSetup = cafeSessionSetup;
    }

    public CafeSessionOperationalDayAdjustmentSetup getCafeSessionOperationalDayAdjustmentSetup() {
        return cafeSessionOperationalDayAdjustmentSetup;
    }

    public void setCafeSessionOperationalDayAdjustmentSetup(CafeSessionOperationalDayAdjustmentSetup cafeSessionOperationalDayAdjustmentSetup) {
        this.cafeSessionOperationalDayAdjustmentSetup = cafeSessionOperationalDayAdjustmentSetup;
    }

    // The Validatable check runs only the operational-day time check. The local-tax and cheque
    // header/footer checks run only in validateUserInput.
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        validateOperationalDayTimes(info);
    }

    public boolean isCompatibilityWithRKeeper() {
        return compatibilityWithRKeeper;
    }

    public void setCompatibilityWithRKeeper(boolean compatibilityWithRKeeper) {
        updating();
        this.compatibilityWithRKeeper = compatibilityWithRKeeper;
        update();
    }

    public boolean isCompatibilityWith1C() {
        return compatibilityWith1C;
    }

    public void setCompatibilityWith1C(boolean compatibilityWith1C) {
        updating();
        this.compatibilityWith1C = compatibilityWith1C;
        update();
    }

    @Nullable
    public TaxCategory getPrepayTaxCategory() {
        return prepayTaxCategory;
    }

    public void setPrepayTaxCategory(@Nullable TaxCategory prepayTaxCategory) {
        updating();
        this.prepayTaxCategory = prepayTaxCategory;
        update();
    }

    public ProductItemCategory getPrepayItemCategory() {
        return prepayItemCategory;
    }

    public void setPrepayItemCategory(ProductItemCategory prepayItemCategory) {
        updating();
        this.prepayItemCategory = prepayItemCategory;
        update();
    }

    public ProductItemCategory getPaymentItemCategory() {
        return paymentItemCategory;
    }

    public void setPaymentItemCategory(ProductItemCategory paymentItemCategory) {
        updating();
        this.paymentItemCategory = paymentItemCategory;
        update();
    }

    public boolean isRequirePrepayConfirmation() {
        return requirePrepayConfirmation;
    }

    // Assigns directly, without updating() or update(), like the setters that follow for the
    // prepay window and the service-cheque flags.
    public void setRequirePrepayConfirmation(boolean requirePrepayConfirmation) {
        this.requirePrepayConfirmation = requirePrepayConfirmation;
    }

    public boolean isCloseWindowAfterPrepay() {
        return closeWindowAfterPrepay;
    }

    public void setCloseWindowAfterPrepay(boolean closeWindowAfterPrepay) {
        this.closeWindowAfterPrepay = closeWindowAfterPrepay;
    }

    public boolean isPackedStatusOnCookingEnabled() {
        return packedStatusOnCookingEnabled;
    }

    public void setPackedStatusOnCookingEnabled(boolean packedStatusOnCookingEnabled) {
        updating();
        this.packedStatusOnCookingEnabled = packedStatusOnCookingEnabled;
        update();
    }

    public DeliverySettings getDeliverySettings() {
        return deliverySettings;
    }

    // Replaces the delivery settings reference without saving the new object.
    public void setDeliverySettings(DeliverySettings deliverySettings) {
        this.deliverySettings = deliverySettings;
    }

    public boolean isShouldPrintServiceChequeOnOrderStorno() {
        return shouldPrintServiceChequeOnOrderStorno;
    }

    public void setShouldPrintServiceChequeOnOrderStorno(boolean shouldPrintServiceChequeOnOrderStorno) {
        this.shouldPrintServiceChequeOnOrderStorno = shouldPrintServiceChequeOnOrderStorno;
    }

    public boolean isShouldPrintServiceChequeOnPayInPayOut() {
        return shouldPrintServiceChequeOnPayInPayOut;
    }

    public void setShouldPrintServiceChequeOnPayInPayOut(boolean shouldPrintServiceChequeOnPayInPayOut) {
        this.shouldPrintServiceChequeOnPayInPayOut = shouldPrintServiceChequeOnPayInPayOut;
    }

    @org.jetbrains.annotations.NotNull
    public ChequePrintSettings getChequePrintSettings() {
        return chequePrintSettings;
    }

    @org.jetbrains.annotations.NotNull
    public PbxSettings getPbxSettings() {
        return pbxSettings;
    }

    @org.jetbrains.annotations.NotNull
    public TapiSettings getTapiSettings() {
        return tapiSettings;
    }

    public boolean isIncludeNdsInDishPrice() {
        return includeNdsInDishPrice;
    }

    // Assigns directly. validateLocalTaxes reads this flag to decide whether to check the local
    // taxes.
    public void setIncludeNdsInDishPrice(boolean includeNdsInDishPrice) {
        this.includeNdsInDishPrice = includeNdsInDishPrice;
    }

    public boolean isIncomingInvoiceIsInvoiceRequired() {
        return incomingInvoiceIsInvoiceRequired;
    }

    public void setIncomingInvoiceIsInvoiceRequired(boolean incomingInvoiceIsInvoiceRequired) {
        this.incomingInvoiceIsInvoiceRequired = incomingInvoiceIsInvoiceRequired;
    }

    @Nullable
    public CashFlowCategory getPrepayCashFlowCategory() {
        return prepayCashFlowCategory;
    }

    public void setPrepayCashFlowCategory(@Nullable CashFlowCategory prepayCashFlowCategory) {
        this.prepayCashFlowCategory = prepayCashFlowCategory;
    }

    @org.jetbrains.annotations.NotNull
    public Account getDefaultInvoiceRevenueAccount() {
        return defaultInvoiceRevenueAccount;
    }

    // The parameter is annotated as non-null, in keeping with the field's seeded default of the
    // chart's revenues account.
    public void setDefaultInvoiceRevenueAccount(@org.jetbrains.annotations.NotNull Account defaultInvoiceRevenueAccount) {
        updating();
        this.defaultInvoiceRevenueAccount = defaultInvoiceRevenueAccount;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Account getDefaultInvoiceAccountTo() {
        return defaultInvoiceAccountTo;
    }

    public void setDefaultInvoiceAccountTo(@org.jetbrains.annotations.NotNull Account defaultInvoiceAccountTo) {
        updating();
        this.defaultInvoiceAccountTo = defaultInvoiceAccountTo;
        update();
    }

    // May be null. It holds 1,000,000 only on records created by the seeding constructor.
    @Nullable
    public BigDecimal getMaxOpenPriceLimit() {
        return maxOpenPriceLimit;
    }

    public void setMaxOpenPriceLimit(@Nullable BigDecimal maxOpenPriceLimit) {
        updating();
        this.maxOpenPriceLimit = maxOpenPriceLimit;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getMinOpenPriceLimit() {
        return minOpenPriceLimit;
    }

    // The parameter is annotated as non-null. Nothing here compares it with maxOpenPriceLimit.
    public void setMinOpenPriceLimit(@org.jetbrains.annotations.NotNull BigDecimal minOpenPriceLimit) {
        updating();
        this.minOpenPriceLimit = minOpenPriceLimit;
        update();
    }

}
