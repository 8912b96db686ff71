/*
 * Defines a menu-change document whose items set, for chosen departments, a product's (and
 * optionally a size's) price, inclusion in the menu, per-category prices, tax category and flags.
 * Each save goes through processSaveOrUpdate, which fills in missing departments outside the chain
 * edition and rebuilds the stored department sets and summary. onBeforeUserSave runs the date,
 * same-day, schedule, category and permission checks before handing over to the base class.
 * Processing turns every item into one PriceListItem per department and inserts it into
 * PriceListTable. Reprocessing reconciles the stored entries by PriceListItemKey, undo deletes
 * every entry the document owns, and the nested loader limits which documents are loaded from the
 * database and how they are updated.
 */
package resto.chain.menu;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.documents.AbstractDocumentListRecord;
import resto.back.documents.CachedSwitchable;
import resto.back.documents.Document;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.ProcessableDocument;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeConstants;
import resto.back.store.TaxCategory;
import resto.back.timetable.ConflictAwareTimeTable;
import resto.back.timetable.KeyedTimeTableItem;
import resto.back.timetable.TimeTableItem;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.dao.PriceListItemDao;
import resto.chain.menu.dao.PriceListTable;
import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.AsyncEntityManager;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.DateBeforePeriodStartException;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.hibernate.HibernateUtil;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.RevisionIncrementMode;
import resto.db.loaders.TimestampedEntityLoader;
import resto.db.upgrade.helpers.TreeMenuChangeDocumentItemMerged;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.ServiceMethodCaller;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.PeriodScheduleInfo;
import resto.validate.ValidationContext;
import resto.validate.ValidationInfo;
import resto.validate.ValidationWarning;

/**
 * Документ изменения древовидного меню
 */
@Entity
@RootCachedEntity(loader = TreeMenuChangeDocument.TreeMenuChangeDocumentLoader.class)
@Access(AccessType.FIELD)
public class TreeMenuChangeDocument extends ProcessableDocument<TreeMenuChangeDocumentItem> implements KeyedTimeTableItem<TreeMenuChangeDocument> {

    /**
     * Максимальное количество строк с конфликтами для вывода в логе.
     */
    private static final int MAX_LINES_IN_LOG = 50;
    /**
     * Used in two places: MAX_SPAM * 10 = 100 bounds the conflicting items described in
     * assertNoScheduleIntersections, and MAX_SPAM bounds the departments abbreviated in the log
     * text of assertNoDocumentWithSameDate.
     */
    private static final int MAX_SPAM = 10; // Количество позиций для отображения в конфликтующих сообщениях
    /**
     * Максимальное количество сокращённо описываемых в поле DocumentSummary позиций
     */
    private static final int MAX_PRODUCTS_IN_DOCUMENT_SUMMARY = 50;

