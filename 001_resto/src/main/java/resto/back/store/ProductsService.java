/*
 * Implements the "products" remote service: static operations that create, update, move, delete
 * and restore nomenclature entities and read price-list, ingredient, expiry and nutrition data
 * derived from them. Write operations load and save entities through the EntityManager obtained
 * from RestoServiceLocator, stamp the current user on changed entities, and fire BackEvents so
 * other parts of the back office can react. Modifier products are kept consistent with the dishes
 * that bind their modifier group: moving, creating, deleting or restoring a modifier adds or
 * removes its child binding in those dishes. Group moves and visibility-filter changes compare the
 * departments a group is visible to before and after, and when new departments gain access, the
 * images of the affected assembly charts are queued for a revision bump. Nutrition values are
 * recomputed from the current assembly chart, recursing either into ingredients or into the
 * products that use the changed one.
 */
package resto.back.store;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Interval;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.AllMenuChangeDocumentsHelper;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.images.WithSavedImageOnCommitListener;
import resto.back.reports.DateDetalization;
import resto.back.reports.StoreProductPair;
import resto.back.store.balance.StoresProductsBalance;
import resto.back.store.pricelist.IncomingPriceListServiceHelper;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.back.timetable.TimeTableItem;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentFilter;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.chain.menu.dao.PriceListItemDao;
import resto.chain.menu.dao.PriceListTable;
import resto.chain.menu.dto.PriceListDto;
import resto.chain.menu.dto.PriceListItemDto;
import resto.chain.menu.dto.PriceListItemKeyDto;
import resto.config.CookingPlaceType;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.AbstractMemoryEntityManager;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PersistedEntity;
import resto.db.Transactional;
import resto.db.XMLConverter;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyUtil;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.front.ChoiceBinding;
import resto.front.ChoiceBindingRedefinition;
import resto.front.business.OuterEconomicActivityNomenclatureCode;
import resto.front.setup.QuickLabels;
import resto.front.setup.dao.LoadedQuickLabelsDao;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.protocol.RestApiError;
import resto.protocol.RestApiV3ErrorInfo;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.ExceptionTestUtil;
import resto.utils.Pair;
import resto.utils.ProductHelper;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.PeriodScheduleInfo;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfoUtils;

@RemoteService(name = "products")
public class ProductsService {

    /**
     * Used only to warn when incoming quick labels replace existing ones for the same department
     * and section.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Matched with matches(), so the whole string must be digits: "0042" passes and yields 42,
     * while "A12" or "12-b" are skipped when the next nomenclature number or fast code is
     * computed.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

    /**
     * For each incoming quick-labels value, the existence check runs before saving, because once
     * saveOrUpdateEntity has stored the value the lookup would always find it. Other live labels
     * for the same department and section are retired first. Exactly one event is then fired per
     * value: deleted, created or changed, keyed by the section of the saved entity.
     */
    @ApiVisibleMethod
    @Op
    public static void saveOrUpdateQuickLabels(@Arg("labels") Collection<ByValue<QuickLabels>> labels) {
        for (ByValue<QuickLabels> quickLabels : labels) {
            boolean created = RestoServiceLocator.get(EntityManager.class).get(QuickLabels.class, quickLabels.value().getId()) == null;
            //удаление дубликата
            deleteDuplicatesIfExist(quickLabels.value());
            QuickLabels labelsNew = EntityUtil.saveOrUpdateEntity(quickLabels);
            // A value that arrives flagged as deleted is saved and then flagged again inside an
            // updating/update bracket on the stored entity, and it fires the deleted event rather
            // than created or changed.
            if (quickLabels.value().isDeleted()) {
                labelsNew.updating();
                labelsNew.setDeleted(true);
                labelsNew.update();
                BackEvents.fireFastMenuDeleted(labelsNew.getSection());
            } else if (created) {
                BackEvents.fireFastMenuCreated(labelsNew.getSection());
            } else {
                BackEvents.fireFastMenuChanged(labelsNew.getSection());
            }
        }
    }

    /**
     * Leaves at most one live quick-labels entity per department and section on this path. An
     * incoming value that is itself deleted changes nothing. Every other non-deleted entity in the
     * same slot is marked deleted inside its own updating/update bracket, and the ids being
     * replaced are logged together with the incoming id.
     */
    private static void deleteDuplicatesIfExist(QuickLabels quickLabels) {
        if (quickLabels.isDeleted()) {
            return;
        }
        LoadedQuickLabelsDao dao = RestoServiceLocator.get(LoadedQuickLabelsDao.class);
        // The incoming id is filtered out, so saving the same labels again does not delete the
        // entity that is about to be updated.
        List<QuickLabels> quickLabelsList = dao.getQuickLabels(quickLabels.getDepartment(), quickLabels.getSection()).stream()
                .filter(ql -> !ql.isDeleted())
                .filter(ql -> !ql.getId().equals(quickLabels.getId()))
                .collect(Collectors.toList());
        if (!quickLabelsList.isEmpty()) {
            LOG.warn.format("Deleting existing QuickLabels in favor of incoming. Existing: %s, incoming: %s",
                    Lists.newArrayList(Iterators.transform(quickLabelsList.iterator(), entity -> entity.getId())), quickLabels.getId());
            quickLabelsList.stream().forEach(ql -> {
                ql.updating();
                ql.setDeleted(true);
                ql.update();
            });
        }
    }

    /**
     * Assigns 1-based positions in list order. Only entries whose position is null or different
     * are written and stamped with the current user. Example: list [A, B, C] with stored positions
     * 1, 5, 3 sets B to 2 and C to 3, and A stays untouched.
     */
    @Op
    public static void updateProductsPositions(@Arg("list") List<ProductTreeEntity> products) {
        int i = 0;
        for (ProductTreeEntity product : products) {
            i++;
            int newPosition = i;
            // The null test has to come first, because the comparison with the int position
            // unboxes getPosition() and would throw on null.
            if (product.getPosition() == null || product.getPosition() != newPosition) {
                product.setPosition(newPosition);
                product.setUserModified(TerminalSessionImpl.getUserSafe());
            }
        }
    }

    /**
     * Bulk import of categories, groups and products, in an order that lets later entities
     * reference earlier ones. Categories are saved first and collected by id. Groups are saved
     * parents-first and also collected. Products are then relinked to the saved groups, categories
     * and modifier groups before they are stored. Delete and undelete lists are applied after all
     * saves, and local ids are copied onto the stored entities last. Every list may be null and is
     * then skipped.
     */
    @Op
    public static void updateProductsAndGroups(@Arg("categoriesToCreateOrUpdate") List<ByValue<ProductCategory>> categoriesToCreateOrUpdate,
                                               @Arg("categoriesToDelete") List<ProductCategory> categoriesToDelete,
                                               @Arg("categoriesToUnDelete") List<ProductCategory> categoriesToUnDelete,
                                               @Arg("productsToCreateOrUpdate") List<ByValue<Product>> productsToCreateOrUpdate,
                                               @Arg("productsToDelete") List<Product> productsToDelete,
                                               @Arg("productsToUnDelete") List<Product> productsToUnDelete,
                                               @Arg("groupsToCreateOrUpdate") List<ByValue<ProductGroup>> groupsToCreateOrUpdate,
                                               @Arg("groupsToDelete") List<ProductGroup> groupsToDelete,
                                               @Arg("groupsToUnDelete") List<ProductGroup> groupsToUnDelete) {
        // The import event is fired before any entity of the batch is saved.
        BackEvents.fireProductsImportedFromRKeeper();
        // These maps hold the entities saved in this call, keyed by id, so that later steps point
        // at stored entities rather than at the incoming copies.
        Map<Guid, ProductCategory> categoryById = Maps.newHashMap();
        Map<Guid, ProductGroup> groupsById = Maps.newHashMap();

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        if (categoriesToCreateOrUpdate != null) {
            for (ByValue<ProductCategory> category : categoriesToCreateOrUpdate) {
                ProductCategory entityProductCategory = EntityUtil.saveOrUpdateEntity(category);
                if (entityProductCategory != null) {
                    // The deleted flag of the incoming value is copied onto the saved entity
                    // explicitly. Only non-null results are registered for later lookups.
                    entityProductCategory.setDeleted(category.value().isDeleted());
                    categoryById.put(entityProductCategory.getId(), entityProductCategory);
                }
            }
        }

        if (groupsToCreateOrUpdate != null) {
            // Depth of each incoming group, counted along the incoming parent chain. Example: a
            // root group gets 0, its child 1 and a grandchild 2.
            Map<Guid, Integer> parentsCount = Maps.newHashMap();
            // putting all groups from list to map with count of parents
            for (ByValue<ProductGroup> group : groupsToCreateOrUpdate) {
                int parentCount = 0;
                ProductGroup parent = group.value().getParent();
                while (parent != null) {
                    parentCount++;
                    parent = parent.getParent();
                }
                parentsCount.put(group.value().getId(), parentCount);
            }
            // sort groups list by parent count
            groupsToCreateOrUpdate.sort(Comparator.comparingInt(o -> parentsCount.get(o.value().getId())));

            for (ByValue<ProductGroup> group : groupsToCreateOrUpdate) {
                if (group.value().getParent() != null) {
                    // A parent saved in this call takes precedence, with the entity manager as
                    // fallback. If neither knows the id, the incoming parent reference is left as
                    // it is.
                    ProductGroup productGroup = getGroupById(group.value().getParent().getId(), groupsById, em);
                    if (productGroup != null) {
                        group.value().setParent(productGroup);
                    }
                }
                group.value().setTaxCategory(group.value().getTaxCategory());
                ProductGroup entityGroup = EntityUtil.saveOrUpdateEntity(group);
                // The filter is taken from the incoming value; updateVisibilityFilter keeps it
                // only on root groups, so a nested group ends up with none.
                updateVisibilityFilter(entityGroup, group.value().getVisibilityFilter());
                if (entityGroup != null) {
                    entityGroup.setDeleted(group.value().isDeleted());
                    groupsById.put(entityGroup.getId(), entityGroup);
                }
            }
        }

        // Resolved at most once, and only when the first product without an accounting category is
        // found.
        AccountingCategory systemAccountingCategory = null;
        List<AccountingCategory> accountingCategoryList = em.getAllNotDeletedCopy(AccountingCategory.class);

        if (productsToCreateOrUpdate != null) {
            for (ByValue<Product> product : productsToCreateOrUpdate) {
                if (product.value().getParent() != null) {
                    ProductGroup productGroup = getGroupById(product.value().getParent().getId(), groupsById, em);
                    if (productGroup != null) {
                        product.value().setParent(productGroup);
                    }
                }
                // Only bindings that point at groups are relinked, to the group saved in this call
                // or to the stored one. Bindings to single products keep their incoming reference.
                if (product.value().getAllModifiers() != null) {
                    for (ChoiceBinding cb : product.value().getAllModifiers()) {
                        if (cb.getModifier() instanceof ProductGroup) {
                            ProductGroup origEntity = getGroupById(cb.getModifier().getId(), groupsById, em);
                            if (origEntity != null) {
                                cb.setModifier(origEntity);
                            }
                        }
                    }
                }
                // The category comes from those saved in this call, otherwise from the entity
                // manager by the same id.
                if (product.value().getCategory() != null) {
                    Guid categoryId = product.value().getCategory().getId();
                    ProductCategory category = categoryById.get(categoryId);
                    product.value().setCategory(category != null ? category : em.get(ProductCategory.class, categoryId));
                }
                product.value().setTaxCategory(product.value().getTaxCategory());

                // Containers are merged with the stored original before saving, so containers that
                // are missing from the incoming product are kept.
                restoreContainers(product);

                // The missing factors are restored from the stored original before the incoming
                // value is saved over it.
                ProductHelper.restoreMissingFactors(product.value(), EntityUtil.getOriginalEntity(product));

                Product entityProduct = EntityUtil.saveOrUpdateEntity(product);
                if (entityProduct != null) {
                    entityProduct.setDeleted(product.value().isDeleted());

                    if (entityProduct.getAccountingCategory() == null) {

                        // Takes the first system category in the list. If none is marked system,
                        // the loop leaves the last category assigned, and an empty list leaves
                        // null, so the product stays without one. Example: [A, B(system), C] gives
                        // B; [A, C] gives C.
                        if (systemAccountingCategory == null) {
                            for (AccountingCategory ac : accountingCategoryList) {
                                systemAccountingCategory = ac;
                                if (systemAccountingCategory.isSystem()) {
                                    break;
                                }
                            }
                        }

                        if (systemAccountingCategory != null) {
                            entityProduct.setAccountingCategory(systemAccountingCategory);
                        }
                    }
                }
            }
        }

        // Runs after all saves, so these lists override the deleted flags copied from incoming
        // values. Within each call the undelete list is applied after the delete list, so an id
        // found in both ends up not deleted.
        markAllDeleted(productsToDelete, productsToUnDelete);

        markAllDeleted(groupsToDelete, groupsToUnDelete);

        markAllDeleted(categoriesToDelete, categoriesToUnDelete);

        // Runs last, so local ids reach the stored entities created or updated above.
        copyLocalIds(categoriesToCreateOrUpdate);
        copyLocalIds(groupsToCreateOrUpdate);
        copyLocalIds(productsToCreateOrUpdate);
    }

    /**
     * Looks first in the groups saved during the current import, then in the entity manager.
     * Returns null only when both miss.
     */
    @Nullable
    private static ProductGroup getGroupById(@NotNull Guid groupId, @NotNull Map<Guid, ProductGroup> groupsById, @NotNull EntityManager em) {
        ProductGroup productGroup = groupsById.get(groupId);
        if (productGroup != null) {
            return productGroup;
        }
        return em.get(ProductGroup.class, groupId);
    }

    /**
     * Accepts a null collection so that callers can pass the optional import lists directly.
     */
    private static void copyLocalIds(Collection<? extends ByValue<? extends PersistedEntity>> sourceValues) {
        if (sourceValues != null) {
            for (ByValue<? extends PersistedEntity> value : sourceValues) {
                copyLocalId(value);
            }
        }
    }

    /**
     * Copies the incoming local id onto the stored entity that EntityUtil resolves for this value.
     */
    private static void copyLocalId(ByValue<? extends PersistedEntity> value) {
        EntityUtil.getOriginalEntity(value).setLocalId(value.value().getLocalId());
    }

