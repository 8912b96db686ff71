/*
 * A persisted cash register that also acts as a printer and as a cash-drawer source, storing its
 * print settings, fiscal mappings, drawers and book cash balance. Setters wrap each field change
 * between updating() and update(), and the constructors assign every field before the final
 * save(). Printing, X reports, device tests and drawer queries are passed to the cheque printer
 * driver, a linked cash drawer or the agent queue. Line widths fall back from the driver's font
 * width to the configured character count, and then to the driver's default paper width.
 */
package resto.devices;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.devices.agent.InternalCustomerDisplaySettings;
import resto.front.cashdrawer.CashDrawerHolder;
import resto.front.cashdrawer.CashDrawerResult;
import resto.front.cashdrawer.ICashDrawerCommonTask;
import resto.front.print.ChequePrinterDriver;
import resto.front.print.DeviceTestKind;
import resto.front.print.ExecuteDeviceTestTask;
import resto.front.print.MercuryDriver;
import resto.front.print.MstarTKDriver;
import resto.front.print.PrintUtil;
import resto.front.print.cheque.CashRegisterResult;
import resto.front.sessionSettings.CashRegisterCloseEncashmentSetup;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerResources;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Касса-принтер
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields("account")
@XmlRootElement
public class CashRegister extends AgentDevice<ChequePrinterDriver> implements IPrinterDevice, ICashDrawerCommonTask {
    private final static RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Register number used by getNumberFormatted; for example, 3 becomes "№3".
     */
    @XmlElement
    @Updatable
    private int number; // номер
    /**
     * Characters per cheque line. Zero or a negative value makes getPaperWidth fall back to the
     * driver's default paper width.
     */
    @XmlElement
    @Updatable
    private int charCount; // количество символов в строке (на одной строке чека)
    /**
     * hasSerialNumber tests this field for null, and getSerialNumberFormatted prints a null here
     * as "S/N:null".
     */
    @XmlElement
    @DefaultNull
    // серийный номер устройства
    private String serialNumber;

    // состояние связи с кассой
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CashRegisterConnectingStatus status = CashRegisterConnectingStatus.DISCONNECTED;

    @Updatable
    @DefaultNull
    @Nullable
    private String externalDeviceDescription; //поле для хранения внешнего описания устройства

    // печатать все позиции чека, а не только сумму в налоговые категории
    @XmlElement
    @Updatable
    @DefaultBool(true)
    private boolean fullCheque = true;

    // версия протокола ОФД
    @XmlElement
    @Updatable
    @DefaultString("")
    private String ofdProtocolVersion;

    // печатать НДС на чеке
    @XmlElement
    @Updatable
    @DefaultBool(false)
    private boolean printNds;

    // Проверять выбивание чеков кассы
    @XmlElement
    @Updatable
    @DefaultBool(false)
    private boolean checkCashDrawer;

    @Updatable
    @DefaultBool(true)
    private boolean printChange = true;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CashRegisterCloseEncashmentSetup closeEncashmentSetup = CashRegisterCloseEncashmentSetup.FULLANDPAYIN;

    /**
     * Book cash balance. It is read through DecimalUtils.guardNulls and changed only through
     * setBookCash or addToCash.
     */
    @XmlElement
    private BigDecimal bookCash;

    // Печатать номер заказа
    @XmlElement
    @Updatable
    @DefaultBool(true)
    private boolean printOrderNumber = true;

    // Подключить покупательский дисплей
    @Updatable
    @DefaultBool(false)
    private boolean useCustomerDisplay;

    // Настройки покупательского дисплея
    @Updatable
    @DefaultNull
    @Nullable
    InternalCustomerDisplaySettings customerDisplaySettings;