    /**
     * Shared by the reprocessing warning and debug messages and by the loader's debug message
     * about delete-plus-save updates.
     */
    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Persisted through the XML-serializable Hibernate type. Only updateDepartments writes this
     * field, on each processSaveOrUpdate, while getDepartments() recomputes the set from items
     * every time it is called.
     */
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "TreeMenuChangeDocument"),
                    @Parameter(name = "fieldName", value = "departments")
            }
    )

    /**
     * Подразделения, для которых задействована номенклатура, изменённая в документе.
     * Собирается из поля items.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<DepartmentEntity> departments = new HashSet<>();

    /**
     * Written only by updateIncludedDepartments during processSaveOrUpdate and read only through
     * getIncludedDepartments, so it reflects the items as they were at the last save, not items
     * added since.
     */
    @Type(
    type = "resto.db.hibernate.type.XMLSerializableType",
    parameters = {
            @Parameter(name = "className", value = "TreeMenuChangeDocument"),
            @Parameter(name = "fieldName", value = "includedDepartments")
    }
)

    /**
     * Подразделения, для которых задействована номенклатура, включённая в меню документом.
     * Собирается из поля items.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<DepartmentEntity> includedDepartments = new HashSet<>();

    /**
     * Stored as a text column with an empty-string default. updateDocumentSummary rebuilds it on
     * each save; addItem does not touch it.
     */
    @DefaultString("")
    @Type(type = "text")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String documentSummary = "";

    /**
     * Free optional label with no logic attached; null when unset.
     */
    @DefaultNull
    @Nullable
    private String shortName;

    /**
     * Hibernate cascades every operation and deletes orphans, so removing an item from this list
     * (as mergeItems does) removes its row on save. Rows load eagerly, sorted by item number
     * through NumComparator.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "document")
    @Cascade(value = {org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<TreeMenuChangeDocumentItem> items = new ArrayList<>();

    /**
     * May be null. Every decision uses Boolean.TRUE.equals, so null acts as false there. When
     * true, processing cancels earlier unscheduled entries in the document's departments,
     * scheduled documents are refused, partial reprocessing is off and any other processed
     * document on the same day is a conflict.
     */
    @DefaultBool(false)
    private Boolean deletePreviousMenu;

    /**
     * Null means an unscheduled document. A non-null schedule enables the intersection check,
     * blocks deletePreviousMenu and takes part in header equality and in the same-day conflict
     * grouping.
     */
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "TreeMenuChangeDocument"),
                    @Parameter(name = "fieldName", value = "schedule")
            }
    )
    @DefaultNull
    @Nullable
    private PeriodScheduleInfo schedule;

    /**
     * Дата окончания действия цен документа (не включительно).
     * По умолчанию эквивалентна бесконечности.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateTo = DateUtils.MAX_DATE;

    /**
     * Для персиста и загрузки из БД
     */
    protected TreeMenuChangeDocument() {

    }

    /**
     * Passes the number and the start date to the base document; dateTo keeps its MAX_DATE default
     * until it is set.
     */
    public TreeMenuChangeDocument(@org.jetbrains.annotations.NotNull String documentNumber, @org.jetbrains.annotations.NotNull Date appliedFromDate) {
        super(documentNumber, appliedFromDate);
    }

    public TreeMenuChangeDocument(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String documentNumber, @org.jetbrains.annotations.NotNull Date appliedFromDate) {
        super(id, documentNumber, appliedFromDate);
    }

    @Override
    public AbstractDocumentListRecord createRecord() {
        // This document type has no list-record form, so any caller asking for one gets
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onBeforeUserSave(@Nullable AbstractDocument oldDocument, @Nullable DocumentStatus newStatus) {
        // The same-day and period/schedule checks run only when the document is being moved to
        // PROCESSED. oldDocument is cast to this type, so it must be a TreeMenuChangeDocument or
        // null.
        if (newStatus == DocumentStatus.PROCESSED) {
            assertNoDocumentWithSameDate();
            assertIsInPeriodAndHaveNoScheduleIntersections((TreeMenuChangeDocument) oldDocument);
        }
        // The backdating check runs when processing, when the document is new (oldDocument null),
        // or when the stored version was processed. A draft re-saved as a draft skips it.
        if (newStatus == DocumentStatus.PROCESSED || oldDocument == null || oldDocument.getStatus() == DocumentStatus.PROCESSED) {
            assertNoChangesBeforeToday((TreeMenuChangeDocument) oldDocument);
        }
        // The item and permission checks run on every save, before the base class handling, so
        // these errors surface before base validation.
        assertItemsWithoutCategoryAndRoundingDownService();
        assertProcessTreeMenuChangeDocumentsPermission(oldDocument, newStatus);
        super.onBeforeUserSave(oldDocument, newStatus);
    }

    /**
     * Проверяет, что позиция не является услугой округления и что цена позиции указана
     * ровно для тех категорий клиентов, для которых позиция включена в меню
     */
    private void assertItemsWithoutCategoryAndRoundingDownService() {
        for (TreeMenuChangeDocumentItem item : getItems()) {
            Product product = item.getProduct();
            // Both predefined rounding products are rejected, whatever their price or flags.
            if (Objects.equals(product.getId(), PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId()) || Objects.equals(product.getId(), PredefinedGuids.PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID.getId())) {
                throw DisplayableException.message(RestoServerErrors.TreeMenuChangeDocument_RoundingServiceFeeException)
                        .format("Rounding down service included in menu: %s", product);
            }
            // Only categories listed in includeForCategories are checked. For example, include
            // {A:true, B:false} passes with prices {A}, fails on B with prices {A, B} and fails on
            // A with prices {}.
            item.getIncludeForCategories().forEach((category, included) -> {
                String categoryName = category.getName();
                if (included) {
                    if (!item.getPricesForCategories().containsKey(category)) {
                        throw DisplayableException.message(RestoServerErrors.TreeMenuChangeDocument_CategoryWithoutPriceException, product, categoryName)
                                .format("Item included in menu but price for category is not set: item %s, category %s", product, categoryName);
                    }
                } else {
                    if(item.getPricesForCategories().containsKey(category)) {
                        throw DisplayableException.message(RestoServerErrors.TreeMenuChangeDocument_PriceWithoutCategoryException, product, categoryName)
                                .format("Item is not included in menu but price for category is set: item %s, category %s", product, categoryName);
                    }
                }
            });
        }
    }

    private static void assertProcessTreeMenuChangeDocumentsPermission(@Nullable Document<?> oldDocument, @Nullable DocumentStatus newStatus) {
        // The permission is needed when processing now or when the stored version was processed.
        // It is skipped when no session user is present, as getUserSafe then returns null.
        if ((newStatus == DocumentStatus.PROCESSED || oldDocument != null && oldDocument.getStatus() == DocumentStatus.PROCESSED) && TerminalSessionImpl.getUserSafe() != null) {
            PermissionHelper.checkPermission(Permission.CAN_PROCESS_MENU_ORDERS);
        }
    }

    private void assertIsInPeriodAndHaveNoScheduleIntersections(@Nullable TreeMenuChangeDocument oldDocument) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // A start date inside the open period needs only the schedule intersection check.
        if (em.isInPeriod(getDateFrom())) {
            assertNoScheduleIntersections();
        } else if (oldDocument == null) {
            em.assertDateInPeriod(getDateFrom());
        } else {
            // For an edit outside the period, the boundary is the later of the period start and
            // the client period start.
            Date periodStart = DateUtils.max(em.getPeriodStartDate(), em.getClientPeriodStartDate());
            // Start dates are checked only when the header or the items differ from the stored
            // version. An unchanged re-save keeps its old start dates but still has its dateTo
            // checked against the same boundary below.
            if (!areDocumentHeadersEqual(oldDocument) || !areItemCollectionsEquivalent(oldDocument)) {
                // при тривиальном изменении документа даты начала не проверяются
                DateBeforePeriodStartException.assertDate("client", periodStart, oldDocument.getDateFrom(), oldDocument, RestoServerErrors.TreeMenuChangeDocument_CannotSaveOutsidePeriod, oldDocument.getDocumentNumber(), DateUtils.DATE_FORMAT.format(oldDocument.getDateFrom()));
                DateBeforePeriodStartException.assertDate("client", periodStart, getDateFrom(), this, RestoServerErrors.TreeMenuChangeDocument_CannotSaveOutsidePeriod, getDocumentNumber(), DateUtils.DATE_FORMAT.format(getDateFrom()));
            }
            DateBeforePeriodStartException.assertDate("client", periodStart, getDateTo(), this, RestoServerErrors.TreeMenuChangeDocument_CannotSaveOutsidePeriod, getDocumentNumber(), DateUtils.DATE_FORMAT.format(getDateFrom()));
        }
    }

    /**
     * Возбуждает исключение, если расписание перекрывается каким-нибудь другим.
     */
    private void assertNoScheduleIntersections() {
        ValidationContext validationContext = ServiceMethodCaller.getValidationContext();
        // Unscheduled documents return at once, and so do callers whose validation context has
        // warnings disabled.
        if (getSchedule() == null || !validationContext.isEnableWarnings()) {
            return;
        }
        // Items are expanded to one entry per department, then PriceListTable is asked, in
        // CURRENT_EXCLUDING mode at the start date, for existing entries that conflict. The map
        // goes from each new entry to its conflicting entries.
        Collection<PriceListItem> newPriceListItems = itemsToPriceListItems();
        Map<PriceListItem, Collection<PriceListItem>> conflicts = PriceListTable
                .getInstance()
                .findConflictingItems(ConflictAwareTimeTable.SearchMode.CURRENT_EXCLUDING, getDateFrom(), newPriceListItems);

        if (!conflicts.isEmpty()) {
            List<String> details = new ArrayList<>();
            int count = 0;
            for (Map.Entry<PriceListItem, Collection<PriceListItem>> conflictEntry : conflicts.entrySet()) {
                PriceListItem newItem = conflictEntry.getKey();
                // Строка на каждую пересекающуюся позицию: подразделение (в сетевой редакции) и описание пересечения расписаний
                for (PriceListItem existingItem : conflictEntry.getValue()) {
                    StringBuilder detail = new StringBuilder();
                    // The department name is prefixed only in the chain edition, where one
                    // document can cover several departments.
                    if (EditionManager.getInstance().current().isChain()) {
                        detail.append(newItem.getDepartment().getName());
                        detail.append(": ");
                    }
                    PeriodScheduleInfo oldSchedule = existingItem.getSchedule();
                    PeriodScheduleInfo newSchedule = newItem.getSchedule();
                    // A reported conflict is expected to have a schedule on both sides. If either
                    // is missing, a plain RestoException is thrown instead of the intersection
                    // message.
                    if (oldSchedule == null) {
                        throw RestoException.format("Document was not scheduled: %s, for item key %s", this, newItem.getKey());
                    }
                    if (newSchedule == null) {
                        throw RestoException.format("Document was not scheduled: %s, for item key %s", this, newItem.getKey());
                    }
                    detail.append(LocalizationUtil.getMessage(RestoServerErrors.TreeMenuChangeDocument_ScheduleIntersectionItem, newItem.getProduct().getName(), newItem.getProduct().getNum(), existingItem.getDocumentNumber(), DateUtils.DATE_FORMAT.format(existingItem.getDateFrom()), DateUtils.DATE_FORMAT.format(existingItem.getDateTo()), newSchedule.formatShort(), oldSchedule.formatShort()));
                    details.add(detail.toString());
                }
                // count rises once per new entry, after all of its conflicts have been added. The
                // loop stops once count exceeds 100, so at most 101 new entries are described,
                // each with every one of its conflicting entries.
                if (++count > MAX_SPAM * 10) {
                    break;
                }
            }
            // Sorting gives a fixed order that does not depend on map iteration, and in the chain
            // edition it groups lines by department prefix.
            Collections.sort(details);

            String message = LocalizationUtil.getMessage(RestoServerErrors.TreeMenuChangeDocument_ScheduleIntersectionDescription) + '\n' + LocalizationUtil.getMessage(RestoServerErrors.TreeMenuChangeDocument_ScheduleIntersectionHeader)
                    + '\n' + Joiner.on("\n").join(details);
            // The message is the description line, then the header line, then one sorted line per
            // conflict.
            throw new TimeTableIntersectionException(RestoServerErrors.TreeMenuChangeDocument_ScheduleIntersectionCaption, true, message);
        }
    }

    private void assertNoChangesBeforeToday(@Nullable TreeMenuChangeDocument oldDocument) {
        // Callers can suppress the whole backdating check through the
        // TREE_MENU_CHANGE_DOCUMENT_DATE_IS_IN_PAST validation warning.
        if (ServiceMethodCaller.getValidationContext().getSuppressWarnings().contains(ValidationWarning.TREE_MENU_CHANGE_DOCUMENT_DATE_IS_IN_PAST)) {
            return;
        }
        Date today = DateUtils.toStartOfTheDay(new Date());
        // Despite its name, tomorrow holds the end of the current day. It is the boundary for
        // dateTo values, which are exclusive end dates.
        Date tomorrow = DateUtils.toEndOfTheDay(today);

        // True only for an edit whose header or items differ. An unchanged re-save of a stored
        // document therefore skips both start-date checks below.
        boolean oldDocumentChanged = oldDocument != null && (!areDocumentHeadersEqual(oldDocument) || !areItemCollectionsEquivalent(oldDocument));
        // если изменены заголовок или строки, то может быть восстановление старого документа, нужна проверка
        if (oldDocumentChanged) {
            // Checks the stored version's start date against today, citing this document's number
            // with the stored version's dates.
            DateBeforePeriodStartException.assertDate("today", today, oldDocument.getDateFrom(), oldDocument, RestoServerErrors.MenuChange_cannot_save_backdated, getDocumentNumber(), DateUtils.DATE_FORMAT.format(oldDocument.getDateFrom()), formatInclusiveDate(oldDocument.getDateTo()), DateUtils.DATE_FORMAT.format(today));
        }
        // для нового или изменённого документа нужна проверка docDate
        if (oldDocument == null || oldDocumentChanged) {
            // Checks this document's start date for a new or changed document, citing the end date
            // as the last included day.
            DateBeforePeriodStartException.assertDate("today", today, getDateFrom(), this, RestoServerErrors.MenuChange_cannot_save_backdated, getDocumentNumber(), DateUtils.DATE_FORMAT.format(getDateFrom()), formatInclusiveDate(getDateTo()), DateUtils.DATE_FORMAT.format(today));
        }
        // в любом случае нужно проверить dateTo
        if (oldDocument != null) {
            // The stored version's dateTo is checked on every edit, whether or not anything
            // changed.
            DateBeforePeriodStartException.assertDate("tomorrow", tomorrow, oldDocument.getDateTo(), oldDocument, RestoServerErrors.MenuChange_cannot_save_backdated, oldDocument.getDocumentNumber(), DateUtils.DATE_FORMAT.format(oldDocument.getDateFrom()), formatInclusiveDate(oldDocument.getDateTo()), formatInclusiveDate(tomorrow));
        }
        DateBeforePeriodStartException.assertDate("tomorrow", tomorrow, getDateTo(), this, RestoServerErrors.MenuChange_cannot_save_backdated, getDocumentNumber(), DateUtils.DATE_FORMAT.format(getDateFrom()), formatInclusiveDate(getDateTo()), formatInclusiveDate(tomorrow));
    }

    /**
     * Форматирует исключающую дату окончания как последний включённый день (на день раньше).
     */
    private static String formatInclusiveDate(@org.jetbrains.annotations.NotNull Date date) {
        // The exclusive end is converted to a LocalDate, one day is subtracted and the result
        // converted back, so any time of day is dropped. An end at day N prints as day N-1.
        Date inclusiveDate = DateUtils.toDate(DateUtils.toLocalDate(date).minusDays(1));
        return DateUtils.DATE_FORMAT.format(inclusiveDate);
    }

    @Override
    protected void doProcess() {
        // Each item yields one entry per department, starting at getDateIncoming. An item with
        // three departments inserts three entries.
        Collection<PriceListItem> newPriceListItems = itemsToPriceListItems();
        for (PriceListItem newItem : newPriceListItems) {
            PriceListTable.getInstance().insertItem(newItem, true);
        }
        if (Boolean.TRUE.equals(deletePreviousMenu)) {
            // Cancelling the previous menu is refused for scheduled documents.
            if(schedule != null) {
                throw RestoException.format("Cannot delete previous menu for scheduled document: %s", this);
            }
            Set<DepartmentEntity> documentDepartments = getDepartments();
            // Takes the entries that getAllByDate returns for the document date and cancels the
            // ones that started strictly earlier, are unscheduled and belong to one of this
            // document's departments.
            Map<PriceListItemKey, PriceListItem> priceListItems = PriceListTable.getInstance().getAllByDate(getDateIncoming());
            for(PriceListItem item : priceListItems.values()) {
                // Entries starting on the document date itself, including those just inserted with
                // getDateIncoming as their date, fail the before() test and are not cancelled.
                // Scheduled entries and entries of other departments are left as they are.
                if(item.getDateFrom().before(getDateIncoming()) && !item.isScheduled() && documentDepartments.contains(item.getDepartment())) {
                    PriceListItem cancellingItem = newCancellingPriceListItem(item);
                    PriceListTable.getInstance().insertItem(cancellingItem, true);
                }
            }
        }
    }

    @Override
    protected void doReprocess(ProcessableDocument oldDocument) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The dateTo period assertion is skipped while the loader force-loads this class.
        if (!AllEntityLoaders.isForceLoadClass(TreeMenuChangeDocument.class)) {
            em.assertDateInPeriod(dateTo);
        }
        PriceListItemDao dao = RestoServiceLocator.get(PriceListItemDao.class);
        PriceListTable table = RestoServiceLocator.get(PriceListTable.class);

        // Keys are per department. When two items produce the same key, the later item in the list
        // overwrites the earlier one in these maps.
        Map<PriceListItemKey, TreeMenuChangeDocumentItem> oldDocumentItems = ((TreeMenuChangeDocument)oldDocument).itemsToPriceListItemKeysMap();
        Map<PriceListItemKey, TreeMenuChangeDocumentItem> newDocumentItems = itemsToPriceListItemKeysMap();
        // Iterates a copy of the stored entries, because the loop inserts, updates and deletes
        // through the table.
        Collection<PriceListItem> existingItems = Lists.newArrayList(dao.getBy(this));
        for (PriceListItem existingItem : existingItems) {
            PriceListItemKey key = existingItem.getKey();
            // A stored entry whose key is still present is rebuilt from the new item but keeps its
            // id and created info, so the table updates it in place. Removing the key leaves the
            // second loop only keys that have no stored entry.
            if(newDocumentItems.containsKey(key)) {
                PriceListItem newItem = newPriceListItem(newDocumentItems.get(key), key.getDepartment());
                newItem.setId(existingItem.getId());
                newItem.setCreatedInfo(existingItem.getCreatedInfo());
                newDocumentItems.remove(key);
                table.insertOrUpdateItem(newItem, true);
            } else {
                // A stored entry whose key is no longer in the document is deleted.
                table.deleteItem(existingItem.getId(), false);
            }
        }

        // Example: the old items are P@D1 and P@D2, the new items are P@D1 with a changed price
        // and Q@D1, and P@D1 and P@D2 are stored. P@D1 is then updated with the same id, P@D2 is
        // deleted and Q@D1 is inserted by the code below.
        for (PriceListItemKey key : newDocumentItems.keySet()) {
            TreeMenuChangeDocumentItem newDocumentItem = newDocumentItems.get(key);
            TreeMenuChangeDocumentItem oldDocumentItem = oldDocumentItems.get(key);
            // A key the old document did not have is a plain insert.
            if (oldDocumentItem == null) {
                PriceListItem newItem = newPriceListItem(newDocumentItem, key.getDepartment());
                table.insertItem(newItem, true);
            } else if (!areItemsEquivalent(newDocumentItem, oldDocumentItem)) {
                LOG.warn.format("Attempt to update document item may fail: no corresponding PriceListItem loaded. Period start: [%tF], document: %s, new item: %s, old item: %s", em.getPeriodStartDate(), this, newDocumentItem, oldDocumentItem);
                PriceListItem newItem = newPriceListItem(newDocumentItem, key.getDepartment());
                table.insertItem(newItem, true);
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Not updating PriceListItem for document's item before period start [%tF]: %s %s", em.getPeriodStartDate(), this, newDocumentItem));
                }
            }
        }
    }

    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument oldDocument) {
        // Partial reprocessing is allowed only when neither version has deletePreviousMenu true
        // and the headers are equal. The header check compares deletePreviousMenu with
        // Objects.equals, so null and FALSE count as different there.
        return !Boolean.TRUE.equals(getDeletePreviousMenu()) && !Boolean.TRUE.equals(((TreeMenuChangeDocument) oldDocument).getDeletePreviousMenu()) && areDocumentHeadersEqual(oldDocument);
    }

    /**
     * Эквивалентны ли значения полей документа без учёта таблицы товаров oldDocument.
     */
    @Override
    protected boolean areDocumentHeadersEqual(ProcessableDocument oldDocument) {
        TreeMenuChangeDocument that = (TreeMenuChangeDocument) oldDocument;
        // Adds deletePreviousMenu and the schedule to the base header comparison, so a schedule
        // change always counts as a header change.
        return super.areDocumentHeadersEqual(that) && Objects.equals(getDeletePreviousMenu(), that.getDeletePreviousMenu()) && Objects.equals(getSchedule(), that.getSchedule());
    }

    /**
     * Эквивалентны ли значения полей документа в строках newItem и oldItem.
     */
    protected boolean areItemsEquivalent(TreeMenuChangeDocumentItem newItem, TreeMenuChangeDocumentItem oldItem) {
        // Item numbers are not compared, so renumbering alone, as mergeItems does, leaves items
        // equivalent. The price uses DecimalUtils.areEqual; every other field uses Objects.equals.
        return
                Objects.equals(newItem.getDepartments(), oldItem.getDepartments()) &&
                Objects.equals(newItem.getProduct(), oldItem.getProduct()) &&
                Objects.equals(newItem.getProductSize(), oldItem.getProductSize()) &&
                Objects.equals(newItem.isIncluding(), oldItem.isIncluding()) &&
                DecimalUtils.areEqual(newItem.getNewPrice(), oldItem.getNewPrice()) &&
                Objects.equals(newItem.getTaxCategory(), oldItem.getTaxCategory()) &&
                Objects.equals(newItem.getCookingPlaceType(), oldItem.getCookingPlaceType()) &&
                Objects.equals(newItem.isDishOfDay(), oldItem.isDishOfDay()) &&
                Objects.equals(newItem.isFlyerProgram(), oldItem.isFlyerProgram()) &&
                Objects.equals(newItem.getPricesForCategories(), oldItem.getPricesForCategories())&&
                Objects.equals(newItem.getIncludeForCategories(), oldItem.getIncludeForCategories());
    }

    /**
     * Проверяет совпадают ли таблицы товаров у текущего документа и oldDocument.
     */
    @SuppressWarnings("unchecked")
    protected boolean areItemCollectionsEquivalent(ProcessableDocument<TreeMenuChangeDocumentItem> oldDocument) {
        TreeMenuChangeDocument that = (TreeMenuChangeDocument) oldDocument;
        // Different item counts return false before any key index is built.
        if(getItems().size() != that.getItems().size()) {
            return false;
        }
        // Guava's uniqueIndex throws IllegalArgumentException when two items share a
        // TreeMenuChangeDocumentItemKey, so either document having such a duplicate makes this
        // method throw. Items are matched by key, so their order does not matter.
        Map<TreeMenuChangeDocumentItemKey, TreeMenuChangeDocumentItem> newItems = Maps.uniqueIndex(getItems(), TreeMenuChangeDocumentItem::getKey);
        Map<TreeMenuChangeDocumentItemKey, TreeMenuChangeDocumentItem> oldItems = Maps.uniqueIndex(that.getItems(), TreeMenuChangeDocumentItem::getKey);
        if(!newItems.keySet().equals(oldItems.keySet())) {
            return false;
        }
        return newItems.entrySet().stream().allMatch(newEntry -> areItemsEquivalent(newEntry.getValue(), oldItems.get(newEntry.getKey())));
    }

    @Override
    protected void processSaveOrUpdate() {
        // Outside the chain edition, items without a department get the single RMS department.
        // This must happen before the department sets below are rebuilt from items.
        if (!EditionManager.INSTANCE.current().isChain()) {
            DepartmentEntity rmsDepartment = CorporationService.getRMSCorporatedHierarchy().getDepartment();
            for (TreeMenuChangeDocumentItem item : getItems()) {
                item.setDepartmentIfNull(rmsDepartment);
            }
        }
        // The derived fields are recomputed before the base save so they are persisted together
        // with the items.
        updateDepartments();
        updateIncludedDepartments();
        updateDocumentSummary();
        super.processSaveOrUpdate();
    }

    /**
     * Builds the entry for one department, starting at getDateIncoming and owned by this document.
     * The item's cooking place type is not among the values passed.
     */
    private PriceListItem newPriceListItem(@org.jetbrains.annotations.NotNull TreeMenuChangeDocumentItem item, @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        return new PriceListItem(this,
                getDateIncoming(),
                department,
                item.getProduct(),
                item.getProductSize(),
                item.getNewPrice(),
                item.isIncluding(),
                item.getPricesForCategories(),
                item.getIncludeForCategories(),
                item.getTaxCategory(),
                item.isDishOfDay(),
                item.isFlyerProgram());
    }

    private PriceListItem newCancellingPriceListItem(PriceListItem item) {
        // Copies the existing entry's department, product, size, price, category maps, tax
        // category and flags, but marks it as not included, dated at this document's start and
        // owned by this document.
        return new PriceListItem(this,
                getDateIncoming(),
                item.getDepartment(),
                item.getProduct(),
                item.getProductSize(),
                item.getPrice(),
                false,
                item.getPricesForCategories(),
                item.getIncludeForCategories(),
                item.getTaxCategory(),
                item.isDishOfDay(),
                item.isFlyerProgram());
    }

    @Override
    protected void doUndoProcess() {
        PriceListItemDao dao = RestoServiceLocator.get(PriceListItemDao.class);
        PriceListTable table = RestoServiceLocator.get(PriceListTable.class);
        // Every stored entry owned by this document is deleted, iterating a copy of the DAO result
        // while the table changes.
        for (PriceListItem item : Lists.newArrayList(dao.getBy(this))) {
            table.deleteItem(item.getId(), false);
        }
    }

    @Override
    public DocumentType getType() {
        return DocumentType.MENU_CHANGE;
    }

    @Override
    protected List<TreeMenuChangeDocumentItem> getModifiableItems() {
        // Returns the live list, so changes made through it affect the persisted items directly.
        return items;
    }

    public void addItem(@org.jetbrains.annotations.NotNull TreeMenuChangeDocumentItem item) {
        // Appends as given, with no renumbering and no check for duplicate keys.
        items.add(item);
    }

    public TreeMenuChangeDocumentItem addItem(Set<DepartmentEntity> departments, Product product, BigDecimal newPrice, CookingPlaceType cookingPlaceType, boolean including) {
        // Uses the default product size.
        return addItem(departments, product, ProductSizeConstants.DEFAULT_PRODUCT_SIZE, newPrice, cookingPlaceType, including);
    }

    public TreeMenuChangeDocumentItem addItem(@org.jetbrains.annotations.NotNull Set<DepartmentEntity> departments, @org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize, BigDecimal newPrice, CookingPlaceType cookingPlaceType, boolean including) {
        // Uses a disabled tax-category switch that holds null.
        return addItem(departments, product, productSize, newPrice, CachedSwitchable.disabled(null), cookingPlaceType, including);
    }

    public TreeMenuChangeDocumentItem addItem(@org.jetbrains.annotations.NotNull Set<DepartmentEntity> departments, @org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize, BigDecimal newPrice, @org.jetbrains.annotations.NotNull CachedSwitchable<TaxCategory> taxCategory, CookingPlaceType cookingPlaceType, boolean including) {
        // Numbers new items size+1, so items added only through this overload are numbered 1, 2, 3
        // and so on.
        TreeMenuChangeDocumentItem item = new TreeMenuChangeDocumentItem(this, items.size() + 1, departments, product, productSize);
        item.setCookingPlaceType(cookingPlaceType);
        item.setNewPrice(newPrice);
        item.setTaxCategory(taxCategory);
        item.setIncluding(including);
        items.add(item);
        return item;
    }

    public void mergeItems() {
        // Groups items by the key that AllFieldsExcludeDepartmentKey builds from each item.
        mergeItems(TreeMenuChangeDocumentItem.AllFieldsExcludeDepartmentKey::new);
    }

    public <TKey extends TreeMenuChangeDocumentItemMerged> void mergeItems(Function<TreeMenuChangeDocumentItem, TKey> classifier) {
        // Items are sorted by number and grouped into a LinkedHashMap, so groups keep the order of
        // their lowest-numbered item and each group lists its items by number.
        Map<TKey, List<TreeMenuChangeDocumentItem>> identicalItemsMap = items
                .stream()
                .sorted(Comparator.comparingInt(TreeMenuChangeDocumentItem::getNum))
                .collect(Collectors.groupingBy(classifier, LinkedHashMap::new, Collectors.toList()));

        Set<TreeMenuChangeDocumentItem> itemsToRemove = new HashSet<>();
        int  num = 0;

        for (List<TreeMenuChangeDocumentItem> identicalItems : identicalItemsMap.values()) {
            if (identicalItems.size() > 1) {
                // The first item of a group survives with the union of all the group's
                // departments. Numbering restarts from 0 across all groups. For example, items 1
                // P@{D1}, 2 Q@{D1} and 3 P@{D2} with equal keys for P become P@{D1,D2} as item 0
                // and Q as item 1, and item 3 is removed.
                identicalItems.get(0).setNum(num++);
                identicalItems.get(0).setDepartments(
                        identicalItems
                                .stream()
                                .flatMap(item -> item.getDepartments().stream())
                                .collect(Collectors.toSet())
                );
                itemsToRemove.addAll(identicalItems.subList(1, identicalItems.size()));
            } else {
                Iterables.getOnlyElement(identicalItems).setNum(num++);
            }
        }

        // Removed items become orphans, which the cascade deletes on the next save.
        items.removeAll(itemsToRemove);
    }

    @Override
    public AbstractDocument<TreeMenuChangeDocumentItem> duplicate(String newDocumentNumber) {
        TreeMenuChangeDocument document = (TreeMenuChangeDocument) super.duplicate(newDocumentNumber);
        // без модуля налоговых категорий в смене цен налоговая категория позиций не копируется
        if (!LicenseService.isModulePresent(ModuleId.TAXCATEGORY_IN_PRICECHANGEORDER.getValue())) {
            for (TreeMenuChangeDocumentItem item : document.getItems()) {
                item.setTaxCategory(CachedSwitchable.<TaxCategory>disabled(null));
            }
        }
        return document;
    }

    /**
     * Сохраняет в поле список подразделений, для которых поменяны цены.
     */
    private void updateDepartments() {
        // Stores a snapshot of the set that getDepartments computes live from the items.
        departments = getDepartments();
    }

    /**
     * Собирает список подразделений, на которых включают блюда, перечисленные в документе:
     * позиции с признаком включения либо с заданными включением и ценами для категорий клиентов.
     */
    private void updateIncludedDepartments() {
        // An item counts when it is flagged as including, or when both its category inclusion map
        // and its category price map are non-empty. For example, including=false with {A:true} and
        // {A:10} counts, while {A:false} with no prices does not.
        includedDepartments = items
                .stream()
                .filter(item -> item.isIncluding() || !item.getIncludeForCategories().isEmpty() && !item.getPricesForCategories().isEmpty())
                .flatMap(item -> item.getDepartments().stream())
                .collect(Collectors.toSet());
    }

    private void updateDocumentSummary() {
        // Produces "name(num)" for each item, drops repeats and keeps the first 50 in item order,
        // joined with ", ".
        documentSummary = items
                .stream()
                .map(item -> String.format("%s(%s)", item.getProduct().getName(), item.getProduct().getNum()))
                .distinct()
                .limit(MAX_PRODUCTS_IN_DOCUMENT_SUMMARY)
                .collect(Collectors.joining(", "));
    }

    /**
     * Подразделения, для которых задействована номенклатура, изменённая в документе.
     * Собирается из поля items.
     *
     * @see TreeMenuChangeDocument#getIncludedDepartments()
     */
    @Override
    @org.jetbrains.annotations.NotNull
    public Set<DepartmentEntity> getDepartments() {
        // Builds a new set from the current items on each call, so it can differ from the stored
        // departments field between saves.
        return items
                .stream()
                .flatMap(item -> item.getDepartments().stream())
                .collect(Collectors.toSet());
    }

    /**
     * Подразделения, для которых задействована номенклатура, включённая в меню документом.
     * Собирается из поля items.
     *
     * @see TreeMenuChangeDocument#getDepartments()
     */
    @org.jetbrains.annotations.NotNull
    public Set<DepartmentEntity> getIncludedDepartments() {
        // A read-only view of the set stored at the last save.
        return Collections.unmodifiableSet(includedDepartments);
    }

    /**
     * Краткое описание документа - список блюд (название и номер), на которые влияет проведение данного документа.
     */
    @org.jetbrains.annotations.NotNull
    public String getDocumentSummary() {
        return documentSummary;
    }

    /**
     * Краткое название документа.
     */
    @Nullable
    public String getShortName() {
        return shortName;
    }

    public void setShortName(@Nullable String shortName) {
        this.shortName = shortName;
    }

    public Boolean getDeletePreviousMenu() {
        return deletePreviousMenu;
    }

    public void setDeletePreviousMenu(Boolean deletePreviousMenu) {
        this.deletePreviousMenu = deletePreviousMenu;
    }

    /**
     * Расписание действия цен документа.
     * У разных документов смены цен на одну и ту же номенклатуру расписания не должны пересекаться.
     */
    @Nullable
    public PeriodScheduleInfo getSchedule() {
        return schedule;
    }

    public void setSchedule(@Nullable PeriodScheduleInfo schedule) {
        this.schedule = schedule;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Date getDateFrom() {
        // dateFrom and dateIncoming are the same field seen under two names.
        return dateIncoming;
    }

    @Override
    public void setDateFrom(@org.jetbrains.annotations.NotNull Date dateFrom) {
        this.dateIncoming = DateUtils.copyDateNotNull(dateFrom);
    }

    /**
     * Дата — не включительно!
     */
    @org.jetbrains.annotations.NotNull
    @Override
    public Date getDateTo() {
        // Defaults to DateUtils.MAX_DATE when no end has been set.
        return dateTo;
    }

    @Override
    public void setDateTo(@org.jetbrains.annotations.NotNull Date dateTo) {
        this.dateTo = DateUtils.copyDateNotNull(dateTo);
    }

    @Override
    public void extendDateTo(@org.jetbrains.annotations.NotNull Date newDateTo) {
        // getDateToLimit returns dateTo itself, so the end can only move earlier or stay where it
        // is. With the end at day 10, extending to day 15 keeps day 10, while extending to day 5
        // sets day 5.
        setDateTo(Ordering.<Date>natural().min(getDateToLimit(), newDateTo));
    }

    @Deprecated
    @org.jetbrains.annotations.NotNull
    @Override
    public DateInterval getDateInterval() {
        // Spans the start date to the exclusive end date.
        return new DateInterval(dateIncoming, dateTo);
    }

    @Deprecated
    @Override
    public OperationInfo getCreatedInfo() {
        // Builds a new OperationInfo from the creation date and user on each call.
        return new OperationInfo(getDateCreated(), getUserCreated());
    }

    @Deprecated
    @Override
    public OperationInfo getModifiedInfo() {
        // Builds a new OperationInfo from the modification date and user on each call.
        return new OperationInfo(getDateModified(), getUserModified());
    }

    public boolean isScheduled() {
        return getSchedule() != null;
    }

    @Deprecated
    @Override
    public TreeMenuChangeDocument getKey() {
        // The document serves as its own timetable key.
        return this;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Date getDateToLimit() {
        return getDateTo();
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Runs the shared timetable date validation first. Every problem is then recorded in info
        // rather than thrown.
        TimeTableItem.validateDates(this, info);

        // Проверим что на каждое подразделение приходится не больше одной строки в каждом PriceListItemKey
        Set<PriceListItemKey> uniqueKeys = new HashSet<>(items.size());
        Multiset<PriceListItemKey> duplicates = HashMultiset.create();
        for (TreeMenuChangeDocumentItem item : items) {
            for (DepartmentEntity department : item.getDepartments()) {
                PriceListItemKey key = item.getPriceListItemKey(department);
                // A key seen a second time goes into the multiset, so a key used by three
                // item-department pairs is recorded twice.
                if (!uniqueKeys.add(key)) {
                    duplicates.add(key);
                }
            }
            item.validate(info);
        }
        if (!duplicates.isEmpty()) {
            // здесь не кидаем DisplayableException, а добавляем ошибку валидации
            info.error(String.format("Multiple items with the same key found: %s", duplicates));
        }
    }

    public void assertNoDocumentWithSameDate() {
        AsyncEntityManager entityManager = RestoServiceLocator.get(AsyncEntityManager.class);
        // Compares against every cached document of this type, not a database query.
        Collection<TreeMenuChangeDocument> documents = entityManager.getAllCached(TreeMenuChangeDocument.class);
        // Сгруппируем товары для которых уже есть проведенные документы в текущую дату
        Map<DepartmentEntity, Set<Product>> departmentToProducts = new HashMap<>();
        // Предварительно считаем ключи позиций нового документа, чтобы избежать повторных обходов
        Set<PriceListItemKey> newDocumentKeys = itemsToPriceListItemKeysIgnoringSize();
        for (TreeMenuChangeDocument oldDocument : documents) {
            // Only other documents count: processed ones on the same business day with an equal
            // schedule. Objects.equals makes two unscheduled documents equal here.
            if (oldDocument.getId().equals(getId()) ||
                    !oldDocument.getBizDay().equals(getBizDay()) ||
                    !Objects.equals(oldDocument.getSchedule(), getSchedule()) ||
                    oldDocument.getStatus() != DocumentStatus.PROCESSED) {
                continue;
            }
            // With deletePreviousMenu set, any such document is an immediate conflict, named by
            // its number, whatever products it holds.
            if (Boolean.TRUE.equals(deletePreviousMenu)) {
                throw DisplayableException.message(RestoServerErrors.ErrorMenuChangeDocAlreadyExists)
                        .messageBody(oldDocument.getDocumentNumber())
                        .cause(null);
            }
            if (!Boolean.TRUE.equals(deletePreviousMenu)) {
                // The keys ignore size, so two sizes of one product in one department collide. The
                // returned set is new on each call, so retainAll does not alter the other
                // document.
                Set<PriceListItemKey> oldDocumentKeys = oldDocument.itemsToPriceListItemKeysIgnoringSize();
                oldDocumentKeys.retainAll(newDocumentKeys);
                // Отберём только пересекающиеся ключи, ограничив объём сообщения
                oldDocumentKeys
                        .stream()
                        .limit(MAX_LINES_IN_LOG)
                        .forEach(key -> departmentToProducts
                                .computeIfAbsent(key.getDepartment(), unused -> new HashSet<>())
                                .add(key.getProduct()));
            }

        }
        // No overlap with any qualifying document means the check passes.
        if (departmentToProducts.isEmpty()) {
            return;
        }
        // The body has one line per department, in the form "Department: Product, Product".
        String errors = departmentToProducts
                .entrySet()
                .stream()
                .map(entry -> {
                    String prefix = entry.getKey().getName() + ": ";
                    return entry.getValue().stream()
                            .map(LocalizableNamePersistedEntity::getName)
                            .collect(Collectors.joining(", ", prefix, ""));
                })
                .collect(Collectors.joining("\n"));
        List<String> departmentNames = departmentToProducts.keySet().stream().map(CorporatedEntity::getName).collect(Collectors.toList());
        // The message names every conflicting department and the business day; the log text
        // abbreviates the departments to MAX_SPAM.
        throw DisplayableException
                .message(RestoServerErrors.MenuChange_exists_for_departmentdate, departmentNames, DateUtils.DATE_FORMAT.format(getBizDay().toDate()))
                .messageBody(errors)
                .format("There are one or more another processed documents on %tF which define prices for: %s", getBizDay().toDate(), CollectionsUtil.abbreviate(MAX_SPAM, departmentToProducts.keySet()));
    }


    @org.jetbrains.annotations.NotNull
    private Collection<PriceListItem> itemsToPriceListItems() {
        List<PriceListItem> result = new ArrayList<>();
        // An item yields one entry per department, so an item with no departments yields none.
        for (TreeMenuChangeDocumentItem item : items) {
            item.getDepartments().forEach(dep -> result.add(newPriceListItem(item, dep)));
        }
        return result;
    }

    @org.jetbrains.annotations.NotNull
    private Set<PriceListItemKey> itemsToPriceListItemKeysIgnoringSize() {
        Set<PriceListItemKey> result = new HashSet<>();
        for (TreeMenuChangeDocumentItem item : items) {
            // Differs from itemsToPriceListItemKeysMap in using the size-ignoring key for each
            // department.
            item.getDepartments().forEach(dep -> result.add(item.getPriceListItemKeyIgnoringSize(dep)));
        }
        return result;
    }

    @org.jetbrains.annotations.NotNull
    public Map<PriceListItemKey, TreeMenuChangeDocumentItem> itemsToPriceListItemKeysMap() {
        Map<PriceListItemKey, TreeMenuChangeDocumentItem> result = new HashMap<>();
        for (TreeMenuChangeDocumentItem item : items) {
            // When two items produce the same key, the later item in the list replaces the earlier
            // one.
            item.getDepartments().stream().map(item::getPriceListItemKey).forEach(key -> result.put(key, item));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean areItemsEquivalent(resto.db.Entity newEntity, resto.db.Entity oldEntity) {
        // Routes the generic entity comparison to the typed field comparison; both arguments must
        // be TreeMenuChangeDocumentItem.
        return areItemsEquivalent((TreeMenuChangeDocumentItem) newEntity, (TreeMenuChangeDocumentItem) oldEntity);
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull DocumentItem item) {
        // Narrows the item with a cast, so any other DocumentItem type throws ClassCastException.
        addItem((TreeMenuChangeDocumentItem) item);
    }



    /**
     * Loader registered for this entity through RootCachedEntity. It keys timestamps on dateTo and
     * extracts it through TimeTableItem.
     */
    public static class TreeMenuChangeDocumentLoader extends TimestampedEntityLoader<TreeMenuChangeDocument> {

        protected TreeMenuChangeDocumentLoader() {
            super(TreeMenuChangeDocument.class, TimeTableItem.DATE_TO, item -> ((TimeTableItem) item).getDateTo(), true, false);
        }

        @org.jetbrains.annotations.NotNull
        @Override
        protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
            // A non-negative offset limits loading to documents starting no earlier than today
            // minus that many days, or no earlier than the requested interval start if that is
            // later. A negative offset adds no limit. With offset 30, documents starting more than
            // 30 days ago are not loaded.
            int daysBeforeToday = RestoServiceLocator.get(RestoProperties.class).getMenuChangeDocumentLoadDaysOffset();
            if (daysBeforeToday >= 0) {
                Date startDay = DateUtils.toDate(LocalDate.now().minusDays(daysBeforeToday));
                // Не загружаем раньше начала запрошенного интервала
                startDay = dateInterval == null ? startDay : DateUtils.max(startDay, dateInterval.getDateFrom());
                Criterion loadCriterion = AbstractDocument.DATE_INCOMING.greaterOrEquals(startDay);
                return HibernateUtil.and(super.createFilterCriterion(dateInterval), loadCriterion);
            } else {
                return super.createFilterCriterion(dateInterval);
            }
        }

        public boolean isPreloadRequired() {
            // Preloading is required exactly when the load offset is enabled, that is,
            // non-negative.
            return RestoServiceLocator.get(RestoProperties.class).getMenuChangeDocumentLoadDaysOffset() >= 0;
        }

        public void update(@org.jetbrains.annotations.NotNull TreeMenuChangeDocument entity) {
            RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
            int threshold = properties.getFlushDeleteAndSaveOnUpdateThreshold();
            // Documents with more items than the configured threshold are deleted and saved again
            // rather than updated.
            if (entity.getItemsCount() > threshold) {
                LOG.debug.format("TreeMenuChangeDocument will be updated via delete + save operation. Total number of items exceed threshold. Items: %d, threshold: %d, document: %s", entity.getItemsCount(), threshold, entity);
                delete(entity);
                save(entity);
            } else {
                super.update(entity);
            }
        }

        @org.jetbrains.annotations.NotNull
        public RevisionIncrementMode getRevisionIncrementMode(@org.jetbrains.annotations.NotNull TreeMenuChangeDocument entity, ByValue<TreeMenuChangeDocument> backup, @org.jetbrains.annotations.NotNull LoggingMultiMap<String, CachedEntity> revisionKeepOld, @org.jetbrains.annotations.NotNull LoggingMultiMap<String, CachedEntity> revisionResetToZero) {
            // Every update of this entity asks for a revision increment, whatever the backup and
            // revision maps hold.
            return RevisionIncrementMode.NEED_UPDATE;
        }
    }
}