    /**
     * Merges containers by id in a LinkedHashMap. The original containers go in first; incoming
     * ones replace entries with the same id in their original position, and new ones are appended.
     * Example: original [c1, c2] and incoming [c2', c3] give [c1, c2', c3]. Because originals are
     * always kept, a container cannot be dropped through this merge. Without an original, the
     * incoming list is left alone.
     */
    private static void restoreContainers(ByValue<Product> value) {
        Product newProduct = value.value();
        Product origProduct = EntityUtil.getOriginalEntity(value);

        if (origProduct != null) {
            LinkedHashMap<Guid, Container> containers = new LinkedHashMap<>();
            origProduct.getContainers().forEach(c -> {
                Container container = containers.put(c.getId(), c);
            });
            newProduct.getContainers().forEach(c -> {
                Container container = containers.put(c.getId(), c);
            });
            newProduct.setContainers(new ArrayList<>(containers.values()));
        }
    }

    /**
     * Detaches a modifier from every dish that binds it anywhere in its modifier tree.
     */
    private static void removeChildModifierFromAllProducts(@NotNull ProductTreeEntity modifier) {
        List<Product> productsWithChildModifier = getProductsWithChildModifier(modifier);
        productsWithChildModifier.forEach(product -> product.removeChildModifier(modifier));
    }