    /**
     * Linked cash drawers. Only the first entry is asked for drawer status, and an empty list
     * sends the query to the driver instead. The constructors and setCashDrawers keep the exact
     * list reference they are given.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<CashDrawerHolder> cashDrawers = new ArrayList<>();

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<PaymentTypeToRegisterIdMapping> paymentTypeToRegisterIdMappings = new ArrayList<>();

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<FiscalRegisterPaymentTypeInfo> fiscalRegisterPaymentTypeInfo = new ArrayList<>();


    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<TaxCategoryToTaxItemMapping> taxCategoryToTaxItemMapping = new ArrayList<>();

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<FiscalRegisterTaxItem> taxItems = new ArrayList<>();

    @Updatable
    @DefaultNull
    @Nullable
    private SettlementPlace commonSettlementPlace;

    @Updatable
    @DefaultNull
    @Nullable
    private SettlementPlace deliveryByCourierSettlementPlace;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CashRegister() {
    }

    /**
     * Both constructors assign the settings first and call save() last, so the saved entity
     * carries them. The lists passed in are stored as given, not copied.
     */
    @SuppressWarnings("UnusedDeclaration")
    public CashRegister(Guid agentId, Guid deviceId, ChequePrinterDriver driver, String friendlyName, int number, int charCount,
                        boolean fullCheque, boolean printNds, List<CashDrawerHolder> cashDrawers, boolean checkCashDrawer) {
        super(agentId, deviceId, driver, friendlyName);
        this.number = number;
        this.charCount = charCount;
        this.fullCheque = fullCheque;
        this.printNds = printNds;
        this.cashDrawers = cashDrawers;
        this.checkCashDrawer = checkCashDrawer;
        save();
    }

    /**
     * This variant takes a localized resource id instead of a friendly name and allows a null
     * agent id; both go to the parent constructor.
     */
    public CashRegister(@Nullable Guid agentId, LocalizedMessages resourceId, Guid deviceId, ChequePrinterDriver driver, int number, int charCount,
                        boolean fullCheque, boolean printNds, List<CashDrawerHolder> cashDrawers, boolean checkCashDrawer) {
        super(agentId, resourceId, deviceId, driver);
        this.number = number;
        this.charCount = charCount;
        this.fullCheque = fullCheque;
        this.printNds = printNds;
        this.cashDrawers = cashDrawers;
        this.checkCashDrawer = checkCashDrawer;
        save();
    }

    // Implemented abstract methods ------------------------------------------------------------------------------------

    @Override
    public boolean isAgentDevice() {
        // Whether this register runs through an agent is decided entirely by its driver.
        return getDriver().isAgentDriver();
    }


    // Getters ---------------------------------------------------------------------------------------------------------

