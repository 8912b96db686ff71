/*
 * Persisted configuration of a group of restaurant sections. It holds the group's cash register,
 * terminals, system printer, cooking-place printer maps, fiscal point-of-sale and section
 * overrides, tax settings, excluded payment and order types, and related flags. Derived views such
 * as the group's tables and stores are built on each call by walking the sections set. Available
 * cash registers and printers are fetched from the EntityManager through RestoServiceLocator. Many
 * mutators wrap the change in updating() before and update() after, and both public constructors
 * end with save(). Other setters, and every fiscal-override and section-map method, assign
 * directly without that bracket.
 */
package resto.config;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderType;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.EntityList;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.IgnoreParseError;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.CashRegister;
import resto.devices.IPrinterDevice;
import resto.devices.PrinterDevice;
import resto.devices.Terminal;
import resto.front.payment.PaymentType;
import resto.front.print.PrinterChain;
import resto.front.setup.PreliminaryCookedProductsSettings;
import resto.localization.LocalizedMessages;

/**
 * ГРУППА ГОСТИНОЙ
 * 
 * Группа, содержащая несколько секций гостиной.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields("pointOfSaleId")
public class Group extends LocalizableNamePersistedEntity implements DepartmentableEntity {
    
    /**
     * Подразделение
     */
	@Updatable
    @DefaultNull	
	private DepartmentEntity department;
	
	/**
	 * Основная касса для этой группы
	 */
	@Updatable
	private CashRegister cashRegister;

	/**
	 * Основной терминал группы
	 */
	@Updatable
	@DefaultNull
	private Terminal mainTerminal;

	/**
	 * Резервные терминалы группы
	 */
	@NotNull
	@Updatable
	@org.jetbrains.annotations.NotNull
	private final List<Terminal> standbyTerminals = new ArrayList<>();

	/**
	 * Service mode of the group, which may be null; isFastFoodMode compares it to FAST_FOOD and so
	 * returns false when it is null.
	 */
	@Updatable
	@DefaultNull
	private GroupServiceMode serviceMode;

	/**
	 * Holds whatever PrinterChain.getMainPrinter returned for the device passed to
	 * setDefaultPrinter, not necessarily that device itself.
	 */
	@Updatable
	/**
	 * Oсновной принтер (системная печать -- выводить кассовые чеки на этот принтер).
	 */
	@IgnoreParseError
	private IPrinterDevice defaultPrinter; 
		
	/**
	 * A HashSet, so adding the same section twice keeps one entry, and iteration order is
	 * unspecified. getTables and getUsedStores read it.
	 */
	@OldName("restorauntSections")
	@NotNull
	@Updatable
	@org.jetbrains.annotations.NotNull
	private final Set<RestaurantSection> restaurantSections = new HashSet<>();
	
	@Updatable
	@DefaultBool(false)
	private final boolean askCashierForMultiCashRegisterPayment = false;
	
	/**
	 * Printer settings per cooking-place type. The getter returns this live map, and
	 * addDefaultCookingPlace replaces any existing entry for the same type.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Map<CookingPlaceType, CookingPlaceTypeSettings> defaultCookingPlaceMap = Maps.newHashMap();

	/**
	 * Per-product cooking-place settings that take the place of the type defaults. The setter
	 * stores the caller's map itself, so the caller and the group share it afterwards.
	 */
	@Updatable
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Map<Product, CookingPlaceTypeSettings> cookingPlaceOverride = Maps.newHashMap();
	
	/**
	 * Starts as UNSPECIFIED rather than null.
	 */
	@Updatable
	@NotNull
	@org.jetbrains.annotations.NotNull
	private FiscalGroupOverrideType allowOverrideFiscalGroup = FiscalGroupOverrideType.UNSPECIFIED;
	
	/**
	 * Переопределение пунктов продажи по типам мест приготовления
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Map<CookingPlaceType, List<PointOfSale>> fiscalGroupOverride = Maps.newHashMap();

	/**
	 * Таксировка на пункты продаж в зависимости от типа заказа
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Map<OrderType, List<PointOfSale>> fiscalGroupOverrideByOrderType = Maps.newHashMap();

	/**
	 * Настройки систем налогообложения группы
	 */
	@Updatable
	@NotNull
	@org.jetbrains.annotations.NotNull
	private TaxationSystemsSettings taxationSystemsSettings = new TaxationSystemsSettings();

	/**
	 * Номера фискальных секций по типам мест приготовления
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Map<CookingPlaceType, Integer> fiscalSectionMap = new HashMap<>();

	/**
	 * The group's default table, kept under an earlier field name so older data still loads.
	 */
	@OldName("defaultFastFoodTable")
	@Updatable
	private Table defaultTable;

	@Updatable
	@DefaultBool(false)
	private boolean hidePrintedDeletedProducts = false;
	
	@Updatable
	@DefaultNull
	private PaymentType defaultPaymentType;

	/**
	 * May be null. Writers call initPointsOfSale first, and getPointsOfSale substitutes an empty
	 * set, so neither fails on null.
	 */
	@DefaultNull
	private Set<PointOfSale> pointsOfSale = Sets.newHashSet();
	
	/**
	 * Location identifier kept as a string, "0" unless set.
	 */
	@Updatable
	@DefaultString("0")
	private String locationId = "0";

	/**
	 * Payment types excluded for this group. The getter hands out this set itself, not a copy.
	 */
	@Updatable
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Set<PaymentType> excludedPaymentTypes = Sets.newHashSet();

	/**
	 * Order types excluded for this group, also returned live by its getter.
	 */
	@Updatable
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Set<OrderType> excludedOrderTypes = Sets.newHashSet();

	@Updatable
	@DefaultNull
	private TableServiceSettings tableServiceSettings = new TableServiceSettings();

	@Updatable
	@DefaultBool(false)
	private boolean servicePrintOnOrderExit = false;
	
	@Updatable
	@DefaultBool(false)
	private boolean printArticleOnCheque = false;

	@Updatable
	@DefaultBool(false)
	private boolean useTerminalMenu = false;

	@Updatable
	@DefaultNull
	private PreliminaryCookedProductsSettings preliminaryCookedProductsSettings;

	@Updatable
	@DefaultNull
	private Group preliminaryCookedProductsMasterGroup;

	/**
	 * Customer search mode, ALL unless set.
	 */
	@Updatable
	@DefaultNull
	private CustomerSearchMode searchMode = CustomerSearchMode.ALL;

	@Updatable
	@DefaultBool(false)
	private boolean isTabMode = false;

	/**
	 * Protected no-argument constructor. Every field keeps its declared initializer and no save()
	 * is made.
	 */
	@ConstructorWithoutArgs(publicInSharp = true) 
	protected Group() {
	}
	
	/**
	 * Passes an empty name to the base entity. It assigns the mode before save() so the first
	 * saved state already carries it.
	 */
	public Group(Guid id, GroupServiceMode serviceMode) 
	{
		super(id, "");
		this.serviceMode = serviceMode;
		save();
	}

	/**
	 * Same as the other constructor, but the name comes from a localized resource.
	 */
	public Group(Guid id, LocalizedMessages resourceId, GroupServiceMode serviceMode) {
		super(id, resourceId);
		this.serviceMode = serviceMode;
		save();
	}

    @Override
    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public void setDepartment(@Nullable DepartmentEntity department) {
        this.department = department;
    }

	/**
	 * Основная касса для этой группы
	 */
	public CashRegister getCashRegister() {
		return cashRegister;
	}

	/**
	 * Все кассы в системе
	 */
	public List<CashRegister> getAvailableCashRegisters()	{	
		// Returns every cash register known to the EntityManager, not only this group's own
		// register.
		return RestoServiceLocator.get(EntityManager.class).getAllCopy(CashRegister.class);	
	}	

	/**
	 * Все столики во всех секциях группы
	 */
	public EntityList<Table> getTables() {
		// Appends each section's tables in set iteration order, so the order of the list is
		// unspecified. A group with no sections yields an empty list.
		EntityList<Table> result = new EntityList<>();
		for (RestaurantSection section : restaurantSections)
			result.addAll(section.getTables());
		return result;
	}

	/**
	 * Все принтеры по системе
	 */
	public List<PrinterDevice> getAvailablePrinters() {
		return RestoServiceLocator.get(EntityManager.class).getAllCopy(PrinterDevice.class);
	}

	@Override
	protected String toStringOverride() {
		// With no cash register the output ends in "cashRegister={null}"; otherwise the register's
		// defaultToString() is embedded.
		return String.format("{%s, cashRegister={%s}}", super.toStringOverride(), cashRegister==null?null:cashRegister.defaultToString());
	}

	/**
	 * Склады по умолчанию всех секций группы
	 */
	public Set<Store> getUsedStores() {
		// Collecting into a set means sections that share a default store contribute it once. A
		// section without a store adds a single null entry, which HashSet allows.
		Set<Store> result = new HashSet<>();
		for (RestaurantSection section : restaurantSections)
			result.add(section.getDefaultStore());
		return result;
	}

	public void addRestorauntSection(RestaurantSection section)	
	{
		updating();
		restaurantSections.add(section);
		// Sets the back-reference so the section points to this group as well as being held in its
		// set.
		section.setGroup(this);
		update();
	}

	/**
	 * Секции гостиной, входящие в группу
	 */
	public Collection<RestaurantSection> getRestaurantSections() {
		// A read-only view backed by the live set, so it reflects later additions. Callers must
		// add sections through addRestorauntSection.
		return Collections.unmodifiableCollection(restaurantSections);
	}

	/**
	 * Заменяет все секции группы переданными
	 */
	@Deprecated
	public void setRestaurantSections(Collection<RestaurantSection> restaurantSections)	{
		// Unlike addRestorauntSection, this does not call setGroup on the incoming sections. It
		// clears the set before copying them in.
		updating();
		this.restaurantSections.clear();
		this.restaurantSections.addAll(restaurantSections);
		update();
	}

	public boolean getHidePrintedDeletedProducts() {
		return hidePrintedDeletedProducts;
	}

	public void setHidePrintedDeletedProducts(boolean val) {
		this.hidePrintedDeletedProducts = val;
	}

	/**
	 * Устанавливаем кассу
	 */
	public void setCashRegister(CashRegister cashRegister) {
		updating();
		this.cashRegister = cashRegister;
		update();
	}

	/**
	 * Устанавливаем системный принтер
	 */
	public void setDefaultPrinter(IPrinterDevice defaultPrinter) {
		updating();
		// Stores the result of PrinterChain.getMainPrinter, so getDefaultPrinter may return a
		// different device from the one passed here.
		this.defaultPrinter = PrinterChain.getMainPrinter(defaultPrinter);
		update();
	}

	/**
	 * Системный принтер
	 */
	public IPrinterDevice getDefaultPrinter() {
		return defaultPrinter;
	}

	/**
	 * Возвращает отображение для распределения принтеров по умолчанию
	 */
	@org.jetbrains.annotations.NotNull
	public Map<CookingPlaceType, CookingPlaceTypeSettings> getDefaultCookingPlaceMap() {
		return defaultCookingPlaceMap;
	}

	public void addDefaultCookingPlace(CookingPlaceType placeType, CookingPlaceTypeSettings cookingPlaceTypeSettings) {
		updating();
		defaultCookingPlaceMap.put(placeType, cookingPlaceTypeSettings);
		update();
	}

	public void removeDefaultCookingPlace(CookingPlaceType cookingPlaceType) {
		updating();
		defaultCookingPlaceMap.remove(cookingPlaceType);
		update();
	}

	/**
	 * Возвращает отображение, для распределения принтеров по конкретным позициям
	 */
	@org.jetbrains.annotations.NotNull
	public Map<Product, CookingPlaceTypeSettings> getCookingPlaceOverride() {
		return cookingPlaceOverride;
	}

	public void setCookingPlaceOverride(Map<Product, CookingPlaceTypeSettings> cookingPlaceOverride) {
		updating();
		// Replaces the whole map reference rather than merging entries into the current map.
		this.cookingPlaceOverride = cookingPlaceOverride;
		update();
	}
	
	
	private void initPointsOfSale() {
		// Lazily creates the set, because the field can be null.
		if(pointsOfSale == null) {
			pointsOfSale = Sets.newHashSet();
		}
	}
	
	@org.jetbrains.annotations.NotNull
	public Set<PointOfSale> getPointsOfSale() {
		// Returns a read-only view of the live set, or an empty set when the field is null.
		return Collections.unmodifiableSet((pointsOfSale == null ? Sets.newHashSet() : pointsOfSale));
	}
	
	public void addPointOfSale(PointOfSale pointOfSale) 
	{
		updating();
		// Must run before add, since pointsOfSale may still be null here.
		initPointsOfSale();
		pointsOfSale.add(pointOfSale);
		update();
	}
	
	@Deprecated
	public void setPointsOfSale(Collection<PointOfSale> pointsOfSale) {
		updating();
		initPointsOfSale();
		this.pointsOfSale.clear();
		this.pointsOfSale.addAll(pointsOfSale);
		update();
	}

	public boolean isFastFoodMode() 
	{
		// Reads the mode through getServiceMode, so a null mode simply gives false.
		return getServiceMode() == GroupServiceMode.FAST_FOOD;
	}

	public GroupServiceMode getServiceMode() 
	{
		return serviceMode;
	}

	public void setServiceMode(GroupServiceMode serviceMode) 
	{
		this.serviceMode = serviceMode;
	}

	public boolean hasCashRegister()
	{
		return cashRegister != null;
	}
	
	public Table getDefaultTable() {
		return defaultTable;
	}
	
	public void setDefaultTable(Table defaultTable) {
		updating();
		this.defaultTable = defaultTable;
		update();
	}
	
	public String getLocationId() {
		return locationId;
	}
	
	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}
	
	public PaymentType getDefaultPaymentType() {
		return defaultPaymentType;
	}

	public void setDefaultPaymentType(PaymentType defaultPaymentType) {
		this.defaultPaymentType = defaultPaymentType;
	}
	
	public FiscalGroupOverrideType getAllowOverrideFiscalGroup() {
		return allowOverrideFiscalGroup;
	}
	
	public void setAllowOverrideFiscalGroup(FiscalGroupOverrideType allowOverrideFiscalGroup) {
		this.allowOverrideFiscalGroup = allowOverrideFiscalGroup;
	}
	
	public ImmutableMap<CookingPlaceType, List<PointOfSale>> getFiscalGroupOverride() {
		// ImmutableMap.copyOf is a shallow copy. The map itself cannot change, but the lists in it
		// are the group's own lists.
		return ImmutableMap.copyOf(fiscalGroupOverride);
	}

    /**
     * Gets or creates the list for the type, then appends to it. Duplicates are kept, so two calls
     * with the same type and point of sale leave a list of two equal entries. Returns the point of
     * sale it was given.
     */
    public PointOfSale addFiscalGroupOverride(CookingPlaceType cookingPlaceType, PointOfSale p) {
        List<PointOfSale> list = fiscalGroupOverride.get(cookingPlaceType);
        if (list == null) {
            list = new ArrayList<>();
            fiscalGroupOverride.put(cookingPlaceType, list);
        }
        list.add(p);
        return p;
    }

	public void addFiscalGroupOverrides(Map<CookingPlaceType, List<PointOfSale>> fiscalPointOrdinal) {
		// putAll replaces whole lists per key rather than merging them. If type A maps to [p1] and
		// the argument maps A to [p2], A ends up with only [p2].
		fiscalGroupOverride.putAll(fiscalPointOrdinal);
	}

	public void clearFiscalGroupOverride() {
		fiscalGroupOverride.clear();
	}

	public ImmutableMap<OrderType, List<PointOfSale>> getFiscalGroupOverrideByOrderType() {
		return ImmutableMap.copyOf(fiscalGroupOverrideByOrderType);
	}

	/**
	 * Like addFiscalGroupOverrides: the lists in the argument replace any existing list for the
	 * same order type.
	 */
	public void addFiscalGroupOverridesByOrderType(Map<OrderType, List<PointOfSale>> fiscalPointOrdinal) {
		fiscalGroupOverrideByOrderType.putAll(fiscalPointOrdinal);
	}

	public void clearFiscalGroupOverrideByOrderType() {
		fiscalGroupOverrideByOrderType.clear();
	}

	@org.jetbrains.annotations.NotNull
	public Map<CookingPlaceType, Integer> getFiscalSectionMap() {
		// Returns an unmodifiable copy, so changes must go through addFiscalSectionMap and
		// clearFiscalSectionMap.
		return ImmutableMap.copyOf(fiscalSectionMap);
	}

	public void addFiscalSectionMap(Map<CookingPlaceType, Integer> maps) {
		// An incoming section number overwrites the existing one for the same cooking-place type.
		fiscalSectionMap.putAll(maps);
	}

	public void clearFiscalSectionMap() {
		fiscalSectionMap.clear();
	}

	@Nullable
	public TaxationSystemsSettings getTaxationSystemsSettings() {
		// Starts as an empty TaxationSystemsSettings, but the setter accepts null, so callers must
		// handle a null result.
		return taxationSystemsSettings;
	}

	public void setTaxationSystemsSettings(@Nullable TaxationSystemsSettings taxationSystemsSettings) {
		this.taxationSystemsSettings = taxationSystemsSettings;
	}

	public Set<PaymentType> getExcludedPaymentTypes() {
		return excludedPaymentTypes;
	}

	public void setExcludedPaymentTypes(Set<PaymentType> excludedPaymentTypes) {
		this.excludedPaymentTypes = excludedPaymentTypes;
	}

	@org.jetbrains.annotations.NotNull
	public Set<OrderType> getExcludedOrderTypes() {
		return excludedOrderTypes;
	}

	public void setExcludedOrderTypes(@org.jetbrains.annotations.NotNull Set<OrderType> excludedOrderTypes) {
		this.excludedOrderTypes = excludedOrderTypes;
	}

	public boolean isUseTerminalMenu() {
		return useTerminalMenu;
	}

	public Group getPreliminaryCookedProductsMasterGroup() {
		return preliminaryCookedProductsMasterGroup;
	}

	public void setPreliminaryCookedProductsMasterGroup(Group preliminaryCookedProductsMasterGroup) {
		this.preliminaryCookedProductsMasterGroup = preliminaryCookedProductsMasterGroup;
	}

	public PreliminaryCookedProductsSettings getPreliminaryCookedProductsSettings() {
		return preliminaryCookedProductsSettings;
	}

	public void setPreliminaryCookedProductsSettings(PreliminaryCookedProductsSettings preliminaryCookedProductsSettings) {
		this.preliminaryCookedProductsSettings = preliminaryCookedProductsSettings;
	}

	public CustomerSearchMode getSearchMode() {
		return searchMode;
	}

	public void setSearchMode(CustomerSearchMode searchMode) {
		this.searchMode = searchMode;
	}

	@org.jetbrains.annotations.NotNull
	public List<Terminal> getStandbyTerminals() {
		// Returns the live, mutable list, so callers change the group's standby terminals
		// directly.
		return standbyTerminals;
	}

	@Nullable
	public Terminal getMainTerminal() {
		return mainTerminal;
	}

	public void setMainTerminal(@Nullable Terminal mainTerminal) {
		this.mainTerminal = mainTerminal;
	}
}