    @NotNull
    private static List<Product> getProductsWithChildModifier(@NotNull ProductTreeEntity modifier) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        return entityManager.getAll(Product.class).stream()
                .filter(product -> product.getType() == ProductType.DISH)
                .filter(product -> getAllModifierIds(product).contains(modifier.getId()))
                .collect(Collectors.toList());
    }

    @NotNull
    private static Set<Guid> getAllModifierIds(@NotNull ProductTreeEntity entity) {
        Set<Guid> allModifierIds = new HashSet<>();
        collectAllModifierIds(entity.getModifiers(), allModifierIds);
        return allModifierIds;
    }

    /**
     * A null list ends the recursion at that branch.
     */
    private static void collectAllModifierIds(@Nullable List<ChoiceBinding> choiceBindings, @NotNull Set<Guid> ids) {
        if (choiceBindings != null) {
            for (ChoiceBinding choiceBinding : choiceBindings) {
                ids.add(choiceBinding.getModifier().getId());
                collectAllModifierIds(choiceBinding.getChildModifiers(), ids);
            }
        }
    }

    /**
     * Adds the modifier as a child binding under the given group in each dish that binds that
     * group. Unlike removal, which searches all depths, only top-level bindings are matched here.
     */
    private static void addChildModifierToGroupModifiers(@NotNull ProductTreeEntity modifier, @NotNull Guid parentGuid) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        List<Product> productsWithGroupModifier = getProductsWithGroupModifier(entityManager, parentGuid);
        productsWithGroupModifier.forEach(product -> product.addChildModifier(modifier, parentGuid));
    }

    @NotNull
    private static List<Product> getProductsWithGroupModifier(@NotNull EntityManager entityManager, @NotNull Guid modifierParentId) {
        return entityManager.getAll(Product.class).stream()
                .filter(product -> product.getType() == ProductType.DISH)
                .filter(product -> product.getModifiers().stream()
                        .map(binding -> binding.getModifier().getId())
                        .anyMatch(id -> id.equals(modifierParentId)))
                .collect(Collectors.toList());
    }

    /**
     * Each entity is looked up again by id through getStrict, so the flag is set on the stored
     * instance rather than on the argument. Undelete runs after delete.
     */
    private static void markAllDeleted(@Nullable List<? extends PersistedEntity> entitiesToDelete,
                                       @Nullable List<? extends PersistedEntity> entitiesToUnDelete) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        if (entitiesToDelete != null) {
            for (PersistedEntity entity : entitiesToDelete) {
                entityManager.getStrict(PersistedEntity.class, entity.getId()).setDeleted(true);
            }
        }

        if (entitiesToUnDelete != null) {
            for (PersistedEntity entity : entitiesToUnDelete) {
                entityManager.getStrict(PersistedEntity.class, entity.getId()).setDeleted(false);
            }
        }
    }

    /**
     * Saves or updates each supplier info in order. The list must not be null.
     */
    @Op
    public static void updateSupplierInfos(
            @Arg("supplierInfoList")
            List<ByValue<SupplierInfo>> supplierInfoList
    ) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        for (ByValue<SupplierInfo> supplierInfo : supplierInfoList) {
            EntityUtil.saveOrUpdateEntity(supplierInfo);
        }
    }

    @Op
    public static void updateSupplierProduct(
            @Arg("supplierProduct")
                    ByValue<Product> supplierProduct
    ) {
        EntityUtil.saveOrUpdateEntity(supplierProduct);
    }

    /**
     * Each incoming tax category is created or updated depending on whether the entity manager
     * already knows its id. An update also has ProductHelper bump the revision of the products
     * that use the stored category. Deletion first checks the cafe setup and throws if the
     * category is in use there, before any flag is set for that category. Undelete clears the flag
     * on the stored entity. Any of the three collections may be null.
     */
    @Op
    public static void updateTaxCategoryList(
            @Arg("taxCategoriesToCreateOrUpdate") @Nullable Collection<ByValue<TaxCategory>> taxCategoriesToCreateOrUpdate,
            @Arg("taxCategoriesToDelete") @Nullable Collection<TaxCategory> taxCategoriesToDelete,
            @Arg("taxCategoriesToUnDelete") @Nullable Collection<TaxCategory> taxCategoriesToUnDelete
    ) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (taxCategoriesToCreateOrUpdate != null) {
            for (ByValue<TaxCategory> taxCategory : taxCategoriesToCreateOrUpdate) {
                TaxCategory existingTaxCategory = em.get(TaxCategory.class, taxCategory.value().getId());
                if (existingTaxCategory == null) {
                    EntityUtil.saveEntity(taxCategory);
                    BackEvents.fireTaxCategoryCreated(taxCategory.value());
                } else {
                    EntityUtil.updateEntity(taxCategory);
                    BackEvents.fireTaxCategoryUpdated(taxCategory.value());
                    ProductHelper.bumpProductsRevision(existingTaxCategory);
                }
            }
        }

        if (taxCategoriesToDelete != null) {
            for (TaxCategory entity : taxCategoriesToDelete) {
                checkUsage(entity);
                TaxCategory existingTaxCategory = em.getStrict(TaxCategory.class, entity.getId());
                existingTaxCategory.setDeleted(true);
                BackEvents.fireTaxCategoryDeleted(existingTaxCategory);
            }
        }

        if (taxCategoriesToUnDelete != null) {
            for (TaxCategory entity : taxCategoriesToUnDelete) {
                TaxCategory existingTaxCategory = em.getStrict(TaxCategory.class, entity.getId());
                existingTaxCategory.setDeleted(false);
                BackEvents.fireTaxCategoryDeleted(existingTaxCategory);
            }
        }
    }

    /**
     * Rejects deletion of the tax category that the cafe setup uses as its prepay tax category,
     * comparing by id. A cafe with no prepay category never blocks deletion.
     */
    private static void checkUsage(TaxCategory entity) {
        CafeSetup cafe = CafeSetup.getCafe();
        TaxCategory prepayNds = cafe.getPrepayTaxCategory();
        if (prepayNds != null && prepayNds.getId().equals(entity.getId())) {
            throw DisplayableException.error(RestoServerErrors.TaxCategoryIsUsedForCafeSetupPrepayNds, entity.getName());
        }
    }

    /**
     * Updated categories are saved and forced to not-deleted, deleted ones are marked through
     * markDeleted, and each name becomes a new category. The permission is checked per created
     * name. None of the three lists may be null.
     */
    @Op
    public static void updateProductCategoryList(
            @Arg("listCreate") List<String> names,
            @Arg("listUpdate") List<ByValue<ProductCategory>> listUpdate,
            @Arg("listDelete") List<ProductCategory> listDelete
    ) {
        for (ByValue<ProductCategory> pc : listUpdate) {
            EntityUtil.updateEntity(pc).setDeleted(false);
        }
        for (ProductCategory pc : listDelete) {
            pc.markDeleted();
        }
        for (String name : names) {
            createProductCategory(name);
        }
    }

    /**
     * The permission check runs before anything is built, so a caller without the right creates
     * nothing. Each call creates a new category with a fresh Guid, even if the name already
     * exists.
     */
    @Op
    public static ProductCategory createProductCategory(@Arg("name") String name) {
        // Создание продуктовой категории.
        PermissionHelper.checkPermission(Permission.CAN_CREATE_PRODUCT_CATEGORY);
        ProductCategory pc = new ProductCategory(Guid.next(), name);
        pc.save();
        return pc;
    }

    /**
     * Steps: price lists are checked against the stored original (which may be null for a new id);
     * the product is saved; nomenclature number and fast code are generated if requested; creator
     * and modifier are stamped; update() is called on the saved entity; the created event is
     * fired. A new modifier placed inside a group is finally added as a child binding to every
     * dish that binds that group.
     */
    @Op
    public static Product createProduct(@Arg("product") ByValue<Product> product,
                                        @Arg("overrideFastCode") boolean overrideFastCode,
                                        @Arg("overrideCode") boolean overrideCode) {
        // создаём продукт в офисе
        // TODO тут проверить на уникальность num и code !!!!
        final Product originalProduct = EntityUtil.getOriginalEntity(product);

        IncomingPriceListServiceHelper.checkPriceListsOnProductUpdate(product.value(), originalProduct);

        Product p = EntityUtil.saveEntity(product);
        // The argument order of setProductTreeEntityCodes is (entity, nomenclature code, fast
        // code), so overrideCode goes before overrideFastCode here.
        setProductTreeEntityCodes(p, overrideCode, overrideFastCode);
        p.setUserCreated(TerminalSessionImpl.getUserSafe());
        p.setUserModified(TerminalSessionImpl.getUserSafe());
        p.update();

        BackEvents.fireProductCreated(p);

        // если создан модификатор, то надо представить его в качестве дочернего модификатора для группы модификаторов
        if (p.getType() == ProductType.MODIFIER && p.getParent() != null) {
            addChildModifierToGroupModifiers(p, p.getParent().getId());
        }
        return p;
    }

    /**
     * Пример использования нового API валидации createV3
     */
    @IgnoreUsageCheck("RMS-47646 API v3: пример использования нового апи валидации")
    @Op
    public static Product createProductApiV3(@Arg("product") ByValue<Product> productByValue,
                                                 @Arg("overrideFastCode") boolean overrideFastCode,
                                                 @Arg("overrideCode") boolean overrideCode) {
        // Errors are collected in a RestApiV3ErrorInfo rooted at "/product", with one sub-path per
        // checked field. If any error was recorded, only the collected warnings are added to the
        // current request info and null is returned without saving. Otherwise the request info
        // must exist, and the product is created through createProduct.
        RestApiV3ErrorInfo factory = RestApiV3ErrorInfo.instance("/product");
        Product product = productByValue.value();
        if (product.getId() == null) {
            factory.error("id", path -> RestApiError.back(path).format("empty id"));
        }

        ProductGroup productGroup = product.getParent();
        if(productGroup != null && productGroup.isDeleted()) {
            factory.error("productGroup", path -> RestApiError.back(path).format("productGroup is deleted: %s", productGroup));
        }

        validateModifiers(product, factory);

        TaxCategory taxCategory = product.getTaxCategory();
        if (taxCategory != null && taxCategory.isDeleted()) {
            factory.error("taxCategory", path -> RestApiError.back(path).format("taxCategory is deleted: %s", taxCategory));
        }

        factory.warn(null, path -> RestApiError.backWarn(path).format("test warning"));

        ProductCategory category = product.getCategory();
        if(category != null && category.isDeleted()) {
            factory.error("productCategory", path -> RestApiError.back(path).format("productCategory is deleted: %s", category));
        }

        if (!factory.getErrors().isEmpty()) {
            RequestInfo info = RestoServiceLocator.get(ActivityManager.class).getRequestInfoById();
            info.addAllWarnings(factory.getWarnings());
            return null;
        }

        RequestInfo info = RestoServiceLocator.get(ActivityManager.class).getRequestInfoById();
        // From here on the request info is required and is used to attach a warning after
        // creation.
        Objects.requireNonNull(info, "RequestInfo for Rest API v3 call not set");

        Product result = createProduct(productByValue, overrideFastCode, overrideCode);

        info.addWarning(RestApiError.backWarn(factory.getxPath()).format("test warning"));

        return result;
    }

    /**
     * A null modifier list passes. A MODIFIER product with any bindings gets a single error and no
     * further checks. Otherwise each binding is validated under its own indexed "modifiers" path:
     * product bindings with no parent group, so membership passes, and group bindings together
     * with their children. Any other nomenclature type throws instead of recording an error.
     */
    private static void validateModifiers(Product product, @NotNull RestApiV3ErrorInfo factory) {
        //TODO validate product.modifiers[*].modification, sizeFrom sizeTo
        List<ChoiceBinding> modifiers = product.getModifiers();
        if (modifiers == null) {
            return;
        }
        if (!modifiers.isEmpty() && product.getType() == ProductType.MODIFIER) {
            factory.error("modifiers", p -> RestApiError.back(p).format("product with type MODIFIER could not contains modifiers"));
            return;
        }
        int i = 0;
        for (ChoiceBinding modifier : modifiers) {
            RestApiV3ErrorInfo f = factory.array("modifiers", i++);
            ProductTreeEntity productTreeEntity = modifier.getModifier();
            if (productTreeEntity instanceof Product) {
                validateModifierAsProduct(modifier, null, f);
            }
            else if (productTreeEntity instanceof ProductGroup) {
                validateModifierAsProductGroup(modifier, f);
            }
            else {
                throw RestoException.format("Nomenclature type %s not supported, expected: Product, ProductGroup.",
                        productTreeEntity.getClass().getSimpleName());
            }
        }
    }

    /**
     * Stops after a deleted group or after min greater than max, so the range check below always
     * gets an ordered range. It then checks that the default lies within [min, max], that
     * free-of-charge does not exceed max, and that required bindings have min ≥ 1 while optional
     * ones have min = 0. Example: required with min 0, or optional with min 1, both fail. Children
     * are validated against this binding under indexed "modifiers" sub-paths.
     */
    private static void validateModifierAsProductGroup(@NotNull ChoiceBinding parent, @NotNull RestApiV3ErrorInfo info) {
        ProductGroup productGroup = (ProductGroup) parent.getModifier();
        if(productGroup.isDeleted()) {
            info.error("modifier/deleted", path -> RestApiError.back(path).format("productGroup is deleted: %s", productGroup));
            return;
        }
        if (parent.getMinimumAmount() > parent.getMaximumAmount()) {
            info.error("minimumAmount", path -> RestApiError.back(path).format("minimumAmount is greater than maximumAmount: min:%d, max:%d",
                    parent.getMinimumAmount(), parent.getMaximumAmount()));
            return;
        }
        // Guava's Range.closed throws when the lower bound exceeds the upper one; the early return
        // above prevents that.
        if (!Range.closed(parent.getMinimumAmount(), parent.getMaximumAmount()).contains(parent.getDefaultAmount())) {
            info.error("defaultAmount", path -> RestApiError.back(path).format("defaultAmount:%s out of range: min:%d, max:%d",
                    parent.getDefaultAmount(), parent.getMinimumAmount(), parent.getMaximumAmount()));
        }
        if (parent.getFreeOfChargeAmount() > parent.getMaximumAmount()) {
            info.error("freeOfChargeAmount", path -> RestApiError.back(path).format("freeOfChargeAmount:%d greater than maximumAmount:%d",
                    parent.getFreeOfChargeAmount(), parent.getMaximumAmount()));
        }
        if ((parent.isRequired() && parent.getMinimumAmount() < 1) || (!parent.isRequired() && parent.getMinimumAmount() != 0)) {
            info.error("minimumAmount", path -> RestApiError.back(path).format("for required modifiers minimumAmount should >= 1, for not required minimumAmount = 0:required:%s, minimumAmount:%d ",
                    parent.isRequired(), parent.getMinimumAmount()));
        }
        if (parent.getChildModifiers() == null) {
            return;
        }
        int i = 0;
        for (ChoiceBinding child : parent.getChildModifiers()) {
            validateModifierAsProduct(child, parent, info.array("modifiers", i++));
        }
    }

    /**
     * Membership in the parent group is checked first, and failing it ends the checks. The deleted
     * and type checks add their errors independently. An empty child list is normalized to null on
     * the incoming binding, while any non-empty child list is an error. Finally the binding checks
     * its own parameters against the parent.
     */
    private static void validateModifierAsProduct(@NotNull ChoiceBinding modifier, @Nullable ChoiceBinding parent, @NotNull RestApiV3ErrorInfo factory) {
        if (!isBelongToGroup(parent, modifier)) {
            factory.error(null, path -> RestApiError.back(path).format("modifier[%s, %s] is not belong to modifiers group[%s, %s]",
                    modifier.getModifier().getId(), modifier.getModifier().getName(),
                    parent.getModifier().getId(), parent.getModifier().getName()));
            return;
        }
        Product product = (Product) modifier.getModifier();
        if (product.isDeleted()) {
            factory.error("modifier/deleted", path -> RestApiError.back(path).format("product is deleted: %s", product));
        }
        if (product.getType() != ProductType.MODIFIER) {
            factory.error("modifier/type", path -> RestApiError.back(path).format("product passed as modifier not a modifier: %s", product));
        }
        if (modifier.getChildModifiers() != null && !modifier.getChildModifiers().isEmpty()) {
            factory.error("modifier/chilModifiers", path -> RestApiError.back(path).format("childModifiers not allowed in other modifiers"));
        } else {
            modifier.setChildModifiers(null);
        }
        modifier.validateParams(factory, parent);
        //TODO validate modifier.minimumAmount|maximumAmount|defaultAmount = 1|1 && required
        //TODO validate modifier.sizeFrom|sizeTo|modification|allSizes is null if product has not scale
        //TODO validate modifier.replaceDepartments != modifier.excludeDepartments
        //TODO validate modifier.allowedProducts != modifier.excludedProducts
    }

    /**
     * Without a parent every binding belongs. Otherwise the bound entity must be among the group's
     * direct child products of type MODIFIER, compared by entity equality. Deleted children are
     * not excluded.
     */
    private static boolean isBelongToGroup(@Nullable ChoiceBinding parent, @NotNull ChoiceBinding modifier) {
        if (parent == null) {
            return true;
        }
        ProductGroup productGroup = (ProductGroup) parent.getModifier();

        Set<ProductTreeEntity> childModifiers = productGroup.getChildProducts().stream()
                .filter(p -> p.getType() == ProductType.MODIFIER).collect(Collectors.toSet());
        return childModifiers.contains(modifier.getModifier());
    }

    /**
     * Each flag independently replaces the corresponding code with the next free one. With both
     * flags false the entity keeps the codes it arrived with.
     */
    public static void setProductTreeEntityCodes(@NotNull ProductTreeEntity productTreeEntity, boolean overrideNomenclatureCode, boolean overrideFastCode) {
        if (overrideNomenclatureCode) {
            // код номенклатуры (артикул номенклатуры) продукта
            createNextProductNum(productTreeEntity);
        }
        if (overrideFastCode) {
            // быстрый код продукта
            createNextProductCode(productTreeEntity);
        }
    }

    /**
     * The next number is the largest all-digit num, plus one, among non-deleted entities of the
     * same kind: same outer flag and same product-or-group type. Products are padded to at least
     * five digits and groups to four. Example: existing product nums "00041", "00007" and "A-3"
     * give 42, formatted "00042"; no numeric nums give "00001".
     */
    public static void createNextProductNum(@NotNull ProductTreeEntity productTreeEntity) {
        Collection<ProductTreeEntity> oldProductTreeEntities = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(ProductTreeEntity.class);
        BigInteger nextNomenclatureCode = oldProductTreeEntities.stream()
                .filter(entity -> isOuter(productTreeEntity) == isOuter(entity) && productTreeEntity.isProduct() ==  entity.isProduct())
                .filter(entity -> entity.getNum() != null && ProductsService.NUMBER_PATTERN.matcher(entity.getNum()).matches())
                .map(entity -> new BigInteger(Objects.requireNonNull(entity.getNum())))
                .max(BigInteger::compareTo)
                .orElse(BigInteger.ZERO).add(BigInteger.ONE);
        productTreeEntity.setNum(String.format(productTreeEntity.isProduct() ? "%05d" : "%04d", nextNomenclatureCode));
    }

    /**
     * Unlike the nomenclature number, candidates are matched only on the outer flag, so products
     * and groups share one fast-code sequence. With no numeric code the fallback is -1 plus 1, so
     * the first code is "0". Example: codes "12", "5" and "X" give "13". Codes are not
     * zero-padded.
     */
    public static void createNextProductCode(@NotNull ProductTreeEntity productTreeEntity) {
        Collection<ProductTreeEntity> oldProductTreeEntities = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(ProductTreeEntity.class);
        BigInteger nextFastCode = oldProductTreeEntities.stream()
                .filter(entity -> isOuter(productTreeEntity) == isOuter(entity))
                .filter(entity -> NUMBER_PATTERN.matcher(entity.getCode()).matches())
                .map(entity -> new BigInteger(entity.getCode()))
                .max(BigInteger::compareTo)
                .orElse(BigInteger.ZERO.subtract(BigInteger.ONE)).add(BigInteger.ONE);
        productTreeEntity.setCode(String.format("%d", nextFastCode));
    }

    /**
     * Groups are never treated as outer, since only Product carries the flag.
     */
    private static boolean isOuter(@NotNull ProductTreeEntity productTreeEntity) {
        return productTreeEntity.isProduct() && ((Product) productTreeEntity).isOuter();
    }

    /**
     * Containers are merged and the stored original is required; without it the call throws. A
     * parent change may queue assembly-chart images for a revision bump. Modifier bindings in
     * dishes are then adjusted for the move, price lists are checked, and container numbers are
     * validated, which throws on errors. Missing factors are restored, the entity is updated,
     * codes are regenerated if requested, and the updated event fires, followed by the price event
     * when the default sale price changed.
     */
    @Op
    public static Product updateProduct(@Arg("product") ByValue<Product> product,
                                        @Arg("overrideFastCode") boolean overrideFastCode,
                                        @Arg("overrideCode") boolean overrideCode) {
        // обновляем продукт в офисе
        // TODO тут проверить на уникальность num и code !!!!!

        Product productToUpdate = product.value();
        productToUpdate.setTaxCategory(productToUpdate.getTaxCategory());
        restoreContainers(product);

        Product originalProduct = EntityUtil.getOriginalEntity(product);
        if (originalProduct == null) {
            throw RestoException.format("Cannot update product: not found by id: %s", product);
        }

        // Parents are compared by id, null-safe, so a change from a group to no group, or the
        // reverse, also counts as a move.
        final Guid oldParentId = originalProduct.getParent() != null ? originalProduct.getParent().getId() : null;
        final Guid newParentId = productToUpdate.getParent() != null ? productToUpdate.getParent().getId() : null;
        if (!Objects.equals(oldParentId, newParentId)) {
            // This runs only when the product had a parent. The images are bumped when the target
            // group's root makes the product visible to departments that the old root did not.
            if (originalProduct.getParent() != null && isNeedToBumpAssemblerChartsImagesRevision(originalProduct.getParent(), productToUpdate.getParent())) {
                collectImagesToBumpRevision(originalProduct);
            }
        }

        if (RestoServiceLocator.get(RestoProperties.class).isAllowTestExceptions()) {
            ExceptionTestUtil.assertNewTestException(product.value().getName());
        }

        // удаляем при переносе из группы модификаторов
        if (originalProduct.getParent() != null && originalProduct.getType() == ProductType.MODIFIER &&
                (productToUpdate.getType() != ProductType.MODIFIER
                        || productToUpdate.getParent() == null
                        || !originalProduct.getParent().getId().equals(productToUpdate.getParent().getId()))) {
            removeChildModifierFromAllProducts(productToUpdate);
        }

        // добавляем при переносе в группу модификторов
        if (productToUpdate.getParent() != null && productToUpdate.getType() == ProductType.MODIFIER
                && (originalProduct.getType() != ProductType.MODIFIER
                || originalProduct.getParent() == null
                || !originalProduct.getParent().getId().equals(productToUpdate.getParent().getId()))) {
            addChildModifierToGroupModifiers(originalProduct, productToUpdate.getParent().getId());
        }

        IncomingPriceListServiceHelper.checkPriceListsOnProductUpdate(productToUpdate, originalProduct);

        validateContainerNums(productToUpdate);

        ProductHelper.restoreMissingFactors(product.value(), originalProduct);

        // Captured before updateEntity, so the comparison below sees the price as it was before
        // this update.
        BigDecimal defaultSalePriceOld = originalProduct.getDefaultSalePrice();

        Product p = EntityUtil.updateEntity(product);
        setProductTreeEntityCodes(p, overrideCode, overrideFastCode);
        p.setUserModified(TerminalSessionImpl.getUserSafe());
        BackEvents.fireProductUpdated(p);
        // compareTo ignores scale, so 10.0 and 10.00 do not count as a price change.
        if (p.getDefaultSalePrice().compareTo(defaultSalePriceOld) != 0) {
            BackEvents.fireDefaultSalePriceChanged(p, defaultSalePriceOld);
        }
        return p;
    }

    /**
     * Updates each product without regenerating its nomenclature number or fast code. A null list
     * does nothing.
     */
    @Op
    public static void updateProducts(@Arg("products") @Nullable List<ByValue<Product>> products) {
        if (products != null) {
            for (ByValue<Product> product : products) {
                updateProduct(product, false, false);
            }
        }
    }

    /**
     * A null or empty set returns without changes. Every product in the set gets the type and is
     * stamped with the current user.
     */
    @Op
    public static void updateProductsCookingPlaceType(@Arg("productSet") Set<Product> productSet,
                                                      @Arg("type") final CookingPlaceType type) {
        if (productSet == null || productSet.isEmpty()) {
            return;
        }
        for (Product p : productSet) {
            p.setPlaceType(type);
            p.setUserModified(TerminalSessionImpl.getUserSafe());
        }
    }

    /**
     * Products are handled first and then groups, all moved under the target group; a null target
     * moves them to the root. For each modifier with a parent, bindings are removed from all
     * dishes first, even when the target is the same group. If a target is given, the modifier is
     * then added back under the target. Update events are fired before the parent is changed.
     */
    @Op
    public static void moveProductsAndGroups(@Arg("products") List<Product> products,
                                             @Arg("groups") final List<ProductGroup> groups,
                                             @Arg("group") final ProductGroup group) {
        if (products != null) {
            for (Product product : products) {
                // Products without a parent never trigger the image bump; for groups the check
                // below always runs.
                if (product.getParent() != null && isNeedToBumpAssemblerChartsImagesRevision(product.getParent(), group)) {
                    collectImagesToBumpRevision(product);
                }
                // переносим модификатор из старой группы модификаторов в новую
                if (product.getType() == ProductType.MODIFIER) {
                    if (product.getParent() != null) {
                        removeChildModifierFromAllProducts(product);
                    }
                    if (group != null) {
                        addChildModifierToGroupModifiers(product, group.getId());
                    }
                }
                BackEvents.fireProductUpdated(product);
                product.setParent(group);
                product.setUserModified(TerminalSessionImpl.getUserSafe());
            }
        }

        if (groups != null) {
            for (ProductGroup g : groups) {
                BackEvents.fireProductGroupUpdated(g);
                if (isNeedToBumpAssemblerChartsImagesRevision(g, group)) {
                    collectImagesToBumpRevision(g);
                }
                g.setParent(group);
                g.setUserModified(TerminalSessionImpl.getUserSafe());
                // Recomputed after the parent change, so a group moved under another loses its
                // filter, because only root groups keep one.
                updateVisibilityFilter(g, g.getVisibilityFilter());
            }
        }
    }

    /**
     * The created event is fired with the incoming value before saving. The creator and modifier
     * stamps and the visibility filter are applied to the saved entity.
     */
    @Op
    public static ProductGroup createProductGroup(@Arg("productGroup") ByValue<ProductGroup> productGroup) {
        BackEvents.fireProductGroupCreated(productGroup.value());

        ProductGroup entity = EntityUtil.saveEntity(productGroup);
        entity.setParent(entity.getParent());
        entity.setUserCreated(TerminalSessionImpl.getUserSafe());
        entity.setUserModified(TerminalSessionImpl.getUserSafe());
        updateVisibilityFilter(entity, productGroup.value().getVisibilityFilter());
        return entity;
    }


    /**
     * The filter is kept only on a root group, and only when it is non-null and either the edition
     * is not a chain or the filter rejects at least one non-deleted department. Every other case
     * stores null. Example: in a chain with three departments, a filter that accepts all three is
     * dropped, and one excluding a single department is kept.
     */
    public static void updateVisibilityFilter(ProductGroup group, @Nullable DepartmentFilter newVisibilityFilter) {
        group.updating();
        List<Department> allNotDeletedCopy = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Department.class);
        if (group.getParent() == null
                && newVisibilityFilter != null
                && (!EditionManager.INSTANCE.current().isChain()
                || !Iterables.all(allNotDeletedCopy, newVisibilityFilter))) {
            // фильтр хранится только у корневой группы и только если в сети он скрывает хотя бы одно подразделение
            group.setVisibilityFilter(newVisibilityFilter);
        }
        else {
            group.setVisibilityFilter(null);
        }
        group.update();
    }

    /**
     * For a group that was and stays a root, the old and new visibility filters are compared.
     * Otherwise a changed parent id compares the old root's visibility with that of the new
     * parent. The updated event is fired with the incoming value before the entity is updated, and
     * the filter is recomputed afterwards.
     */
    @Op
    public static ProductGroup updateProductGroup(@Arg("productGroup") ByValue<ProductGroup> productGroup) {
        final ProductGroup productParam = productGroup.value();
        final ProductGroup originalEntity = EntityUtil.getOriginalEntity(productGroup);

        if (originalEntity.getParent() == null && productParam.getParent() == null) {
            if (isNeedToBumpAssemblerChartsImagesRevision(originalEntity.getVisibilityFilter(), productParam.getVisibilityFilter())) {
                collectImagesToBumpRevision(originalEntity);
            }
        } else {
            final Guid newParentId = productParam.getParent() != null ? productParam.getParent().getId() : null;
            final Guid oldParentId = originalEntity.getParent() != null ? originalEntity.getParent().getId() : null;
            if (!Objects.equals(newParentId, oldParentId)) {
                if (isNeedToBumpAssemblerChartsImagesRevision(originalEntity, productParam.getParent())) {
                    collectImagesToBumpRevision(originalEntity);
                }
            }
        }
        BackEvents.fireProductGroupUpdated(productParam);
        ProductGroup group = EntityUtil.updateEntity(productGroup);
        group.setParent(group.getParent());
        group.setUserModified(TerminalSessionImpl.getUserSafe());
        updateVisibilityFilter(group, productParam.getVisibilityFilter());

        return group;
    }

    /**
     * Visibility is taken from each group's root filter. Moving to no target returns true when the
     * group was hidden from at least one non-deleted department. Otherwise the result is true only
     * if the target shows departments the old position did not. Example: old {D1} and target {D1,
     * D2} gives true; the reverse gives false.
     */
    private static boolean isNeedToBumpAssemblerChartsImagesRevision(@NotNull ProductGroup groupToMove, @Nullable ProductGroup targetGroup) {
        List<Department> notDeletedDepartments = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Department.class);
        Set<DepartmentEntity> oldVisibleDepartments = getVisibleDepartments(groupToMove, notDeletedDepartments);

        if (targetGroup == null) {
            return oldVisibleDepartments.size() < notDeletedDepartments.size();
        }

        Set<DepartmentEntity> newVisibleDepartments = getVisibleDepartments(targetGroup, notDeletedDepartments);
        newVisibleDepartments.removeAll(oldVisibleDepartments);
        return !newVisibleDepartments.isEmpty();
    }

    /**
     * A null old filter means visible everywhere, so nothing can be gained and false is returned.
     * A null new filter gains access whenever the old one hid any department. Otherwise the result
     * is true when the new filter shows a department the old one did not.
     */
    private static boolean isNeedToBumpAssemblerChartsImagesRevision(@Nullable DepartmentFilter oldFilter, @Nullable DepartmentFilter newFilter) {
        if (oldFilter == null) {
            return false;
        }

        List<Department> notDeletedDepartments = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Department.class);
        Set<DepartmentEntity> oldVisibleDepartments = getVisibleDepartments(oldFilter, notDeletedDepartments);

        if (newFilter != null) {
            Set<DepartmentEntity> newVisibleDepartments = getVisibleDepartments(newFilter, notDeletedDepartments);
            newVisibleDepartments.removeAll(oldVisibleDepartments);
            return !newVisibleDepartments.isEmpty();
        }

        return oldVisibleDepartments.size() < notDeletedDepartments.size();
    }

    /**
     * A group with no root parent is its own root, and only the root's filter decides visibility.
     */
    @NotNull
    private static Set<DepartmentEntity> getVisibleDepartments(@NotNull ProductGroup group, @NotNull List<Department> notDeletedDepartments) {
        final ProductGroup rootGroup = group.getRootParent() != null ? group.getRootParent() : group;
        return getVisibleDepartments(rootGroup.getVisibilityFilter(), notDeletedDepartments);
    }

    /**
     * A null filter yields all non-deleted departments. An excluding filter yields all non-deleted
     * departments minus the listed ones. An including filter yields the listed departments that
     * are still non-deleted. Example: including {D1, D3} with D3 deleted gives {D1}.
     */
    @NotNull
    private static Set<DepartmentEntity> getVisibleDepartments(@Nullable DepartmentFilter departmentFilter, @NotNull List<Department> notDeletedDepartments) {
        if (departmentFilter == null) {
            return new HashSet<>(notDeletedDepartments);
        }
        Set<DepartmentEntity> result;
        if (departmentFilter.isExcluding()) {
            result = new HashSet<>(notDeletedDepartments);
            result.removeAll(departmentFilter.getDepartments());
        } else {
            result = new HashSet<>(departmentFilter.getDepartments());
            result.retainAll(notDeletedDepartments);
        }
        return result;
    }

    /**
     * Covers the non-deleted products anywhere below the group.
     */
    private static void collectImagesToBumpRevision(@NotNull ProductGroup group) {
        Set<Product> allProducts = getAllProductsInHierarchy(group);
        collectImagesToBumpRevision(getAllAssemblyChartsFromProducts(allProducts));
    }

    private static void collectImagesToBumpRevision(@NotNull Product product) {
        collectImagesToBumpRevision(getAllAssemblyChartsFromProduct(product));
    }

    /**
     * Gathers the image ids of all given charts into one set and passes them, with the in-memory
     * entity manager, to WithSavedImageOnCommitListener.
     */
    private static void collectImagesToBumpRevision(@NotNull Set<AssemblyChart> assemblyCharts) {
        AbstractMemoryEntityManager em = RestoServiceLocator.get(AbstractMemoryEntityManager.class);
        Set<Guid> imageIds = new HashSet<>();
        for (AssemblyChart assemblyChart: assemblyCharts) {
            imageIds.addAll(assemblyChart.getImageIds());
        }
        WithSavedImageOnCommitListener.putImagesToBumpRevisionIfNeeded(imageIds, em);
    }

    /**
     * Iterative depth-first walk with an explicit stack. Non-deleted products are collected from
     * every group reached. Child groups are pushed whether deleted or not, so products under a
     * deleted subgroup are included too.
     */
    @NotNull
    private static Set<Product> getAllProductsInHierarchy(@NotNull ProductGroup group) {
        Set<Product> products = new HashSet<>();
        Deque<ProductGroup> stack = new ArrayDeque<>();
        stack.push(group);
        while (!stack.isEmpty()) {
            ProductGroup currentGroup = stack.pop();
            products.addAll(currentGroup.getChildProducts().stream()
                    .filter(product -> !product.isDeleted())
                    .collect(Collectors.toSet()));
            stack.addAll(currentGroup.getChildGroups());
        }
        return products;
    }

    @NotNull
    private static Set<AssemblyChart> getAllAssemblyChartsFromProduct(@NotNull Product product) {
        return getAllAssemblyChartsFromProducts(Collections.singleton(product));
    }

    /**
     * For each non-null product, collects the charts that intersect the span from the entity
     * manager's period start date to DateUtils.MAX_DATE, so charts that ended earlier are left
     * out.
     */
    @NotNull
    private static Set<AssemblyChart> getAllAssemblyChartsFromProducts(@NotNull Set<Product> products) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Set<AssemblyChart> result = new HashSet<>();
        for (Product product: products) {
            if (product != null) {
                result.addAll(AssemblyChartTable.getInstance().getAllByIntersection(product, em.getPeriodStartDate(), DateUtils.MAX_DATE));
            }
        }
        return result;
    }

    /**
     * Products are flagged deleted, then the groups and all their contents recursively. Only
     * modifiers passed directly in products, and having a parent, are then detached from dishes.
     * Products deleted through a group are not scanned for bindings.
     */
    @Op
    public static void deleteProductsAndGroups(@Arg("products") List<Product> products,
                                               @Arg("groups") final List<ProductGroup> groups) {
        setDeleted(products, true);
        setDeletedRecursively(groups, true, true);
        // убираем из согласованного представления модификатор в дочерних элементах продуктов
        products.stream()
                .filter(product -> product.getType() == ProductType.MODIFIER)
                .filter(product -> product.getParent() != null)
                .forEach(ProductsService::removeChildModifierFromAllProducts);
    }

    /**
     * Only sets the flags; unlike deleteProductsAndGroups, modifier bindings in dishes are left
     * untouched.
     */
    @Op
    public static void deleteProducts(@Arg("products") List<Product> products) {
        setDeleted(products, true);
    }

    /**
     * Iterates a copy, so changes to the passed collection during the loop do not disturb the
     * iteration.
     */
    private static void setDeleted(Collection<Product> products, boolean deletedFlag) {
        for (Product product : new ArrayList<>(products)) {
            setDeleted(product, deletedFlag);
        }
    }

    /**
     * The event is fired before the flag changes, and the entity is then stamped with the current
     * user.
     */
    public static void setDeleted(Product product, boolean deletedFlag) {
        BackEvents.fireProductDeleted(product, deletedFlag);
        product.setDeleted(deletedFlag);
        product.setUserModified(TerminalSessionImpl.getUserSafe());
    }

    /**
     * Groups already in the requested state are skipped together with their whole subtree. So
     * restoring a non-deleted group leaves its deleted children deleted. With recursively false,
     * only the groups themselves change.
     */
    private static void setDeletedRecursively(Collection<ProductGroup> groups, boolean deletedFlag, boolean recursively) {
        for (ProductGroup group : new ArrayList<>(groups)) {
            if (group.isDeleted() == deletedFlag) {
                //уже в нужном состоянии
                continue;
            }
            setDeleted(group, deletedFlag);
            if (recursively) {
                setDeleted(group.getChildProducts(), deletedFlag);
                setDeletedRecursively(group.getChildGroups(), deletedFlag, true);
            }
        }
    }

    /**
     * As for products, the event is fired before the flag is set.
     */
    public static void setDeleted(ProductGroup group, boolean deletedFlag) {
        BackEvents.fireProductGroupDeleted(group, deletedFlag);
        group.setDeleted(deletedFlag);
        group.setUserModified(TerminalSessionImpl.getUserSafe());
    }

    /**
     * Restores products and groups. The groups' contents are restored only when recursively is
     * set. Each restored modifier that has a parent group is bound again as a child in the dishes
     * that bind that group.
     */
    @Op
    public static void undeleteProductsAndGroups(@Arg("products") List<Product> products,
                                                 @Arg("groups") List<ProductGroup> groups,
                                                 @Arg("recursively") final boolean recursively) {
        setDeleted(products, false);
        setDeletedRecursively(groups, false, recursively);
        // ставим изменения в согласованно представление модификатор в дочерних элементах продуктов
        products.forEach(product -> {
            if (product.getType() == ProductType.MODIFIER
                    && product.getParent() != null) {
                addChildModifierToGroupModifiers(product, product.getParent().getId());
            }
        });
    }

    /**
     * All current modifier bindings of each product are removed before the given list is added, so
     * the map value replaces the product's modifiers entirely.
     */
    @Op
    public static void setChoicesForProducts(@Arg("product") final Map<Product, List<ChoiceBinding>> products) {
        for (Map.Entry<Product, List<ChoiceBinding>> entry : products.entrySet()) {
            entry.getKey().removeModifiers(entry.getKey().getAllModifiers());
            entry.getKey().addModifiers(entry.getValue());
            entry.getKey().setUserModified(TerminalSessionImpl.getUserSafe());
        }
    }

    @Op
    public static void setModifierSchemaRedefinitionsForProducts(@Arg("schemaRedefinitions") final Map<Product, List<ChoiceBindingRedefinition>> schemaRedefinitions) {
        for (Map.Entry<Product, List<ChoiceBindingRedefinition>> entry : schemaRedefinitions.entrySet()) {
            entry.getKey().setModifierSchemaRedefinitions(entry.getValue());
            entry.getKey().setUserModified(TerminalSessionImpl.getUserSafe());
        }
    }

    /**
     * Matches each incoming entity to a stored one by local id first, then by name, and otherwise
     * saves it as new. A name match adopts the stored entity's id and local id. After the merge,
     * the stored entity is registered under the resolved local id, so the returned map covers both
     * existing and imported entities. With duplicate stored names, the last one iterated wins.
     * Null or empty input gives an empty map.
     */
    private static <T extends LocalizableNamePersistedEntity> Map<Integer, T> importNamedEntities(List<ByValue<T>> entities, Class<T> entityClass) {
        if (entities == null || entities.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Integer, T> entityByLocalId = new HashMap<>();
        Map<String, T> entityByName = new HashMap<>();
        for (T entity : RestoServiceLocator.get(EntityManager.class).getAll(entityClass)) {
            entityByLocalId.put(entity.getLocalId(), entity);
            entityByName.put(entity.getName(), entity);
        }
        for (ByValue<T> value : entities) {
            T entity = value.value();
            int localId = entity.getLocalId();
            if (entityByLocalId.containsKey(localId)) {
                entity.setId(entityByLocalId.get(localId).getId());
                entity.mergeSaveOrUpdate();
            } else if (entityByName.containsKey(entity.getName())) {
                T oldEntity = entityByName.get(entity.getName());
                entity.setId(oldEntity.getId());
                localId = oldEntity.getLocalId();
                entity.mergeSaveOrUpdate();
            } else {
                entity.mergeSaveOrUpdate();
            }
            entityByLocalId.put(localId, RestoServiceLocator.get(EntityManager.class).get(entityClass, entity.getId()));
        }
        return entityByLocalId;
    }


    @Op
    public static void createOrUpdateMeasureUnit(@Arg("unit") ByValue<MeasureUnit> unit, @Arg("deleted") boolean
            deleted) {
        // Saves or updates the unit, then sets the deleted flag from the separate argument rather
        // than from the value.
        MeasureUnit measureUnit = EntityUtil.saveOrUpdateEntity(unit);
        measureUnit.setDeleted(deleted);
    }

    @Op
    public static Boolean createOrUpdateAccountingCategory(@Arg("category") ByValue<AccountingCategory> category, @Arg("deleted") boolean deleted) {
        AccountingCategory accountingCategory = EntityUtil.saveOrUpdateEntity(category);
        accountingCategory.setDeleted(deleted);
        return true;
    }

    @Op
    @UsesDB
    @ApiVisibleMethod
    public static Map<PriceListItemKey, List<PriceListItem>> getPriceListItems(
            @Arg("dateFrom") Date dateFrom,
            @Arg("dateTo") Date dateTo,
            @Arg("departments") List<DepartmentEntity> departments,
            @Arg("includeItemsWithSchedules") boolean includeItemsWithSchedules
    ) {
        return getPriceListItemsInternal(dateFrom, dateTo, departments, includeItemsWithSchedules);
    }

    /**
     * An empty or null department list gives an empty map without querying. Items are fetched in
     * department chunks through PropertyUtil.split1, keeping those with dateFrom ≤ dateTo and
     * DATE_TO strictly after dateFrom. Example: an item ending on the query's start date is
     * excluded. Scheduled items are dropped unless requested, deleted categories are stripped, and
     * the items are grouped by key in fetch order.
     */
    private static Map<PriceListItemKey, List<PriceListItem>> getPriceListItemsInternal(Date dateFrom, Date dateTo,
            List<DepartmentEntity> departments,
            boolean includeItemsWithSchedules) {
        final Map<PriceListItemKey, List<PriceListItem>> items = new HashMap<>();
        if (departments == null || departments.isEmpty()) {
            return items;
        }

        final ComparableProperty<Date> dateFromProperty = TimeTableItem.getDateFromProperty(PriceListItem.class);
        List<PriceListItem> priceListItems = PropertyUtil.split1(departments, departmentsPart ->
                HibernateUtil.fetchAll(PriceListItem.class,
                        HibernateUtil.and(dateFromProperty.lessOrEquals(dateTo),
                                PriceListItem.DATE_TO.greaterThan(dateFrom),
                                PriceListItem.DEPARTMENT.isIn(departmentsPart)),
                        dateFromProperty, true));
        priceListItems = excludeDeletedCategories(priceListItems, includeItemsWithSchedules);

        for (PriceListItem item : priceListItems) {
            PriceListItemKey priceListItemKey = item.getKey();
            List<PriceListItem> listItems = items.get(priceListItemKey);
            if (listItems == null) {
                listItems = new ArrayList<>();
                items.put(priceListItemKey, listItems);
            }
            listItems.add(item);
        }
        return items;
    }

    @Op
    @UsesDB
    public static Set<Product> getTopIngredients(@Arg("dishes") @NotNull Set<Product> dishes,
                                                 @Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo) {
        return getTopIngredientsInternal(dishes, dateFrom, dateTo);
    }

    /**
     * Takes the top ingredients of the dishes and the store balances at the end of dateTo. It
     * reports each store and ingredient pair whose current amount is below that store's minimum
     * level. Ingredients with no minimum for a store are skipped there.
     */
    @IgnoreUsageCheck("Used in iikoExpert")
    @Op
    @UsesDB
    public static Collection<TopIngredientDto> getTopIngredientsWithLevels(@Arg("dishes") @NotNull Set<Product> dishes,
                                                                           @Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo) {
        Set<Product> topIngredients = getTopIngredientsInternal(dishes, dateFrom, dateTo);
        final Date balanceDate = DateUtils.toEndOfTheDay(dateTo);
        StoresProductsBalance balance = StoreService.getStoresProductsBalanceForStoresProducts(balanceDate, null, topIngredients);

        List<TopIngredientDto> result = Lists.newArrayList();
        for (Store store : balance.getStores()) {
            StoreBalance storeBalance = Objects.requireNonNull(balance.getBalance(store));
            for (Product ingredient : topIngredients) {
                BigDecimal minimumLevel = ingredient.getMinimalStoreBalanceLevelForStore(store);
                if (minimumLevel == null) {
                    continue;
                }
                BigDecimal currentLevel = storeBalance.getAmount(ingredient);
                if (currentLevel.compareTo(minimumLevel) < 0) {
                    result.add(new TopIngredientDto(ingredient, store, currentLevel, minimumLevel));
                }
            }
        }
        return result;
    }

    /**
     * An ingredient is "top" when it makes up at least 12% of the weight within its size group of
     * a dish's main chart. A dish with one chart uses it as is; otherwise, among charts whose
     * range contains dateTo, the one ending latest is used, and a dish with none is skipped. Items
     * whose product can have charts are not counted themselves; their own ingredients are
     * collected by recursion. Example: 500 g, 100 g and 50 g (total 650) give shares of about
     * 0.77, 0.15 and 0.08, so the first two qualify.
     */
    private static Set<Product> getTopIngredientsInternal(@NotNull Set<Product> dishes, Date dateFrom, Date dateTo) {
        final BigDecimal preferredAmountPercent = BigDecimal.valueOf(0.12);
        Map<Product, Collection<AssemblyChart>> assemblyCharts =
                ProductsAssemblyChartService.getAllAssemblyChartsForProducts(dateFrom, new ArrayList<>(dishes));
        Set<Product> topIngredients = new HashSet<>();
        Set<Product> ingredientsWithAc = new HashSet<>();
        for (Map.Entry<Product, Collection<AssemblyChart>> entry : assemblyCharts.entrySet()) {
            AssemblyChart mainChart = entry.getValue().size() == 1 ? entry.getValue().iterator().next() :
                    entry.getValue().stream().filter(chart -> dateTo.compareTo(chart.getDateTo()) <= 0
                                    && dateTo.compareTo(chart.getDateFrom()) >= 0)
                            .sorted((chart1, chart2) -> chart2.getDateTo().compareTo(chart1.getDateTo()))
                            .findFirst().orElse(null);
            if (mainChart == null) {
                continue;
            }
            // One placeholder size per chart collects all items without a size specification into
            // a single group.
            ProductSize noSize = new ProductSize();
            Map<ProductSize, List<AssemblyChartItem>> groupedItems =
                    mainChart.getItems().stream().collect(Collectors.groupingBy(item ->
                            item.getProductSizeSpecification() == null ? noSize : item.getProductSizeSpecification()));
            for (Map.Entry<ProductSize, List<AssemblyChartItem>> itemEntry : groupedItems.entrySet()) {
                BigDecimal totalAmount = itemEntry.getValue().stream()
                        .map(AssemblyChartItem::getAmountInWeight)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                for (AssemblyChartItem item : itemEntry.getValue()) {
                    if (item.getProduct().mayHaveAssemblyCharts()) {
                        ingredientsWithAc.add(item.getProduct());
                        continue;
                    }
                    // A zero total gives every item a share of zero, so none of them qualifies and
                    // no division by zero happens.
                    BigDecimal amountPercent = DecimalUtils.areEqual(totalAmount, BigDecimal.ZERO) ? BigDecimal.ZERO
                            : DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(item.getAmountInWeight(), totalAmount);
                    if (amountPercent.compareTo(preferredAmountPercent) >= 0) {
                        topIngredients.add(item.getProduct());
                    }
                }
            }
        }
        if (!ingredientsWithAc.isEmpty()) {
            Set<Product> ingredients = getTopIngredientsInternal(ingredientsWithAc, dateFrom, dateTo);
            topIngredients.addAll(ingredients);
        }
        return topIngredients;
    }

    /**
     * Keyed by product only, so it keeps non-scheduled items of the department that have no size
     * or the scale's default size. For the same product, a later entry overwrites an earlier one.
     */
    @UsesDB
    @Deprecated
    public static Map<Product, PriceListItem> getPriceListItemsByDepartmentBase(@Arg("date") final Date date,
                                                                                @Arg("department") final DepartmentEntity department) {
        final Map<Product, PriceListItem> result = new HashMap<>();
        PriceListTable.getInstance().processAllByDate(date, pairPriceListItemMap -> {
            for (Map.Entry<PriceListItemKey, PriceListItem> entry : pairPriceListItemMap.entrySet()) {
                if (entry.getKey().getDepartment().equals(department)
                        && !entry.getValue().isScheduled()
                        && (entry.getKey().getProductSize() == null
                        || Objects.equals(entry.getKey().getProductSize().getProductScale().getDefaultProductSize(), entry.getKey().getProductSize()))) {
                    result.put(entry.getKey().getProduct(), entry.getValue());
                }
            }
        });
        return result;
    }

    /**
     * Like the method above, but keyed by product and size, so every size of the department's
     * non-scheduled items is kept.
     */
    @Op
    @UsesDB
    public static Map<ProductSizeKey, PriceListItem> getPriceListItemsByDepartment(@Arg("date") final Date date,
                                                                                @Arg("department") final DepartmentEntity department) {
        final Map<ProductSizeKey, PriceListItem> result = new HashMap<>();
        PriceListTable.getInstance().processAllByDate(date, pairPriceListItemMap -> {
            for (Map.Entry<PriceListItemKey, PriceListItem> entry : pairPriceListItemMap.entrySet()) {
                if (entry.getKey().getDepartment().equals(department)
                        && !entry.getValue().isScheduled()) {
                    result.put(entry.getKey().getProductSizeKey(), entry.getValue());
                }
            }
        });
        return result;
    }

    /**
     * Keeps the department's items and, unless told otherwise, only products visible to that
     * department. They are converted to DTOs with deleted categories stripped and filtered by the
     * given schedules.
     */
    protected static List<PriceListDto> getPriceList(final Date date, final DepartmentEntity department,
                                                     @Nullable final Set<Guid> schedules,
                                                     boolean includeNonVisibleProductsForDepartment) {
        List<PriceListItem> data = Lists.newArrayList();
        RestoServiceLocator.get(PriceListItemDao.class).processAllByDate(
                date, pairs -> {
                    for (PriceListItem priceListItem : pairs.values()) {
                        //TODO убрать Objects.equals(priceListItem.getDepartment(), department). Д.б. фильтр с подразделением.
                        if (Objects.equals(priceListItem.getDepartment(), department)
                                && (includeNonVisibleProductsForDepartment || priceListItem.getProduct().isVisibleFor(department))) {
                            data.add(priceListItem);
                        }
                    }
                }
        );
        return convertToPriceListDtos(data, schedules, false);
    }

    /**
     * Groups items into one DTO per document id, in first-seen order. The schedules filter works
     * as follows: null accepts everything, Guid.EMPTY in the set accepts unscheduled items, and a
     * schedule id accepts items with that schedule. The decision is made per item until a DTO
     * exists for its document, so a rejected first item does not exclude later items of the same
     * document. Each document is loaded once and cached; a missing document throws.
     */
    @NotNull
    public static List<PriceListDto> convertToPriceListDtos(@NotNull Collection<PriceListItem> items, @Nullable Set<Guid> schedules, boolean includeDeletedCategories) {
        final DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);
        final Map<Guid, TreeMenuChangeDocument> documents = Maps.newLinkedHashMap();
        final Map<Guid, PriceListDto> prices = Maps.newLinkedHashMap();
        for (PriceListItem item : items) {
            item = includeDeletedCategories ? item : item.copyWithoutDeletedCategories();
            PriceListDto priceListDto;
            Guid documentId = item.getDocumentId();
            priceListDto = prices.get(documentId);
            if (priceListDto == null) {
                final PeriodScheduleInfo schedule = item.getSchedule();
                if (schedules == null || (schedule == null && schedules.contains(Guid.EMPTY)) || (schedule != null && schedules.contains(schedule.getId()))) {
                    final TreeMenuChangeDocument document = documents.computeIfAbsent(item.getDocumentId(), id -> dao.getDocument(TreeMenuChangeDocument.class, id));
                    Objects.requireNonNull(document, String.format("Document not found: %s for item %s", item.getDocumentId(), item));
                    priceListDto = new PriceListDto(document);
                    prices.put(documentId, priceListDto);
                }
            }
            if (priceListDto == null) {
                continue;
            }
            priceListDto.getItems().put(new PriceListItemKeyDto(item.getKey()), new PriceListItemDto(item));
        }
        return Lists.newArrayList(prices.values());
    }

    @Op
    @UsesDB
    public static Map<Date, Set<PriceListItem>> getSalePricesByPeriod(@Arg("dateFrom") final Date dateFrom,
                                                                      @Arg("dateTo") final Date dateTo,
                                                                      @Arg("detalization") final DateDetalization detalization,
                                                                      @Arg("department") final DepartmentEntity department) {
        // Widens the requested dates to business-day bounds before the price table is queried.
        final IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        return PriceListTable.getInstance().getProductsPriceByPeriod(
                dateCriteria.getFrom(), dateCriteria.getTo(), detalization, department);
    }

    /**
     * The processed documents from the last day are read from the database outside any
     * transaction; a negative load-offset property skips that read. The rewrite then runs inside
     * runTransacted with the same yesterday boundary.
     */
    @Op
    @NotTransacted
    public static void setModificatorsUnSaleableByChangeDocuments() {
        final Date yesterday = new DateTime(new Date()).plusDays(-1).toDate();
        final List<TreeMenuChangeDocument> dbDocuments =
                RestoServiceLocator.get(RestoProperties.class).getMenuChangeDocumentLoadDaysOffset() < 0 ?
                        Lists.newArrayList() : AllMenuChangeDocumentsHelper.loadAllDb(yesterday, DocumentStatus.PROCESSED);

        RestoServiceLocator.get(EntityManager.class).runTransacted(
                () -> setModificatorsUnSaleableByChangeDocumentsImpl(dbDocuments, yesterday));
    }

    /**
     * Modifier items are first removed from existing processed menu-change documents. A new
     * document number is then reserved, even if the document stays empty. Each non-deleted
     * modifier has its default menu inclusion cleared, and the departments where it still counts
     * as included receive an excluding item for the default size. The document is saved and
     * processed only when at least one item was added.
     */
    @Transactional
    private static void setModificatorsUnSaleableByChangeDocumentsImpl(@NotNull Collection<TreeMenuChangeDocument> dbDocuments, @NotNull Date dateFrom) {
        removeModifiersFromMenuChangeDocuments(dbDocuments, dateFrom);
        final DocumentNumberManager manager = RestoServiceLocator.get(DocumentNumberManager.class);
        final List<String> newNumber = manager.generateNew(DocumentType.MENU_CHANGE, 1);
        final Date now = new Date();
        final TreeMenuChangeDocument doc = new TreeMenuChangeDocument(newNumber.get(0), now);

        int itemsNum = 0;
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (Product product : em.getAllNotDeletedCopy(Product.class)) {
            if (product.getType() != ProductType.MODIFIER) {
                continue;
            }
            product.setDefaultIncludedInMenu(false);
            final Set<DepartmentEntity> departments = em.getAllNotDeletedCopy(Department.class).stream()
                    .filter(product::isIncludedInMenu).collect(Collectors.toSet());
            if (!departments.isEmpty()) {
                final TreeMenuChangeDocumentItem item = new TreeMenuChangeDocumentItem(
                        doc, itemsNum, departments, product, ProductSizeConstants.DEFAULT_PRODUCT_SIZE);
                item.setIncluding(false);
                doc.addItem(item);
                itemsNum++;
            }
        }
        if (itemsNum > 0) {
            doc.saveAndProcess(null, now);
        }
    }

    /**
     * Documents from the entity manager since dateFrom are combined with those read from the
     * database and deep-cloned. Each processed one loses every item whose product is a modifier.
     * Changed documents are saved and processed again with their original modifying user and
     * incoming date.
     */
    private static void removeModifiersFromMenuChangeDocuments(@NotNull Collection<TreeMenuChangeDocument> dbDocuments, @NotNull Date dateFrom) {
        List<TreeMenuChangeDocument> emDocuments = AllMenuChangeDocumentsHelper.loadAllFromDateEm(dateFrom);
        Collection<TreeMenuChangeDocument> allDocuments = XMLConverter.INSTANCE.deepCloneParallel(
                AllMenuChangeDocumentsHelper.combineEmAndDbDocuments(emDocuments, dbDocuments, true), false);

        for (TreeMenuChangeDocument document: allDocuments) {

            if (document.getStatus() != DocumentStatus.PROCESSED) {
                continue;
            }

            boolean changed = false;
            // Iterates a copy, because removeItem changes the document's item list during the
            // loop.
            for (TreeMenuChangeDocumentItem item : Lists.newArrayList(document.getItems())) {
                if (item.getProduct().getType() != ProductType.MODIFIER) {
                    continue;
                }
                document.removeItem(item);
                changed = true;
            }
            if (changed) {
                document.saveAndProcess(document.getUserModified(), document.getDateIncoming());
            }
        }
    }

    /**
     * A breadth-first walk, level by level, collects every product and subgroup below the group
     * (the group itself excluded). Each fill info then copies the group's value onto them. An
     * entity that reports a change gets a final update() and a modifier stamp.
     */
    @Op
    public static void fillProductGroupChildrenRecursive(@Arg("group") ProductGroup group,
                                                         @Arg("dataFillInfos") Set<ProductGroupChildrenFillInfo> dataFillInfos,
                                                         @Arg("replaceValues") boolean replaceValues) {
        Set<ProductTreeEntity> childrenSet = new HashSet<>();
        Set<ProductGroup> currentLevelGroups = new HashSet<>();
        currentLevelGroups.add(group);
        Set<ProductGroup> nextLevelGroups = new HashSet<>();
        while (!currentLevelGroups.isEmpty()) {
            for (ProductGroup currentLevelGroup : currentLevelGroups) {
                childrenSet.addAll(currentLevelGroup.getChildProducts());
                Collection<ProductGroup> subGroups = currentLevelGroup.getChildGroups();
                childrenSet.addAll(subGroups);
                nextLevelGroups.addAll(subGroups);
            }
            currentLevelGroups.clear();
            currentLevelGroups.addAll(nextLevelGroups);
            nextLevelGroups.clear();
        }
        for (ProductTreeEntity productTreeEntity : childrenSet) {
            boolean modified = false;
            for (ProductGroupChildrenFillInfo dataFillInfo : dataFillInfos) {
                // The running modified flag is passed as inUpdating, so only the first field-based
                // fill opens an updating bracket; the OR keeps the flag set once any fill reported
                // a change.
                modified |= copyValue(group, productTreeEntity, dataFillInfo, replaceValues, modified);
            }
            if (modified) {
                productTreeEntity.update();
                productTreeEntity.setUserModified(TerminalSessionImpl.getUserSafe());
            }
        }
    }

    /**
     * Nothing happens when either entity is null, when the target already has a value and
     * replacing is off, or when the target's value equals the source's. A field fill outside a
     * bracket opens one with updating() and reports a change. A setter fill inside a bracket first
     * closes it with update() and reports no change. In every case that reaches the end, the
     * source value is then written to the target.
     */
    private static boolean copyValue(ProductTreeEntity src, ProductTreeEntity dest,
                                     ProductGroupChildrenFillInfo dataFillInfo, boolean replaceValues, boolean inUpdating) {
        boolean modified = false;
        if (src == null || dest == null) {
            return modified;
        }
        final Object srcValue = dataFillInfo.getValue(src);
        final Object destValue = dataFillInfo.getValue(dest);
        if (!replaceValues && destValue != null) return modified;
        if (destValue != null && destValue.equals(srcValue)) return modified;

        if (dataFillInfo.isFillByField() && !inUpdating) {
            dest.updating();
            modified = true;
        } else if (dataFillInfo.isFillBySetter() && inUpdating) {
            dest.update();
            modified = false;
        }
        dataFillInfo.setValue(dest, srcValue);

        return modified;
    }

    /**
     * Starts from the balances at the start of the given day and walks back through the processed
     * incoming invoices within the longest expiration period. Each receipt is subtracted from the
     * remaining balance, and receipts whose own expiry falls before the day are counted as
     * expired. The result per store and product is the leftover older stock plus those expired
     * receipts. Example: balance 10, a 3-day expiration, and a receipt of 4 two days earlier that
     * is not yet expired give 6.
     */
    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    public static Map<StoreProductPair, BigDecimal> getExpiredProducts(@Arg("date") @NotNull Date date,
            @Arg("stores") @Nullable Set<Store> stores, @Arg("products") @Nullable Set<Product> products) {
        DateTime dateTime = new DateTime(date).withTimeAtStartOfDay();

        StoresProductsBalance storesProductsBalance =
                StoreService.getStoresProductsBalanceForStoresProducts(dateTime.toDate(), stores, products);

        long maxExpirationDuration = 0;

        Map<StoreProductPair, BigDecimal> productPositiveBalances = new HashMap<>();
        Map<StoreProductPair, BigDecimal> expiredProducts = new HashMap<>();
        for (Store store : storesProductsBalance.getStores()) {
            StoreBalance storeBalance = Objects.requireNonNull(storesProductsBalance.getBalance(store));

            for (Map.Entry<Product, BigDecimal> productAmountEntry : storeBalance.getAmounts().entrySet()) {
                final Product product = productAmountEntry.getKey();
                final BigDecimal amount = productAmountEntry.getValue();
                // Skipped: products outside the requested set, products without an expiration
                // duration, and non-positive balances. These pairs never appear in the result.
                if ((products != null && !products.contains(product)) || product.getExpirationDate() == null || amount.signum() <= 0) {
                    continue;
                }

                StoreProductPair storeProductPair = new StoreProductPair(store, product);
                productPositiveBalances.put(storeProductPair, amount);
                maxExpirationDuration = Math.max(maxExpirationDuration, product.getExpirationDate());
            }
        }
        // The window reaches back by the longest expiration duration among the counted products.
        // With no such product it has zero length and no invoice passes the date check below.
        final DateInterval dateInterval = new DateInterval(new Interval(dateTime.minus(maxExpirationDuration), dateTime));

        // закупки за период загружаются напрямую из БД
        final Collection<IncomingInvoice> incomingInvoices = HibernateUtil.fetchAll(IncomingInvoice.class,
                IncomingInvoice.DATE_INCOMING.betweenIncludingLower(dateInterval.getDateFrom(),
                        dateInterval.getDateTo()),
                IncomingInvoice.DATE_INCOMING, false);
        for (IncomingInvoice incomingInvoice : incomingInvoices) {
            final Date invoiceDate = DateUtils.truncateToDay(incomingInvoice.getDateIncoming());
            // Invoices on the window's first day, or earlier, are skipped as well as unprocessed
            // ones, since the comparison uses ≤ on the day-truncated date.
            if (incomingInvoice.getStatus() != DocumentStatus.PROCESSED ||
                    invoiceDate.compareTo(Objects.requireNonNull(dateInterval.getDateFrom())) <= 0) {
                continue;
            }

            for (IncomingInvoiceItem invoiceItem : incomingInvoice.getItems()) {
                Product product = invoiceItem.getProduct();
                Store store = invoiceItem.getStore();
                if ((products != null && !products.contains(product)) || (stores != null && !stores.contains(store))) {
                    continue;
                }

                StoreProductPair storeProductPair = new StoreProductPair(store, product);
                if (!productPositiveBalances.containsKey(storeProductPair)) {
                    continue;
                }

                BigDecimal incomingAmount = invoiceItem.getAmount();
                BigDecimal beforeIncomeAmount = productPositiveBalances.get(storeProductPair).subtract(incomingAmount);
                // Once a pair's balance is used up it is removed, and later invoices for that pair
                // are skipped by the containsKey check above, including any expired amounts they
                // carry.
                if (beforeIncomeAmount.signum() <= 0) {
                    productPositiveBalances.remove(storeProductPair);
                } else {
                    productPositiveBalances.put(storeProductPair, beforeIncomeAmount);
                }

                final Long productExpirationDuration = product.getExpirationDate();
                if (productExpirationDuration == null) {
                    continue;
                }
                // The expiration duration is added to the invoice day; a date strictly before the
                // requested day means this receipt has already expired.
                DateTime expireDate = new DateTime(invoiceDate).plus(productExpirationDuration);
                if (expireDate.toDate().compareTo(dateInterval.getDateTo()) < 0) {
                    BigDecimal amount = DecimalUtils.guardNulls(expiredProducts.get(storeProductPair));
                    expiredProducts.put(storeProductPair, amount.add(incomingAmount));
                }
            }
        }
        // Expired receipts are added back on top of the remaining older stock, including pairs
        // whose remaining balance was removed above.
        for (Map.Entry<StoreProductPair, BigDecimal> pair : expiredProducts.entrySet()) {
            final StoreProductPair storeProductPair = pair.getKey();
            BigDecimal amount = DecimalUtils.guardNulls(productPositiveBalances.get(storeProductPair));
            productPositiveBalances.put(storeProductPair, amount.add(pair.getValue()));
        }
        return productPositiveBalances;
    }

    @Op
    public static void addOrUpdateSourceNature(@Arg("sourceNature") ByValue<SourceNature> sourceNature) {
        // A deleted incoming value goes through markDeleted; otherwise the flag is cleared on the
        // saved entity.
        final SourceNature entity = EntityUtil.saveOrUpdateEntity(sourceNature);
        if (sourceNature.value().isDeleted()) {
            entity.markDeleted();
        }else{
            entity.setDeleted(sourceNature.value().isDeleted());
        }
    }

    /**
     * Keeps items whose schedule matches the requested one: both absent, or both present with the
     * same id. They are arranged by product size and then department, and a later item for the
     * same pair overwrites an earlier one.
     */
    public static Map<ProductSizeKey, Map<DepartmentEntity, PriceListItem>> getPriceListItemsForProducts(@NotNull Date date,
                                                                                                         @NotNull Collection<DepartmentEntity> departments,
                                                                                                         @NotNull Set<Product> products,
                                                                                                         @Nullable PeriodScheduleInfo schedule) {
        Map<PriceListItemKey, PriceListItem> allPriceLists =
                RestoServiceLocator.get(PriceListTable.class).getPriceListItemsBy(date, departments, products, false);

        Map<ProductSizeKey, Map<DepartmentEntity, PriceListItem>> result = Maps.newHashMap();
        for (Map.Entry<PriceListItemKey, PriceListItem> entry : allPriceLists.entrySet()) {
            PriceListItem priceListItem = entry.getValue();
            PeriodScheduleInfo docSchedule = priceListItem.getSchedule();
            if ((docSchedule == null && schedule == null) ||
                    (docSchedule != null && schedule != null && docSchedule.getId().equals(schedule.getId()))) {
                result.computeIfAbsent(priceListItem.getProductSizeKey(), k -> new HashMap<>())
                        .put(priceListItem.getDepartment(), priceListItem);
            }
        }
        return result;
    }


    /**
     * Хранение пользовательских списков для категоризации товаров: справочники ручных значений (под рестораны)
     *
     * @param categoryList пользовательский список
     * @param categoryValues значения, прилагающиеся к списку
     */
    @Op
    @IgnoreUsageCheck("RMS-22966")
    public static void saveCustomProductCategories(@Arg("categoryList") ByValue<CustomCategoryList> categoryList,
                                                   @Arg("categoryValues") Collection<ByValue<CustomCategoryValue>> categoryValues) {
        // The list is saved first, so values can be attached to its stored instance. A value with
        // no owner list is adopted, one already owned by this list is kept, and one owned by
        // another list makes the whole call throw. Ownership is compared by reference to the saved
        // list.
        CustomCategoryList savedCategoryList = EntityUtil.saveOrUpdateEntity(categoryList);
        savedCategoryList.setDeleted(categoryList.value().isDeleted());
        savedCategoryList.update();

        for (ByValue<CustomCategoryValue> categoryValue : categoryValues) {
            CustomCategoryValue saved = EntityUtil.saveOrUpdateEntity(categoryValue);
            CustomCategoryList valueOwner = saved.getCategoryList();

            if (valueOwner != savedCategoryList) {
                if (valueOwner == null) {
                    saved.setCategoryList(savedCategoryList);
                } else {
                    throw RestoException.format("Attempt to change category value owner list was blocked");
                }
            }

            saved.setDeleted(categoryValue.value().isDeleted());

            saved.update();
        }
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static int getNomenclatureUpdateInterval() {
        // Reads the configured interval directly. It neither runs in a transaction nor sends
        // entity updates.
        return RestoServiceLocator.get(RestoProperties.class).getNomenclatureUpdateInterval();
    }

    /**
     * Scheduled items are dropped unless requested; every kept item is replaced by a copy without
     * deleted categories.
     */
    private static List<PriceListItem> excludeDeletedCategories(Collection<PriceListItem> priceListItems,
                                                                boolean includeItemsWithSchedules) {
        List<PriceListItem> result = new ArrayList<>(priceListItems.size());
        for (PriceListItem item: priceListItems) {
            if (!includeItemsWithSchedules && item.isScheduled()) {
                continue;
            }
            result.add(item.copyWithoutDeletedCategories());
        }
        return result;
    }


    /**
     * The cooking type is stored and automatic calculation is switched on before the
     * recalculation, so its guard passes. Ingredients are recalculated first, and only values
     * matching the optional department and size are replaced.
     */
    @Op
    public static void updateFoodValueForProductByCookingType(@Arg("product") @NotNull Product product,
                                                              @Arg("cookingType")  @Nullable CookingType cookingType,
                                                              @Arg("department")  @Nullable DepartmentEntity department,
                                                              @Arg("productSize")  @Nullable ProductSize productSize) {
        // пересчитать пищевую ценность продукта с новым способом приготовления
        product.setCookingType(cookingType);
        product.setNutritionValueAutoCalculated(true);
        updateNutritionValueRecursiveIfNeeded(product, department, productSize, NutritionValueRecalcStrategy.RECALC_INGREDIENTS);
    }

    /**
     * @param recalcStrategy стратегия пересчета характеристик продуктов. {@link NutritionValueRecalcStrategy}
     * @param products список продуктов. Для каждого рассчитывается пищевая ценность
     */
    public static void updateFoodValueForProductCollection(@NotNull List<Product> products,
                                                           NutritionValueRecalcStrategy recalcStrategy) {
        // Forcing the auto-calculated flag makes the guard in
        // updateNutritionValueRecursiveIfNeeded pass for every listed product. No department or
        // size filter is applied, so each product's values are rebuilt from scratch.
        products.forEach(product -> {
            product.setNutritionValueAutoCalculated(true);
            updateNutritionValueRecursiveIfNeeded(product, null, null, recalcStrategy);
        });
    }

    @Op
    public static void updateFoodValueForProductCollection(@Arg("products") @NotNull List<Product> products) {
        updateFoodValueForProductCollection(products, NutritionValueRecalcStrategy.RECALC_INGREDIENTS);
    }

    /**
     *
     * Функция пересчета пищевой ценности
     * @param product продукт
     * @param department подразделение
     * @param productSize размер продукта
     * @param recalcStrategy стратегия пересчета: ингредиенты или продукты, в которые входит данный
     */
    public static void updateNutritionValueRecursiveIfNeeded(@NotNull Product product,
                                                             @Nullable DepartmentEntity department,
                                                             @Nullable ProductSize productSize,
                                                             @NotNull NutritionValueRecalcStrategy recalcStrategy) {
        // Only products that can have charts and have automatic calculation switched on are
        // processed, and only when a chart is active on the operation date. Ingredient nutrition,
        // given per 100 g, is summed per department and size, weighted by the item amount in 100 g
        // units. The sums are divided by the total weight and merged into the product's values.
        // With RECALC_USAGES the products that use this one are then recalculated.
        if (!product.mayHaveAssemblyCharts() || !product.isNutritionValueAutoCalculated()) {
            return;
        }
        Date currentDate = TerminalSessionImpl.getOpDate();
        Collection<AssemblyChart> assemblyChartCollection = AssemblyChartTable.getInstance()
                .getAllByIntersection(product, currentDate, currentDate);
        if (CollectionUtils.isEmpty(assemblyChartCollection)) {
            return;
        }

        // берём первую техкарту, действующую на текущую дату
        AssemblyChart chart = assemblyChartCollection.iterator().next();
        // True when the product has an active scale and the chart lists items per size. Each item
        // then counts only for its own size; otherwise every item counts for every active size,
        // scaled by that size's factor.
        boolean hasScaleAndAssemblyChartItems = product.getProductScaleActive() != null
                && chart.getProductSizeAssemblyStrategy() == ProductSizeAssemblyStrategy.SPECIFIC;
        Collection<ProductSize> activeProductSizes = ProductHelper.getActiveProductSizes(product).stream()
                .filter(ps -> Objects.equals(ps.getProductScale(), product.getProductScaleActive()))
                .collect(Collectors.toList());

        CookingType cookingType = product.getCookingType();
        Set<DepartmentEntity> allDepartments = getAllDepartmentsWithAssemblyCharts();
        // суммы пищевой ценности и веса ингредиентов по подразделению и размеру
        Map<Pair<DepartmentEntity, ProductSize>, NutritionValue> nutritionValueSums = new HashMap<>();
        Map<Pair<DepartmentEntity, ProductSize>, BigDecimal> weightSums = new HashMap<>();

        Map<Product, List<AssemblyChartItem>> itemsByProduct = chart.getItems().stream()
                .collect(Collectors.groupingBy(AssemblyChartItem::getProduct));

        itemsByProduct.forEach((itemProduct, assemblyChartItems) -> {
            // Ingredients are recalculated first, so their current values feed the sums below.
            if (recalcStrategy == NutritionValueRecalcStrategy.RECALC_INGREDIENTS) {
                //Пересчет пищевой ценности компонентов техкарты. для этого рекурсивно вызываем
                updateNutritionValueRecursiveIfNeeded(itemProduct, null, null, NutritionValueRecalcStrategy.RECALC_INGREDIENTS);
            }

            ProductCookingExpenses expenses = getProductCookingExpenses(cookingType, itemProduct.getProductTypeForCooking());
            List<NutritionValue> itemNutritionValues = itemProduct.getNutritionValues();
            // This return leaves only the current lambda, so an ingredient without nutrition
            // values is skipped and the others still count.
            if (itemNutritionValues.isEmpty()) {
                return;
            }
            assemblyChartItems.forEach(item -> {
                // With no cooking type, or the default one, the output amount is used; any other
                // cooking type uses the middle amount.
                BigDecimal amountOut = (cookingType == null || cookingType.isDef()) ? item.getAmountOut() : item.getAmountMiddle();
                //переводим компоненты из (граммов или литров) в 100грамм (100 мл)
                BigDecimal amount = DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(amountOut, itemProduct.getUnitWeight()), BigDecimal.TEN);
                List<DepartmentEntity> departmentsToAdd = new ArrayList<>();
                // An item with no store specification adds to the null department, meaning all
                // departments. An inverse predicate adds every chart-using department outside its
                // set plus the null entry. A direct predicate adds only the listed departments.
                if (item.getStoreSpecification() == null) {
                    departmentsToAdd.add(null);
                } else {
                    SetPredicate<DepartmentEntity> predicate = item.getStoreSpecification().getPredicate();
                    if (predicate.isInverse()) {
                        departmentsToAdd.addAll(allDepartments);
                        departmentsToAdd.removeAll(predicate.getSet());
                        departmentsToAdd.add(null);
                    } else {
                        departmentsToAdd.addAll(predicate.getSet());
                    }
                }
                List<ProductSize> productSizesToAdd = new ArrayList<>();
                if (hasScaleAndAssemblyChartItems || product.getProductScaleActive() == null) {
                    productSizesToAdd.add(item.getProductSizeSpecification());
                } else {
                    productSizesToAdd.addAll(activeProductSizes);
                }
                departmentsToAdd.forEach(departmentEntity -> {
                    productSizesToAdd.forEach(itemProductSize -> {
                        //tryFind так как в структуре product.NutritionValues может отсутствовать значение для размера или департамента.
                        NutritionValue nutritionValue1 = ProductHelper.tryFindNutritionValue(itemProduct, departmentEntity, itemProductSize);
                        if (nutritionValue1 != null) {
                            BigDecimal currentAmount = amount;
                            if (!hasScaleAndAssemblyChartItems) {
                                //мы умножаем amount на factor(productSize или defaultProductSize)
                                //это позволит нам в итоге получить значение для каждого размера ProductSize product.
                                BigDecimal factor = ProductHelper.getProductSizeFactor(product, itemProductSize, amount, String.format("while processing:%n%s", product));
                                currentAmount = amount.multiply(factor);
                            }
                            BigDecimal energyAmount = calculateFoodValueAmount(currentAmount, nutritionValue1.getEnergyAmount());
                            Map<NutritionComponent, BigDecimal> adjustedComponents1 = NutritionComponent.newEmptyComponentsMap();
                            for (Map.Entry<NutritionComponent, BigDecimal> entry1 : nutritionValue1.getNutritionComponents().entrySet()) {
                                adjustedComponents1.put(entry1.getKey(), calculateFoodValueAmount(currentAmount, entry1.getValue()));
                            }
                            // With cooking expenses, each component is reduced by its expense
                            // percentage, and energy is then recomputed from protein, fat and
                            // carbohydrate where any is positive.
                            if (expenses != null) {
                                for (Map.Entry<NutritionComponent, BigDecimal> nc1 : adjustedComponents1.entrySet()) {
                                    BigDecimal expense = expenses.getNutritionComponents().get(nc1.getKey());
                                    nc1.setValue(calculateFoodValueWithExpenses(nc1.getValue(), DecimalUtils.guardNulls(expense)));
                                }
                                energyAmount = calculateCalories(adjustedComponents1, energyAmount);
                            }
                            Pair<DepartmentEntity, ProductSize> key = Pair.create(departmentEntity, itemProductSize);
                            Set<DepartmentEntity> departmentsKey = (departmentEntity==null) ? null : new HashSet<>(Collections.singleton(departmentEntity));
                            // The running sum for the department and size is extended. Afterwards
                            // adjustedComponents1 holds the totals and becomes the sum's component
                            // map.
                            NutritionValue sum = nutritionValueSums.computeIfAbsent(key, pair -> new NutritionValue(departmentsKey, itemProductSize));
                            sum.setEnergyAmount(sum.getEnergyAmount().add(energyAmount));
                            for (Map.Entry<NutritionComponent, BigDecimal> entry1 : adjustedComponents1.entrySet()) {
                                BigDecimal value = sum.getNutritionComponents().get(entry1.getKey());
                                entry1.setValue(DecimalUtils.guardNulls(value).add(entry1.getValue()));
                            }
                            sum.setNutritionComponents(adjustedComponents1);
                            nutritionValueSums.put(key, sum);

                            BigDecimal weightSum = weightSums.computeIfAbsent(key, pair -> BigDecimal.ZERO);
                            weightSums.put(key, weightSum.add(currentAmount));
                        }
                    });
                });
            });
        });

        // Chart output in the same 100 g units as the item amounts, used as the divisor when the
        // chart has no size or store versions.
        BigDecimal sumOutWeight = chart.getFullOutByAssembledAmount().multiply(BigDecimal.TEN);
        List<AssemblyChartItem> versionedItems = chart.getItems()
                .stream()
                .filter(item -> item.getStoreSpecification() != null)
                .collect(Collectors.toList());

        // With a scale or store-specific items, each department and size is divided by its own
        // summed ingredient weight instead of the chart output.
        boolean hasChartVersions = product.getProductScaleActive() != null || !versionedItems.isEmpty();

        // Without a department or size filter, the values are rebuilt from scratch. With a filter,
        // existing values are kept and only matching entries are replaced.
        List<NutritionValue> newNutritionValues = department == null && productSize == null ?
                new ArrayList<>() : new ArrayList<>(product.getNutritionValues());

        for (Map.Entry<Pair<DepartmentEntity, ProductSize>, NutritionValue> entry : nutritionValueSums.entrySet()) {
            NutritionValue nutritionValue = entry.getValue();
            DepartmentEntity sumDepartment = entry.getKey().getFirst();
            ProductSize sumProductSize = entry.getKey().getSecond();
            boolean isMatchDepartmentFilter = department == null || department.equals(sumDepartment);
            boolean isMatchProductSizeFilter = productSize == null || productSize.equals(sumProductSize);

            if (isMatchDepartmentFilter && isMatchProductSizeFilter) {
                // The key always exists in weightSums, because both maps are filled together.
                // Example: energy 200 and protein 10 over weight 2 give 100 and 5 per 100 g. A
                // non-positive weight sets everything to zero.
                BigDecimal totalWeight = hasChartVersions ? weightSums.get(entry.getKey()) : sumOutWeight;
                int compareResult = totalWeight.compareTo(BigDecimal.ZERO);
                if (compareResult <= 0) {
                    nutritionValue.setEnergyAmount(BigDecimal.ZERO);
                    nutritionValue.setNutritionComponents(NutritionComponent.newCommonComponentsZeroMap());
                } else {
                    nutritionValue.setEnergyAmount(DecimalUtils.MATH_AMOUNT_STRATEGY.divide(nutritionValue.getEnergyAmount(), totalWeight));
                    Map<NutritionComponent, BigDecimal> adjustedComponents = NutritionComponent.newEmptyComponentsMap();
                    for (Map.Entry<NutritionComponent, BigDecimal> nc : nutritionValue.getNutritionComponents().entrySet()) {
                        adjustedComponents.put(nc.getKey(), DecimalUtils.MATH_AMOUNT_STRATEGY.divide(nc.getValue(), totalWeight));
                    }
                    nutritionValue.setNutritionComponents(adjustedComponents);
                }
                if (sumDepartment == null) {
                    nutritionValue.setDepartments(null);
                } else {
                    nutritionValue.setDepartments(Collections.singleton(sumDepartment));
                }
                nutritionValue.setProductSize(sumProductSize);
                newNutritionValues = mergeNutritionValues(newNutritionValues, nutritionValue);
            }
        }

        product.setNutritionValues(newNutritionValues);
        product.setUserModified(TerminalSessionImpl.getUserSafe());

        //Пересчет пищевой ценности продуктов в которые входит изменяемый продукт
        if (recalcStrategy == NutritionValueRecalcStrategy.RECALC_USAGES) {
            // Only usages on the current operation date are followed. Each one recurses with
            // RECALC_USAGES, so changes propagate upward through the products that contain this
            // one.
            Collection<Product> productUsages = StoreService.getProductUsages(currentDate, Collections.singletonList(product), null);
            productUsages.forEach(p -> updateNutritionValueRecursiveIfNeeded(p, null, null, NutritionValueRecalcStrategy.RECALC_USAGES));
        }
    }

    /**
     * Departments that can use assembly charts; they serve as the universe when an inverse store
     * predicate is expanded.
     */
    @NotNull
    public static Set<DepartmentEntity> getAllDepartmentsWithAssemblyCharts() {
        return RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DepartmentEntity.class).stream()
                .filter(DepartmentEntity::mayUseAssemblyCharts).collect(Collectors.toSet());
    }

    @NotNull
    private static BigDecimal calculateFoodValueAmount(@NotNull BigDecimal productAmount, @Nullable BigDecimal nutritionAmount) {
        return (nutritionAmount == null) ? BigDecimal.ZERO : DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(productAmount, nutritionAmount);
    }

    /**
     * First looks for expenses matching both the cooking type and the product type. Failing that,
     * it accepts expenses for the cooking type with any product type marked default. A null
     * cooking type gives no expenses.
     */
    @Nullable
    private static ProductCookingExpenses getProductCookingExpenses(@Nullable CookingType cookingType,
                                                                    @Nullable ProductTypeForCooking productType) {
        if (cookingType == null) {
            return null;
        }

        List<ProductCookingExpenses> expensesList = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(ProductCookingExpenses.class);
        if (productType != null) {
            for (ProductCookingExpenses expenses : expensesList) {
                if (cookingType.getId().equals(expenses.getCookingType().getId())
                        && productType.getId().equals(expenses.getProductType().getId())) {
                    return expenses;
                }
            }
        }

        //проверка вхождения расходов для дефолтного типа продукта
        for (ProductTypeForCooking defaultProductType : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(ProductTypeForCooking.class)) {
            if (defaultProductType.isDef()) {
                for (ProductCookingExpenses expenses : expensesList) {
                    if (cookingType.getId().equals(expenses.getCookingType().getId())
                            && defaultProductType.getId().equals(expenses.getProductType().getId())) {
                        return expenses;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Example: value 10 with expense 20 gives 10 × 80 / 100 = 8.
     */
    private static BigDecimal calculateFoodValueWithExpenses(BigDecimal value, BigDecimal expenses) {
        // value * (100 - expenses) / 100
        return DecimalUtils.MATH_AMOUNT_STRATEGY.divide(
                DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(value, new BigDecimal(100).subtract(expenses)),
                new BigDecimal(100));
    }

    /**
     * The protein component is read into fiber. If none of the three components is positive, the
     * given energy is kept. Example: protein 5, fat 2 and carbohydrate 10 give 20 + 18 + 40 = 78.
     */
    private static BigDecimal calculateCalories(Map<NutritionComponent, BigDecimal> nutritionComponents, BigDecimal defaultCalories) {
        // белки и углеводы по 4 ккал, жиры по 9 ккал
        BigDecimal fiber = DecimalUtils.guardNulls(nutritionComponents.get(ProductHelper.getProteinComponent()));
        BigDecimal fat = DecimalUtils.guardNulls(nutritionComponents.get(ProductHelper.getFatComponent()));
        BigDecimal carbohydrate = DecimalUtils.guardNulls(nutritionComponents.get(ProductHelper.getCarbohydrateComponent()));
        if (!(fiber.compareTo(BigDecimal.ZERO) > 0 || fat.compareTo(BigDecimal.ZERO) > 0 || carbohydrate.compareTo(BigDecimal.ZERO) > 0)) {
            return defaultCalories;
        }
        BigDecimal fiberCalories = new BigDecimal(4);
        BigDecimal fatCalories = new BigDecimal(9);
        BigDecimal carbohydrateCalories = new BigDecimal(4);

        return DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(fiber, fiberCalories)
                .add(DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(fat, fatCalories)
                        .add(DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(carbohydrate, carbohydrateCalories)));
    }

    /**
     * First frees the slot of the new value: with null departments, the entry that has null
     * departments and the same size is removed; otherwise each department is taken out of the
     * single entry covering it, and entries left empty are dropped. The new value is added, and
     * entries with equal energy, components and size are then collapsed into one with the union of
     * their departments. The passed list is modified and a new list is returned.
     */
    @Op
    public static List<NutritionValue> mergeNutritionValues(@Arg("values") @NotNull List<NutritionValue> valuesList, @Arg("value") @NotNull NutritionValue newValue) {
        Set<DepartmentEntity> departments = newValue.getDepartments();
        ProductSize productSize = newValue.getProductSize();

        if (departments == null) {
            valuesList.removeIf(value -> value.getDepartments() == null
                    && Objects.equals(value.getProductSize(), productSize));
        } else {
            departments.forEach(department -> {
                List<NutritionValue> sameDepartmentSizeValues = valuesList.stream()
                        .filter(value -> value.getDepartments() != null
                                && value.getDepartments().contains(department)
                                && Objects.equals(productSize, value.getProductSize()))
                        .collect(Collectors.toList());

                // More than one entry covering the same department and size means the list is
                // already inconsistent, so the merge throws instead of guessing.
                if (sameDepartmentSizeValues.size() > 1) {
                    throw RestoException.format("More than one nutrition values for the same department and size: valuesList=%s", valuesList);
                }
                if (!sameDepartmentSizeValues.isEmpty()) {
                    NutritionValue oldValue = sameDepartmentSizeValues.get(0);
                    Set<DepartmentEntity> oldValueDepartments = oldValue.getDepartments();
                    if (oldValueDepartments != null) {
                        Set<DepartmentEntity> departmentsWithoutCurrent = new HashSet<>(oldValueDepartments);
                        departmentsWithoutCurrent.remove(department);
                        if (departmentsWithoutCurrent.isEmpty()) {
                            valuesList.remove(oldValue);
                        } else {
                            oldValue.setDepartments(departmentsWithoutCurrent);
                        }
                    }
                }
            });
        }

        valuesList.add(newValue);
        List<NutritionValue> result = new ArrayList<>();
        // Grouping uses the equality of BigDecimal and of the component map, which is
        // scale-sensitive: 100 and 100.0 end up in different groups.
        Map<Pair<BigDecimal, Map<NutritionComponent, BigDecimal>>, List<NutritionValue>> mapByValues = valuesList.stream()
                .collect(Collectors.groupingBy(v -> new Pair<>(v.getEnergyAmount(),
                        v.getNutritionComponents()), Collectors.toList()));

        for (Map.Entry<Pair<BigDecimal, Map<NutritionComponent, BigDecimal>>, List<NutritionValue>> entry : mapByValues.entrySet()) {
            List<NutritionValue> sameValueList = entry.getValue();
            Map<Optional<ProductSize>, List<NutritionValue>> mapBySize = sameValueList.stream()
                    .collect(Collectors.groupingBy(value -> Optional.ofNullable(value.getProductSize())));
            mapBySize.forEach((sizeOptional, values) -> {
                Set<DepartmentEntity> mergedDepartments = new HashSet<>();
                for (NutritionValue value : values) {
                    // Once any merged entry has null departments, the result stays null, meaning
                    // all departments.
                    if (value.getDepartments() == null || mergedDepartments == null) {
                        mergedDepartments = null;
                    } else {
                        mergedDepartments.addAll(value.getDepartments());
                    }
                }

                Pair<BigDecimal, Map<NutritionComponent, BigDecimal>> key = entry.getKey();
                result.add(new NutritionValue(mergedDepartments, sizeOptional.orElse(null),
                        key.getFirst(), key.getSecond()));
            });
        }
        return result;
    }

    /**
     * Throws through assertNoErrors if the product reports any container numbering error.
     */
    private static void validateContainerNums(@NotNull Product product) {
        SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        product.validateContainerNums(validationInfo);
        ValidationInfoUtils.assertNoErrors(validationInfo);
    }

    /**
     * The sizes are saved first, each with its incoming deleted flag. The scale is then created or
     * updated depending on whether a stored original exists, and the matching created or updated
     * event is fired.
     */
    @Op
    public static void createOrUpdateProductScale(@Arg("productScale") @NotNull ByValue<ProductScale> scale,
                                                  @Arg("sizes") @NotNull List<ByValue<ProductSize>> sizes) {
        sizes.forEach(size -> {
            ProductSize newSize = EntityUtil.saveOrUpdateEntity(size);
            newSize.setDeleted(size.value().isDeleted());
        });

        ProductScale existingScale = EntityUtil.getOriginalEntity(scale);

        if (existingScale == null) {
            EntityUtil.saveEntity(scale);
            BackEvents.fireProductScaleCreated(scale.value());
        } else {
            EntityUtil.updateEntity(scale);
            BackEvents.fireProductScaleUpdated(scale.value());
        }
    }

    /**
     * Sets every scale to the given flag, whether deleting or restoring, and fires one event per
     * scale.
     */
    @Op
    public static void deleteProductScales(@Arg("productScales") @NotNull List<ProductScale> productScales,
                                           @Arg("delete") boolean delete) {
        productScales.forEach(productScale -> {
            productScale.setDeleted(delete);
            BackEvents.fireProductScaleSetDeleted(productScale);
        });
    }

    /**
     * Requires the nomenclature edit permission. A null tag entry throws; tags saved before it
     * stay saved in this call. Tags are saved before their group, each with its incoming deleted
     * flag.
     */
    @Op
    public static void createOrUpdateProductTagGroup(@Arg("productTagGroup") @NotNull ByValue<ProductTagGroup> productTagGroup,
                                                     @Arg("productTags") @NotNull Set<ByValue<ProductTag>> productTags) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_NOMENCLATURE);
        for (ByValue<ProductTag> tag : productTags) {
            if (tag == null) {
                throw RestoException.format("Tag group must not contain nulls as tags");
            }
            ProductTag savedTag = EntityUtil.saveOrUpdateEntity(tag);
            savedTag.setDeleted(tag.value().isDeleted());
        }

        ProductTagGroup savedProductTagGroup = EntityUtil.saveOrUpdateEntity(productTagGroup);
        savedProductTagGroup.setDeleted(productTagGroup.value().isDeleted());
    }

    @Op
    public static void deleteProductTagGroups(@Arg("productTagGroups") @NotNull List<ProductTagGroup> productTagGroups,
                                              @Arg("delete") boolean delete) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_NOMENCLATURE);
        for (ProductTagGroup group : productTagGroups) {
            group.setDeleted(delete);
        }
    }

    /**
     * A true entry adds the tag and a false entry removes it, while tags not in the map are kept.
     * Validation runs before the set is stored, so a conflicting combination throws and leaves
     * that product's tags unchanged.
     */
    @Op
    public static void setProductsTags(@Arg("products") @NotNull Set<Product> products,
            @Arg("tags") @NotNull Map<ProductTag, Boolean> tags) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_NOMENCLATURE);
        for (Product product : products) {
            Set<ProductTag> newTagsSet = product.getProductTags() == null
                    ? Sets.newHashSet()
                    : Sets.newHashSet(product.getProductTags());
            for (Map.Entry<ProductTag, Boolean> entry : tags.entrySet()) {
                if (entry.getValue()) {
                    newTagsSet.add(entry.getKey());
                } else {
                    newTagsSet.remove(entry.getKey());
                }
            }
            validateSingleSelectionTagGroups(newTagsSet, product);
            product.setProductTags(newTagsSet);
            product.setUserModified(TerminalSessionImpl.getUserSafe());
        }
    }

    /**
     * For groups that do not allow multiple tags, more than one selected tag from the same group
     * throws. Example: two tags from a single-choice group fail, while two from a multi-choice
     * group pass.
     */
    private static void validateSingleSelectionTagGroups(@Nullable Set<ProductTag> tags, @NotNull Product product) {
        if (tags == null || tags.isEmpty()) {
            return;
        }
        Map<ProductTagGroup, List<ProductTag>> tagsByGroup = tags.stream()
                .filter(t -> !t.getProductTagGroup().isCanSelectMultipleTags())
                .collect(Collectors.groupingBy(ProductTag::getProductTagGroup));
        for (Map.Entry<ProductTagGroup, List<ProductTag>> entry : tagsByGroup.entrySet()) {
            if (entry.getValue().size() > 1) {
                throw RestoException.format(
                        "Product has more than one tag of a tag group, which allows only a single tag selection. "
                                + "Product: %s, tag group: %s, conflicting tags: %s",
                        product, entry.getKey(), entry.getValue());
            }
        }
    }

    @Op
    @ApiVisibleMethod
    public static void createOrUpdateAllergen(@Arg("allergenGroup") @NotNull ByValue<AllergenGroup> allergenGroup) {
        // Requires the caller to run inside the executor context before the allergen group is
        // created or updated.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        AllergenGroup existingAllergenGroup = EntityUtil.getOriginalEntity(allergenGroup);
        if (existingAllergenGroup == null) {
            EntityUtil.saveEntity(allergenGroup);
            BackEvents.fireAllergenCreated(allergenGroup.value());
        } else {
            EntityUtil.updateEntity(allergenGroup);
            BackEvents.fireAllergenUpdated(allergenGroup.value());
        }
    }

    @Op
    @ApiVisibleMethod
    public static void setDeletedAllergen(@Arg("allergenGroup") @NotNull AllergenGroup allergenGroup,
                                          @Arg("deletedFlag") boolean deletedFlag) {
        allergenGroup.setDeleted(deletedFlag);
        BackEvents.fireAllergenSetDeleted(allergenGroup);
    }


    @Op
    public static void createOrUpdateOuterEconomicActivityNomenclatureCode(@Arg("outerEanProduct") @NotNull ByValue<OuterEconomicActivityNomenclatureCode> outerEanProduct) {
        // Same context requirement, then a plain save or update without events.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        EntityUtil.saveOrUpdateEntity(outerEanProduct);
    }

    @Op
    public static void updateOuterEconomicActivityNomenclatureCodes(@Arg("outerEanProducts") @NotNull Collection<ByValue<OuterEconomicActivityNomenclatureCode>> outerEanProducts) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        for (ByValue<OuterEconomicActivityNomenclatureCode> outerEanProduct : outerEanProducts) {
            EntityUtil.updateEntity(outerEanProduct);
        }
    }

    @Op
    public static void setDeletedOuterEconomicActivityNomenclatureCode(@Arg("outerEanProduct") @NotNull OuterEconomicActivityNomenclatureCode outerEanProduct,
                                                                      @Arg("deletedFlag") boolean deletedFlag) {
        // Sets the flag only; no event is fired for this entity.
        outerEanProduct.setDeleted(deletedFlag);
    }


    @Op
    public static void createOrUpdateItemCategory(@Arg("itemCategory") @NotNull ByValue<ProductItemCategory> itemCategory) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        ProductItemCategory existingItemCategory = EntityUtil.getOriginalEntity(itemCategory);
        if (existingItemCategory == null) {
            EntityUtil.saveEntity(itemCategory);
            BackEvents.fireItemCategoryCreated(itemCategory.value());
        } else {
            EntityUtil.updateEntity(itemCategory);
            BackEvents.fireItemCategoryUpdated(itemCategory.value());
        }
    }

    @Op
    public static void setDeletedItemCategory(@Arg("itemCategory") @NotNull ProductItemCategory itemCategory,
                                              @Arg("deletedFlag") boolean deletedFlag) {
        // A system category throws for either value of deletedFlag, so restoring is blocked the
        // same way as deleting.
        assertDeleteSystemItemCategory(itemCategory);
        itemCategory.setDeleted(deletedFlag);
        BackEvents.fireItemCategorySetDeleted(itemCategory);
    }

    private static void assertDeleteSystemItemCategory(ProductItemCategory itemCategory) {
        if (itemCategory.isSystem()) {
            throw DisplayableException.error(RestoServerErrors.ProductItemCategory_system_cant_be_deleted, itemCategory.getCode(), itemCategory.getName());
        }
    }

}
