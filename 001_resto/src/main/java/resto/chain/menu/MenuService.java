/*
 * Exposes remote menu operations: comparing requested menu changes with the price list in effect,
 * managing menu templates, and turning a template into a processed menu change document. Template
 * operations validate that each product and size pair appears once in the template's price table
 * before saving, restoring or generating. Document generation first loads processed documents in
 * effect at the new menu's start and end. It then runs the rest in one transaction. Inside it, the
 * new document is built from the template, overlapping items of earlier documents are trimmed or
 * removed and the affected documents are re-saved, and follow-up documents are created for crossed
 * menus that outlast the new one.
 */
package resto.chain.menu;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.AllMenuChangeDocumentsHelper;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.back.store.ProductsService;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.replication.dao.ReplicationDao;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.PeriodScheduleInfo;

@RemoteService(
        name = "menu"
)
public class MenuService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Builds menu orders (added, changed and deleted items per department) by comparing the given changes
     * with the price list in effect on the given date.
     *
     * @param changed  changes of inclusion and prices relative to the current state
     * @param date     date the changes refer to
     * @param category price category to compare prices for; if null, the base category price is used
     * @return menu order items grouped by menu order
     */
    @Op
    @UsesDB
    public static Map<MenuOrder, Collection<MenuOrderItem>> getMenuOrders(
            @Arg("changed") @NotNull final Collection<MenuChangeField> changed,
            @Arg("date") @NotNull final Date date,
            @Arg("category") @Nullable final ClientPriceCategory category) {

        // Duplicates are rejected before any lookup, so a request naming the same department,
        // product and size twice fails instead of producing two contradictory order items.
        validateChangedItems(changed);
        final Multimap<MenuOrder, MenuOrderItem> result = ArrayListMultimap.create();

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);

        final List<DepartmentEntity> departments = new ArrayList<>();
        // A chain compares against every non-deleted department; a single restaurant only has its
        // own department from the replication data.
        if (EditionManager.INSTANCE.current().isChain()) {
            departments.addAll(em.getAllNotDeletedCopy(Department.class));
        } else {
            departments.add(replicationDao.getRmsDepartment());
        }
        //noinspection unchecked
        Map<PriceListItemKey, List<PriceListItem>> priceListItems =
                ProductsService.getPriceListItems(date, date, departments, false);

        // Each field is sorted into at most one of three buckets. Take a field that is included at
        // price 150. If the price list had it included at 120, it goes to CHANGED. If the price
        // list had no entry, or had it excluded, it goes to ADDED. If the field is excluded or has
        // no price while the list had it included, it goes to DELETED with the old price. Any
        // other combination adds nothing.
        for (final MenuChangeField field : changed) {
            // The lookup key is department, product and size, as the price list is keyed. The date
            // range is a single day, so exactly one price list entry is expected per key.
            final List<PriceListItem> priceList = priceListItems.get(new PriceListItemKey(field.getDepartment(), field.getProduct(), field.getProductSize(), null));
            BigDecimal originalPrice = null;
            final boolean wasIncluded;
            if (priceList != null) {
                // A missing entry is treated as not included, but more than one entry for the same
                // key on a single date is an inconsistent price list and aborts the whole call.
                if (priceList.size() != 1) {
                    throw RestoException.format("Size of price list for [date=%s, product=%s, department=%s] must be 1 but was %d",
                            DateUtils.DATETIME_FORMAT.format(date), field.getProduct(), field.getDepartment(), priceList.size()
                    );
                }
                final PriceListItem originalListItem = priceList.get(0);

                if (category == null) {
                    originalPrice = originalListItem.getPrice();
                } else {
                    originalPrice = originalListItem.getPricesForCategories().get(category);
                }
                // A price list item counts as included only when it also has a price for the
                // requested category, so a category without a price behaves as if the product were
                // off the menu.
                wasIncluded = originalListItem.isIncluded() && originalPrice != null;
            } else {
                wasIncluded = false;
            }

            // An included field with a null price is handled like an exclusion, so it can only
            // ever produce a DELETED item.
            if (field.isIncluded() && (field.getPrice() != null)) {
                if (!wasIncluded) {
                    final MenuOrder menuOrderKey = new MenuOrder(MenuOrderType.ADDED, field.getDepartment());
                    result.put(menuOrderKey, new MenuOrderItem(field.getProduct(), field.getProductSize(), field.getPrice()));
                } else if (!DecimalUtils.areEqual(field.getPrice(), originalPrice)) {
                    final MenuOrder menuOrderKey = new MenuOrder(MenuOrderType.CHANGED, field.getDepartment());
                    result.put(menuOrderKey, new MenuOrderItem(field.getProduct(), field.getProductSize(), field.getPrice()));
                }
            } else {
                if (wasIncluded) {
                    final MenuOrder menuOrderKey = new MenuOrder(MenuOrderType.DELETED, field.getDepartment());
                    result.put(menuOrderKey, new MenuOrderItem(field.getProduct(), field.getProductSize(), originalPrice));
                }
            }
        }
        // Items are grouped by order key, so all additions, changes or deletions for one
        // department share one collection. The map is a view of the multimap built above.
        return result.asMap();
    }

    /**
     * Dish/dish size/department keys must be unique.
     */
    private static void validateChangedItems(final Collection<MenuChangeField> changed) {
        // The key is built the same way as the price list lookup key in getMenuOrders, with the
        // last component null. This keeps "duplicate" meaning the same department, product and
        // size. An empty collection passes.
        final Set<PriceListItemKey> includedItems = Sets.newHashSetWithExpectedSize(changed.size());
        for (final MenuChangeField field : changed) {
            final PriceListItemKey key = new PriceListItemKey(field.getDepartment(), field.getProduct(), field.getProductSize(), null);
            if (includedItems.contains(key)) {
                throw RestoException.format("Duplicate items found for %s", key);
            }
            includedItems.add(key);
        }
    }

    @NotTransacted
    @Op(dontSendEntityUpdates = true)
    public static boolean isLimitMenuRightsByDepartments() {
        // Read from the server properties on every call and not cached here, so a property change
        // takes effect on the next call.
        return RestoServiceLocator.get(RestoProperties.class).isLimitMenuRightsByDepartments();
    }

    @Op
    @NotTransacted
    public static void saveOrUpdateMenuTemplate(@Arg("menuTemplate") @NotNull final ByValue<MenuTemplate> menuTemplate) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        MenuTemplate menuTemplateToSave = menuTemplate.value();
        // Validation happens before the transaction, so a template with repeated product and size
        // rows is rejected and nothing is written.
        validateMenuTemplate(menuTemplateToSave);
        // Create or edit?
        final MenuTemplate oldMenuTemplate = em.get(MenuTemplate.class, menuTemplateToSave.getId());

        em.runTransacted(() -> {
            MenuTemplate newMenuTemplate = EntityUtil.saveOrUpdateEntity(menuTemplate);

            if (oldMenuTemplate != null) {
                newMenuTemplate.setUserModified(TerminalSessionImpl.getUserSafe());
            } else {
                newMenuTemplate.setUserCreated(TerminalSessionImpl.getUserSafe());
            }
        });
    }

    @Op
    @NotNull
    @NotTransacted
    public static List<MenuTemplate> getMenuTemplates(@Arg("dateFrom") @NotNull final Date dateFrom,
                                                      @Arg("dateTo") @NotNull final Date dateTo) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Selection is by creation date only, and both bounds are inclusive. A template created
        // exactly at dateTo is returned, and one created a millisecond before dateFrom is not.
        return em.getAll(MenuTemplate.class)
                .stream()
                .filter(mt -> !mt.getCreated().before(dateFrom) && !mt.getCreated().after(dateTo))
                .collect(Collectors.toList());
    }

    @Op
    @NotNull
    @NotTransacted
    public static MenuTemplate getMenuTemplate(@Arg("templateId") @NotNull final Guid templateId) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final MenuTemplate menuTemplate = em.get(MenuTemplate.class, templateId);
        if (menuTemplate != null) {
            return menuTemplate;
        } else {
            throw RestoException.format("Cannot find MenuTemplate with id '%s'", templateId);
        }
    }

    @Op
    @NotTransacted
    public static void setMenuTemplateDeleted(@Arg("templateId") @NotNull final Guid templateId,
                                              @Arg("deleted") final boolean deleted
    ) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final MenuTemplate menuTemplate = em.get(MenuTemplate.class, templateId);
        if (menuTemplate != null) {
            // Only restoring runs validation, so marking a template deleted never fails on
            // duplicate rows, while restoring a template that has duplicates throws and leaves it
            // deleted.
            if (!deleted) {
                // If we restore the template, check integrity
                validateMenuTemplate(menuTemplate);
            }
            em.runTransacted(() -> menuTemplate.setDeleted(deleted));
        } else {
            throw RestoException.format("Cannot find MenuTemplate with id '%s'", templateId);
        }
    }

    private static void validateMenuTemplate(@NotNull final MenuTemplate menuTemplate) {

        // Rows are grouped by product and size together, so the same product with two different
        // sizes is allowed. Two rows for one product with the same size form a group of two.
        final Map<ProductSizeKey, List<MenuTemplateItem>> menuTemplateItemsMap =
                menuTemplate.getPriceTable().stream().collect(Collectors.groupingBy(
                        menuTemplateItem -> ProductSizeKey.of(menuTemplateItem.getProduct(), menuTemplateItem.getProductSize())));

        // All duplicated keys are collected first so the displayed error lists every offending
        // pair at once rather than only the first one found.
        Collection<ProductSizeKey> duplicates = new HashSet<>();
        menuTemplateItemsMap.forEach((productSizeKey, menuTemplateItems) -> {
            if (menuTemplateItems.size() > 1) {
                duplicates.add(productSizeKey);
            }
        });
        if (!duplicates.isEmpty()) {
            throw DisplayableException.error(RestoServerErrors.MenuTemplate_error_duplicateProductSizeKey, duplicates);
        }
    }

    @Op
    @NotTransacted
    public static void createMenuChangeDocuments(
            @Arg("templateId") @NotNull final Guid templateId,
            @Arg("departmentIds") @Nullable final Collection<Guid> departmentIds,
            @Arg("beginDate") @NotNull final Date beginDate,
            @Arg("endDate") @Nullable final Date endDate,
            @Arg("deletePreviousMenu") final boolean deletePreviousMenu
    ) {
        // Only the sign of this offset matters here. A negative value skips loading documents from
        // the database, and zero or any positive value loads them.
        final int daysBeforeToday = RestoServiceLocator.get(RestoProperties.class).getMenuChangeDocumentLoadDaysOffset();

        // The database loads run before the transaction starts and are passed in ready-made; the
        // transactional part only adds documents from the entity manager.
        final List<TreeMenuChangeDocument> beginDateDbDocuments = daysBeforeToday < 0
                ? new ArrayList<>() /*empty list*/
                : AllMenuChangeDocumentsHelper.loadAllDb(beginDate, DocumentStatus.PROCESSED);

        // With no end date the new menu is open-ended, using the maximum date. Otherwise it lasts
        // to the end of the given day, so an end date at noon still covers the whole day.
        final Date additionalBeginDate = endDate == null ? DateUtils.MAX_DATE : DateUtils.toEndOfTheDay(endDate);

        final List<TreeMenuChangeDocument> endDateDbDocuments = daysBeforeToday < 0
                ? new ArrayList<>() /*empty list*/
                : AllMenuChangeDocumentsHelper.loadAllDb(additionalBeginDate, DocumentStatus.PROCESSED);


        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            createMenuChangeDocumentsImpl(templateId, departmentIds, beginDate, additionalBeginDate,
                    beginDateDbDocuments, endDateDbDocuments, deletePreviousMenu);
        });
    }

    /**
     * Load and create menu documents from menu template
     *
     * @param templateId          - menu template identifier
     * @param beginDate           - start date for planned menu
     * @param additionalBeginDate - end of the day of the planned menu end date, or the maximum date if there is none
     */
    @Transactional
    private static void createMenuChangeDocumentsImpl(
            @NotNull final Guid templateId,
            @Nullable final Collection<Guid> departmentIds,
            @NotNull Date beginDate,
            @NotNull Date additionalBeginDate,
            @NotNull final List<TreeMenuChangeDocument> beginDateDbDocuments,
            @NotNull final List<TreeMenuChangeDocument> endDateDbDocuments,
            final boolean deletePreviousMenu
    ) {

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        final Collection<ClientPriceCategory> priceCategories = em.getAllNotDeletedCopy(ClientPriceCategory.class);
        final MenuTemplate menuTemplate = em.get(MenuTemplate.class, templateId);
        if (menuTemplate == null) {
            throw RestoException.format("Menu template with id '%s' not found", templateId);
        }
        // The template is validated again inside the transaction, so duplicate product and size
        // rows fail before any existing document is touched.
        validateMenuTemplate(menuTemplate);

        final List<DepartmentEntity> allDepartments = em.getAllNotDeletedCopy(DepartmentEntity.class);
        // Null ids mean every non-deleted department. Ids that match no non-deleted department are
        // dropped silently, and if none match, nothing is created at all.
        final Set<DepartmentEntity> selectedDepartments
                = departmentIds == null
                ? new HashSet<>(allDepartments)
                : allDepartments.stream().filter(departmentEntity -> departmentIds.contains(departmentEntity.getId())).collect(Collectors.toSet());

        if (selectedDepartments.isEmpty()) {
            return;
        }

        final TreeMenuChangeDocument menuChangeDocument = new TreeMenuChangeDocument("", beginDate);

        final DocumentNumberManager numberManager = RestoServiceLocator.get(DocumentNumberManager.class);
        // The document is created with an empty number first because the number manager generates
        // the number from the document object itself.
        final String documentNumber = numberManager.generateNew(menuChangeDocument);
        menuChangeDocument.setDocumentNumber(documentNumber);
        menuChangeDocument.setComment(LocalizationUtil.getMessage(RestoServerResources.MENUCHANGEDOCUMENT_GENERATED_WITH_TEMPLATE_COMMENT, menuTemplate.getName()));

        // A template with a period schedule always produces a document that keeps the previous
        // menu, whatever the caller asked. The local deletePreviousMenu flag still reaches the
        // overlap handling below unchanged.
        if (menuTemplate.getPeriodSchedule() != null) {
            menuChangeDocument.setSchedule(new PeriodScheduleInfo(menuTemplate.getPeriodSchedule()));
            menuChangeDocument.setDeletePreviousMenu(false);
        } else {
            menuChangeDocument.setDeletePreviousMenu(deletePreviousMenu);
        }

        // We'll use this later to create documents needed after the menu change document generation if there are overlapping
        // products with the previous document's version.
        final Map<Pair<Date, PeriodScheduleInfo>, TreeMenuChangeDocument> additionalDocuments = new HashMap<>();
        // The end of the new menu is also the start of any additional document created below,
        // hence the name additionalBeginDate.
        menuChangeDocument.setDateTo(additionalBeginDate);

        final Set<TreeMenuChangeDocument> correctedDocuments = new HashSet<>();

        final List<TreeMenuChangeDocument> beginDateEmDocuments = AllMenuChangeDocumentsHelper.loadAllEm(beginDate, DocumentStatus.PROCESSED);
        // Items of documents in effect at the start of the new menu are the ones the new document
        // may override. Items in effect at its end are used only to tell whether a later document
        // already takes over a product.
        final Collection<TreeMenuChangeDocumentItem> beginDateDocumentsItems =
                getExistingDocumentsItems(beginDateEmDocuments, beginDateDbDocuments, menuChangeDocument, deletePreviousMenu, selectedDepartments);

        final List<TreeMenuChangeDocument> endDateEmDocuments = AllMenuChangeDocumentsHelper.loadAllEm(additionalBeginDate, DocumentStatus.PROCESSED);
        final Collection<TreeMenuChangeDocumentItem> endDateDocumentsItems =
                getExistingDocumentsItems(endDateEmDocuments, endDateDbDocuments, menuChangeDocument, deletePreviousMenu, selectedDepartments);

        // Two different sets are needed. Overlap with earlier documents is checked by product
        // alone, while re-adding uncovered rows is checked by product and size.
        final Set<ProductSizeKey> menuTemplateProductSizeKeys =
                menuTemplate.getPriceTable().stream().map(menuTemplateItem -> ProductSizeKey.of(menuTemplateItem.getProduct(), menuTemplateItem.getProductSize())).collect(Collectors.toSet());
        final Set<Product> menuTemplateProducts = menuTemplate.getPriceTable().stream().map(MenuTemplateItem::getProduct).collect(Collectors.toSet());

        // An AtomicInteger serves as a mutable counter inside the lambdas. Template rows are
        // numbered from 0 in price table order, and copied items continue the same sequence.
        final AtomicInteger newItemNum = new AtomicInteger(0);

        menuTemplate.getPriceTable().forEach(
                menuTemplateItem -> menuChangeDocument.addItem(
                        createMenuChangeDocumentItem(menuChangeDocument, menuTemplateItem, selectedDepartments, priceCategories, newItemNum.getAndIncrement())
                )
        );

        // Suppose the template has a pizza in size L and an earlier document has the same pizza in
        // size M. The M item passes this product filter, is removed or trimmed in its own
        // document, and because the pair is not in the template it is copied into the new
        // document.
        beginDateDocumentsItems.stream()
                .filter(docItem -> menuTemplateProducts.contains(docItem.getProduct()))
                .forEach(docItem -> {
                    TreeMenuChangeDocument document = docItem.getDocument();

                    // The copy is taken before any departments are removed below, so copies made
                    // later still see the item's original department set.
                    TreeMenuChangeDocumentItem docItemCopy = EntityUtil.deepClone(docItem);
                    // When the item covers exactly the selected departments, the new document
                    // fully replaces it.
                    if (selectedDepartments.equals(docItem.getDepartments())) {
                        // just remove this item for this documents (it overlapped by new document item)
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format("%s removed from %s, overridden in new document %s", docItem, document, menuChangeDocument));
                        }
                        document.removeItem(docItem);
                    } else {
                        // Replacing the previous menu takes the item out of its document whatever
                        // departments it covers.
                        if (deletePreviousMenu) {
                            // remove this item from the document and copy it to the new document
                            if (LOG.isDebugEnabled()) {
                                LOG.debug(String.format("%s moved from %s to new document %s", docItem, document, menuChangeDocument));
                            }
                            document.removeItem(docItem);
                        } else {
                            if (CollectionsUtil.containsAny(selectedDepartments, docItem.getDepartments())) {
                                // remove departments that intercept the new document from the crossed document
                                // if the crossed document remains without departments, simply remove it
                                final Set<DepartmentEntity> movedDepartments = new HashSet<>(docItem.getDepartments());
                                // Only the shared departments are taken away. An item for A, B and
                                // C, with B and D selected, loses B and keeps A and C. An item
                                // only for B would end up empty and be removed entirely.
                                movedDepartments.retainAll(selectedDepartments);
                                docItem.getDepartments().removeAll(movedDepartments);

                                if (LOG.isDebugEnabled()) {
                                    LOG.debug(String.format("Prices for departments %s of %s moved from %s to new document %s", movedDepartments, docItem, document, menuChangeDocument));
                                }

                                if (docItem.getDepartments().isEmpty()) {
                                    document.removeItem(docItem);
                                }
                            } else {
                                // New document allows to change prices for selected departments only, and current document item does not intercept for it`s departments
                                // Do nothing return
                                return;
                            }
                        }
                    }

                    // Each document touched above is collected once so it can be re-saved or
                    // deleted after all items are processed.
                    correctedDocuments.add(document);

                    ProductSizeKey productSizeKey = ProductSizeKey.of(docItem.getProduct(), docItem.getProductSize());
                    if (!menuTemplateProductSizeKeys.contains(productSizeKey)) {
                        // copy document item with overridden inclusion maps from actual menu/price list
                        menuChangeDocument.addItem(copyMenuChangeDocumentItem(menuChangeDocument, docItemCopy, newItemNum.getAndIncrement(), deletePreviousMenu, selectedDepartments));
                    }

                    // Process merging period scheduled menu
                    // This will happen only if there are periods in the crossed document that are longer than in new document
                    // In this case, create a new document that will contain the remaining of this crossed document
                    final boolean nextDocumentExists =
                            endDateDocumentsItems.stream().anyMatch(item -> item.getProduct().equals(docItem.getProduct()));
                    // A carry-over document is needed only when the crossed document runs past the
                    // end of the new one and no document in effect at that end already has the
                    // product. Otherwise the product would vanish from the menu once the new
                    // document expires.
                    if (menuChangeDocument.getDateTo().before(document.getDateTo()) && !nextDocumentExists) {

                        Date additionalEndDate = document.getDateTo();
                        PeriodScheduleInfo periodScheduleInfo = document.getSchedule();
                        // Items crossed from documents that share both the end date and the
                        // schedule are gathered into a single additional document instead of one
                        // per item.
                        Pair<Date, PeriodScheduleInfo> dateScheduleKey = Pair.create(additionalEndDate, periodScheduleInfo);

                        // Do we already have a document for such end date and period schedule?
                        TreeMenuChangeDocument additionalDocument = additionalDocuments.get(dateScheduleKey);

                        if (additionalDocument == null) {
                            // The additional document starts where the new menu ends and lasts
                            // until the crossed document would have ended, under the crossed
                            // document's schedule.
                            additionalDocument = new TreeMenuChangeDocument("", additionalBeginDate);
                            additionalDocument.setDateTo(additionalEndDate);
                            additionalDocument.setSchedule(periodScheduleInfo);
                            additionalDocuments.put(dateScheduleKey, additionalDocument);
                        }

                        // Numbers continue after the largest number already in this additional
                        // document, starting at 1 when it is empty. With items numbered 1 and 2
                        // the next gets 3.
                        int num = additionalDocument.getItems().stream().mapToInt(TreeMenuChangeDocumentItem::getNum).max().orElse(0) + 1;
                        additionalDocument.addItem(copyMenuChangeDocumentItem(additionalDocument, docItemCopy, num, deletePreviousMenu, selectedDepartments));
                    }
                });

        // A crossed document left with no items is saved as deleted, with a comment naming the new
        // document and template; the others are saved with their reduced item lists.
        correctedDocuments.forEach(document -> {
            if (document.getItems().isEmpty()) {
                String comment = LocalizationUtil.getMessage(RestoServerResources.MENUCHANGEDOCUMENT_CONSUMED_BY_NEW_DOCUMENT,
                        menuChangeDocument.getDocumentNumber(), menuTemplate.getName());
                document.setComment(comment);
                DocumentService.saveDocumentWithStatus(document, DocumentStatus.DELETED);

                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("%s consumed by new document %s", document, menuChangeDocument));
                }
            } else {
                DocumentService.saveOrUpdateDocument(document, null);

                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("%s changed by new document %s", document, menuChangeDocument));
                }
            }
        });

        // The new document is saved only after the crossed documents, and before the additional
        // ones, whose comment refers to its number.
        DocumentService.saveDocumentWithStatus(menuChangeDocument, DocumentStatus.PROCESSED);

        additionalDocuments.values().forEach(additionalDocument -> {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Creating additional document for overlapping products: %s", additionalDocument));
            }
            // Additional documents get their numbers only here, once all items have been
            // collected, and each is saved as processed. Each keeps the previous menu, so it only
            // adds back the carried items.
            final String additionalDocumentNumber = numberManager.generateNew(additionalDocument);
            additionalDocument.setDocumentNumber(additionalDocumentNumber);
            additionalDocument.setDeletePreviousMenu(false);
            additionalDocument.setComment(LocalizationUtil.getMessage(RestoServerResources.MENUCHANGEDOCUMENT_GENERATED_FOR_OVERLAPPED_PRODUCTS,
                    menuChangeDocument.getDocumentNumber(), menuTemplate.getName()));
            DocumentService.saveDocumentWithStatus(additionalDocument, DocumentStatus.PROCESSED);

        });
    }

    /**
     * Retrieves all document items for new document's date range.
     */
    private static Collection<TreeMenuChangeDocumentItem> getExistingDocumentsItems(
            @NotNull final Collection<TreeMenuChangeDocument> emDocuments,
            @NotNull final Collection<TreeMenuChangeDocument> dbDocuments,
            @NotNull final TreeMenuChangeDocument newDocument,
            final boolean deletePreviousMenu,
            @NotNull final Set<DepartmentEntity> selectedDepartments) {

        // Items from every qualifying document are gathered into one flat list. Each item still
        // reports its own document through getDocument, which the caller relies on.
        final Collection<TreeMenuChangeDocumentItem> documentsItems = new ArrayList<>();
        // Need to merge loaded EM and DB documents

        final Collection<TreeMenuChangeDocument> existingDocuments = AllMenuChangeDocumentsHelper.combineEmAndDbDocuments(emDocuments, dbDocuments, /*clone*/true);
        // A document qualifies when it is not the new document itself, has the same schedule (two
        // null schedules count as equal), and, unless the previous menu is being replaced, shares
        // at least one department with the selection.
        existingDocuments.stream()
                .filter(document -> !document.getId().equals(newDocument.getId())) //Skip new document
                .filter(document -> Objects.equals(document.getSchedule(), newDocument.getSchedule())) //Skip document with not same period schedule
                .filter(document ->
                        deletePreviousMenu || CollectionUtils.containsAny(document.getDepartments(), selectedDepartments) // Find by departments
                )
                .map(EntityUtil::deepClone)
                .map(TreeMenuChangeDocument::getModifiableItems)
                .forEach(documentsItems::addAll);

        return documentsItems;
    }

    private static TreeMenuChangeDocumentItem createMenuChangeDocumentItem(
            @NotNull TreeMenuChangeDocument document,
            @NotNull MenuTemplateItem menuTemplateItem,
            @NotNull Set<DepartmentEntity> departments,
            @NotNull Collection<ClientPriceCategory> priceCategories,
            int num) {

        Product product = menuTemplateItem.getProduct();
        ProductSize productSize = menuTemplateItem.getProductSize();
        BigDecimal priceForBaseCategory = menuTemplateItem.getPriceForBaseCategory();

        // A null base price means the row is excluded for the base category, and the item then
        // carries a null new price.
        boolean includedForBaseCategory = priceForBaseCategory != null;
        Map<ClientPriceCategory, BigDecimal> pricesForCategories = new HashMap<>();
        Map<ClientPriceCategory, Boolean> includeForCategories = new HashMap<>();
        // Only the given non-deleted categories are considered, and each gets an inclusion flag.
        // For categories X and Y with a template price of 200 for X only, prices become X to 200
        // and inclusion becomes X true and Y false. Template prices for other categories are
        // ignored.
        priceCategories.forEach(priceCategory -> {
            BigDecimal price = menuTemplateItem.getPricesForCategories().get(priceCategory);
            if (price != null) {
                pricesForCategories.put(priceCategory, price);
            }
            includeForCategories.put(priceCategory, price != null);
        });

        TreeMenuChangeDocumentItem menuChangeDocumentItem =
                new TreeMenuChangeDocumentItem(document, num, departments, product, productSize);
        menuChangeDocumentItem.setIncluding(includedForBaseCategory);
        menuChangeDocumentItem.setNewPrice(priceForBaseCategory);
        menuChangeDocumentItem.setPricesForCategories(pricesForCategories);
        menuChangeDocumentItem.setIncludeForCategories(includeForCategories);
        return menuChangeDocumentItem;
    }


    private static TreeMenuChangeDocumentItem copyMenuChangeDocumentItem(
            @NotNull TreeMenuChangeDocument document,
            @NotNull TreeMenuChangeDocumentItem copyFromDocumentItem,
            int num,
            final boolean deletePreviousMenu,
            final Set<DepartmentEntity> selectedDepartments
    ) {
        // These are the departments both selected for the new document and covered by the source
        // item, based on the copy taken before any trimming.
        final Set<DepartmentEntity> interceptedDepartments = new HashSet<>(selectedDepartments);
        interceptedDepartments.retainAll(copyFromDocumentItem.getDepartments());

        // With the previous menu replaced, the item keeps every department it had. Otherwise only
        // the shared ones are kept. A source item for A, B and C with B and D selected yields B
        // alone.
        final Set<DepartmentEntity> affectedDepartments =
                deletePreviousMenu ? copyFromDocumentItem.getDepartments() : interceptedDepartments;

        TreeMenuChangeDocumentItem menuChangeDocumentItem =
                new TreeMenuChangeDocumentItem(document, num, affectedDepartments, copyFromDocumentItem.getProduct(), copyFromDocumentItem.getProductSize());
        // Inclusion, price, tax category and per-category maps come from the source item
        // unchanged, so the copy keeps the earlier prices.
        menuChangeDocumentItem.setIncluding(copyFromDocumentItem.isIncluding());
        menuChangeDocumentItem.setNewPrice(copyFromDocumentItem.getNewPrice());
        menuChangeDocumentItem.setTaxCategory(copyFromDocumentItem.getTaxCategory());
        menuChangeDocumentItem.setPricesForCategories(copyFromDocumentItem.getPricesForCategories());
        menuChangeDocumentItem.setIncludeForCategories(copyFromDocumentItem.getIncludeForCategories());
        return menuChangeDocumentItem;
    }
}