    public int getNumber() {
        return number;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean hasSerialNumber() {
        return serialNumber != null;
    }

    /**
     * Both status getters return the same field. It starts as DISCONNECTED, and setStatus is
     * declared to take a non-null value.
     */
    @Nullable
    public CashRegisterConnectingStatus getStatusNullable() {
        return status;
    }

    @org.jetbrains.annotations.NotNull
    public CashRegisterConnectingStatus getStatus() {
        return status;
    }

    // Setters ---------------------------------------------------------------------------------------------------------

    public void setStatus(@org.jetbrains.annotations.NotNull CashRegisterConnectingStatus status) {
        // Every setter here uses the same sequence: updating() before the assignment and update()
        // after it.
        updating();
        this.status = status;
        update();
    }

    @Nullable
    public String getExternalDeviceDescription() {
        return externalDeviceDescription;
    }

    public void setExternalDeviceDescription(@Nullable String externalDeviceDescription) {
        updating();
        this.externalDeviceDescription = externalDeviceDescription;
        update();
    }

    // Modifying methods -----------------------------------------------------------------------------------------------

    public void setSerialNumber(String serialNumber) {
        // чтобы избежать лишних вызовов
        if (!serialNumber.equals(this.serialNumber)) {
            // The argument must not be null, because equals is called on it. A stored null
            // compared with any new value counts as a change and triggers the update.
            updating();
            this.serialNumber = serialNumber;
            update();
        }
    }

    /**
     * Returns the live list, so changes made through it do not go through updating() and update().
     */
    public List<CashDrawerHolder> getCashDrawers() {
        return cashDrawers;
    }

    public void setCashDrawers(List<CashDrawerHolder> cashDrawers) {
        updating();
        this.cashDrawers = cashDrawers;
        update();
    }

    // Complex modifying methods ---------------------------------------------------------------------------------------

    public void doXReport(Callback<? super CashRegisterResult> callback) {
        // The driver receives this register as well as the callback, and the report result arrives
        // through the callback.
        getDriver().doXReport(callback, this);
    }

    @Override
    public String getDeviceName() {
        return "CashRegister";
    }

    @Override
    public void detachAndMarkDeleted() {
        // взять все группы, все кассы которых указывают на данную кассу, - выставить касса в null
        for (Group g : RestoServiceLocator.get(EntityManager.class).getAll(Group.class)) {
            // equals is called on this register rather than on the group's value, so groups with
            // no register are skipped without error.
            if (this.equals(g.getCashRegister())) {
                g.setCashRegister(null);
            }
        }

        // т.к. CashRegister ещё и IPrinter
        PrinterDevice.processPrinterDeleted(this);

        // markDeleted runs last, after the groups are cleared and the printer-deletion handling
        // has finished.
        markDeleted();
    }

    @Override
    public void print(String text, Callback<AgentOkResult> callback) {
        // The text is fitted to the font-2 width before the "<f2>" prefix is added, so the prefix
        // does not count toward the width. The debug log shows the fitted text without the prefix.
        text = PrintUtil.adjustTextWidth(text, getFont2Width());
        getDriver().print("<f2>" + text, callback, getAgentId(), getId());

        if (LOG.isDebugEnabled()) {
            LOG.debug("Send text to cashregister-printer " + getName() + "\n" + text);
        }
    }

    @Override
    public void executeDeviceTest(Callback<AgentOkResult> callback, DeviceTestKind testKind) {
        // The test is queued for this register's agent as a task carrying the device id and test
        // kind, and the outcome is delivered through the callback.
        AgentQueue.getInstance().putTask(getAgentId(), new ExecuteDeviceTestTask(getId(), testKind), callback);
    }

    @Override
    public void getCashDrawerStatus(Callback<? super CashDrawerResult> callback) {
        if (!cashDrawers.isEmpty()) {
            // Only the first drawer is queried, even when several are linked.
            cashDrawers.get(0).getCashDrawerDevice().getCashDrawerStatus(callback);
            return;
        }
        // нет отдельных денежных ящиков - статус запрашивается у драйвера кассы
        getDriver().getCashDrawerStatus(callback, this);
    }

    @Override
    public int getFont0Width() {
        return getWidth(getDriver().getFont0Width());
    }

    @Override
    public int getFont1Width() {
        return getWidth(getDriver().getFont1Width());
    }

    @Override
    public int getFont2Width() {
        return getWidth(getDriver().getFont2Width());
    }

    private int getWidth(int driverWidth) {
        // Example: a driver font width of 0, with charCount 0 and a driver default of 42, gives
        // 42. A driver font width of 32 is used as is.
        return driverWidth > 0 ? driverWidth : getPaperWidth();
    }

    // Complex getters -------------------------------------------------------------------------------------------------

    /**
     * Количество символов в строке на данном принтере
     *
     * @return либо заданное количество, либо значение драйвера по умолчанию
     */
    public int getPaperWidth() {
        // Example: charCount 48 gives 48 whatever the driver reports, while charCount 0 gives the
        // driver's default paper width.
        return charCount > 0 ? charCount : getDriver().getDefaultPaperWidth();
    }

    public boolean isFullCheque() {
        return fullCheque;
    }

    public String getOfdProtocolVersion() {
        return ofdProtocolVersion;
    }

    public void setOfdProtocolVersion(String ofdProtocolVersion) {
        updating();
        this.ofdProtocolVersion = ofdProtocolVersion;
        update();
    }

    public boolean isPrintNds() {
        return printNds;
    }

    public void setPrintNds(boolean printNds) {
        updating();
        this.printNds = printNds;
        update();
    }

    public boolean isCheckCashDrawer() {
        return checkCashDrawer;
    }

    public void executeDeviceTest(Callback<AgentOkResult> callback) {
        // Эти драйверы не умеют x-отчет
        if (getDriver() instanceof MercuryDriver || getDriver() instanceof MstarTKDriver) {
            // These two drivers get a printed test page made of a row of asterisks, the driver
            // name and a localized message. Every other driver gets an X report, with the same
            // callback in both paths.
            String text = "****************************************\n"
                    + getDriver().getDriverName() + LocalizationUtil.getMessage(RestoServerResources.CashRegister_DeviceTest);
            print(text, callback);
        } else {
            doXReport(callback);
        }
    }

    public boolean isPrintOrderNumber() {
        return printOrderNumber;
    }

    public void setPrintOrderNumber(boolean printOrderNumber) {
        updating();
        this.printOrderNumber = printOrderNumber;
        update();
    }

    public boolean isUseCustomerDisplay() {
        return useCustomerDisplay;
    }

    public void setUseCustomerDisplay(boolean useCustomerDisplay) {
        this.updating();
        this.useCustomerDisplay = useCustomerDisplay;
        this.update();
    }

    public CashRegisterCloseEncashmentSetup getCloseEncashmentSetup() {
        return closeEncashmentSetup;
    }

    public void setCloseEncashmentSetup(CashRegisterCloseEncashmentSetup closeEncashmentSetup) {
        this.updating();
        this.closeEncashmentSetup = closeEncashmentSetup;
        this.update();
    }

    public BigDecimal getBookCash() {
        // The stored field may be null, and the value passes through DecimalUtils.guardNulls
        // before it is returned.
        return DecimalUtils.guardNulls(bookCash);
    }

    public void setBookCash(BigDecimal bookCash) {
        updating();
        this.bookCash = bookCash;
        update();
    }

    public void addToCash(BigDecimal diff) {
        // Adds diff to the current balance and stores the sum through setBookCash, so updating()
        // and update() run once. Example: a balance of 100.00 and a diff of -15.50 give 84.50.
        this.setBookCash(DecimalUtils.guardNulls(getBookCash()).add(DecimalUtils.guardNulls(diff)));
    }

    public String getSerialNumberFormatted() {
        return CashRegister.formatSerialNumber(serialNumber);
    }

    public String getNumberFormatted() {
        return CashRegister.formatNumber(number);
    }

    public List<PaymentTypeToRegisterIdMapping> getPaymentTypeToRegisterIdMappings() {
        // The mapping lists are returned and stored by reference, like the cash drawer list.
        return paymentTypeToRegisterIdMappings;
    }

    public void setPaymentTypeToRegisterIdMappings(List<PaymentTypeToRegisterIdMapping> paymentTypeToRegisterIdMappings) {
        this.updating();
        this.paymentTypeToRegisterIdMappings = paymentTypeToRegisterIdMappings;
        this.update();
    }
    public List<FiscalRegisterPaymentTypeInfo> getFiscalRegisterPaymentTypeInfo() {
        return fiscalRegisterPaymentTypeInfo;
    }

    public void setFiscalRegisterPaymentTypeInfo(List<FiscalRegisterPaymentTypeInfo> fiscalRegisterPaymentTypeInfo) {
        this.updating();
        this.fiscalRegisterPaymentTypeInfo = fiscalRegisterPaymentTypeInfo;
        this.update();
    }

    // Static ----------------------------------------------------------------------------------------------------------

    public static String formatNumber(int number) {
        // Example: 7 gives "№7".
        return "№" + number;
    }

    public static String formatSerialNumber(String serialNumber) {
        // Example: "A123" gives "S/N:A123", and a null serial number gives "S/N:null" through
        // string concatenation.
        return "S/N:" + serialNumber;
    }
}
