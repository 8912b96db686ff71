/*
 * Applies a batch of local tax changes (create, update, soft delete, undelete) requested through
 * the remote service. updateLocalTaxes first rejects, on a replicating RMS, any batch that goes
 * beyond editing RMS-modifiable fields of existing taxes, then checks the finance permission and
 * hands off to updateLocalTaxesImpl. That method validates each created or updated tax, saves or
 * updates it, and fires a BackEvents notification per tax. The validators resolve referenced tax
 * ids first against the incoming batch and then against stored entities, so taxes in one batch may
 * include each other before they are saved. Deletion only flips the persisted deleted flag.
 */
package resto.back.localTax;

import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.back.store.ProductCategory;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.Department;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.metadata.ClassMetaData;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.localization.LocalizationUtil;
import resto.permissions.PermissionHelper;
import resto.rpc.RemoteService;
import resto.utils.Pair;
import resto.utils.reflect.ReflectionUtil;

import static java.util.Objects.nonNull;
import static java.util.stream.Collectors.joining;
import static resto.DisplayableException.error;
import static resto.localization.generated.RestoServerErrors.LocalTaxAccountIsStore;
import static resto.localization.generated.RestoServerErrors.LocalTaxChangingOnReplicatingRms;
import static resto.localization.generated.RestoServerErrors.LocalTaxCircularDependencies;
import static resto.localization.generated.RestoServerErrors.LocalTaxIncludedInPriceDependsOnOtherLocalTaxes;
import static resto.localization.generated.RestoServerErrors.LocalTaxIncludedLocalTaxesNotConfigured;
import static resto.localization.generated.RestoServerErrors.LocalTaxIsUsedInCorporationSettings;
import static resto.localization.generated.RestoServerErrors.LocalTaxNoOrderTypeSelected;
import static resto.localization.generated.RestoServerErrors.LocalTaxPercentOutOfRange;
import static resto.localization.generated.RestoServerErrors.LocalTaxVatIsNotIncludedInPrice;
import static resto.localization.generated.RestoServerResources.AllProductCategories;
import static resto.permissions.Permission.CAN_ACCESS_FINANCES;

@RemoteService(name = "localTaxes")
public class LocalTaxService {
    /**
     * The replicating-RMS check runs before the permission check, so on such an RMS a disallowed
     * batch fails with the replication error whatever the caller's permissions.
     */
    @Op
    public static void updateLocalTaxes(
            @Arg("localTaxesToCreateOrUpdate") @Nullable Collection<ByValue<LocalTax>> localTaxesToCreateOrUpdate,
            @Arg("localTaxesToDelete") @Nullable Collection<LocalTax> localTaxesToDelete,
            @Arg("localTaxesToUnDelete") @Nullable Collection<LocalTax> localTaxesToUnDelete) {
        // On a replicating RMS only existing taxes may be updated, and only in fields modifiable on RMS
        if (EditionManager.getInstance().isReplicatingRms()) {
            // Set once any tax in the batch is new, cannot be diffed, or changes a field not
            // allowed on RMS; one hit rejects the whole call.
            boolean localTaxChangingOnReplicatingRms = false;
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            if (localTaxesToCreateOrUpdate != null) {
                updateLoop:
                for (ByValue<LocalTax> localTaxByValue : localTaxesToCreateOrUpdate) {
                    // A tax with no stored counterpart would be a creation, which is never allowed
                    // on a replicating RMS.
                    LocalTax existingLocalTax = em.get(LocalTax.class, localTaxByValue.value().getId());
                    if (existingLocalTax == null) {
                        localTaxChangingOnReplicatingRms = true;
                    } else {
                        // The diff covers the entity's updatable fields plus the inherited deleted
                        // flag, so a soft delete sent as an update is detected as a change to a
                        // non-RMS field.
                        List<Field> modifiableFields = new ArrayList<>(ClassMetaData.getMetaData(LocalTax.class).getUpdatableFields());
                        modifiableFields.add(ClassMetaData.getMetaData(PersistedEntity.class).getFieldStrict("deleted"));
                        Map<Field, Pair<Object, Object>> diff = ReflectionUtil.byValueFullDiff(existingLocalTax, localTaxByValue.value(), modifiableFields, true);
                        // A null diff is treated as a forbidden change rather than as "no
                        // differences".
                        if (diff == null) {
                            localTaxChangingOnReplicatingRms = true;
                        } else {
                            // Copied before removeAll so the key set of the diff map is not
                            // modified.
                            Set<Field> noneModifiableFieldsModified = Sets.newHashSet(diff.keySet());
                            noneModifiableFieldsModified.removeAll(LocalTax.FIELDS_MODIFIABLE_ON_RMS);
                            if (!noneModifiableFieldsModified.isEmpty()) {
                                localTaxChangingOnReplicatingRms = true;
                            }
                        }
                    }
                    // No need to inspect the rest of the batch once one forbidden change is found.
                    if (localTaxChangingOnReplicatingRms) {
                        break updateLoop;
                    }
                }
            }
            // Any non-empty delete or undelete list counts as a forbidden change; null and empty
            // lists are both accepted.
            if (((localTaxesToDelete != null) && (!localTaxesToDelete.isEmpty()))
                    || ((localTaxesToUnDelete != null) && (!localTaxesToUnDelete.isEmpty()))) {
                localTaxChangingOnReplicatingRms = true;
            }
            if (localTaxChangingOnReplicatingRms) {
                throw error(LocalTaxChangingOnReplicatingRms, BrandInfo.RMS, BrandInfo.CHAIN);
            }
        }

        PermissionHelper.checkPermission(CAN_ACCESS_FINANCES);
        // The implementation does no permission or edition checks of its own, so callers of it
        // directly bypass both.
        updateLocalTaxesImpl(localTaxesToCreateOrUpdate, localTaxesToDelete, localTaxesToUnDelete);
    }

    /**
     * Processes the three lists in order: creates/updates, then deletes, then undeletes; a null
     * list is skipped.
     */
    static void updateLocalTaxesImpl(@Nullable Collection<ByValue<LocalTax>> localTaxesToCreateOrUpdate,
                                     @Nullable Collection<LocalTax> localTaxesToDelete,
                                     @Nullable Collection<LocalTax> localTaxesToUnDelete) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (localTaxesToCreateOrUpdate != null) {
            for (ByValue<LocalTax> localTaxByValue : localTaxesToCreateOrUpdate) {
                // Validation receives the whole batch so references to taxes not yet saved resolve
                // to their incoming versions.
                validateLocalTaxToCreateOrUpdate(localTaxByValue.value(), localTaxesToCreateOrUpdate);
                LocalTax existingLocalTax = em.get(LocalTax.class, localTaxByValue.value().getId());
                // Existence in storage decides between save with a created event and update with
                // an updated event.
                if (existingLocalTax == null) {
                    EntityUtil.saveEntity(localTaxByValue);
                    BackEvents.fireLocalTaxCreated(localTaxByValue.value());
                } else {
                    EntityUtil.updateEntity(localTaxByValue);
                    // Soft-deleting through the update path gets the same corporation-settings
                    // check as an explicit delete.
                    if (localTaxByValue.value().isDeleted()) {
                        validateLocalTaxToDelete(localTaxByValue.value());
                    }
                    // The deleted flag is applied to the stored entity explicitly, in addition to
                    // the general entity update above.
                    existingLocalTax.setDeleted(localTaxByValue.value().isDeleted());
                    BackEvents.fireLocalTaxUpdated(localTaxByValue.value());
                }
            }
        }
        if (localTaxesToDelete != null) {
            for (LocalTax localTaxToDelete : localTaxesToDelete) {
                // A tax still referenced in corporation local tax settings cannot be deleted.
                validateLocalTaxToDelete(localTaxToDelete);
                LocalTax existingLocalTax = em.getStrict(LocalTax.class, localTaxToDelete.getId());
                existingLocalTax.setDeleted(true);
                BackEvents.fireLocalTaxDeleted(existingLocalTax);
            }
        }
        if (localTaxesToUnDelete != null) {
            // Undeleting runs no validation; the tax just needs to exist in storage.
            for (LocalTax localTaxToUnDelete : localTaxesToUnDelete) {
                LocalTax existingLocalTax = em.getStrict(LocalTax.class, localTaxToUnDelete.getId());
                existingLocalTax.setDeleted(false);
                BackEvents.fireLocalTaxUnDeleted(existingLocalTax);
            }
        }
    }

    /**
     * Runs every create/update rule in a fixed order; the first failing rule throws and later ones
     * are not reached.
     */
    private static void validateLocalTaxToCreateOrUpdate(@NotNull LocalTax checkedLocalTax, @Nullable Collection<ByValue<LocalTax>> localTaxesToCreateOrUpdate) {
        validateCircularDependencies(checkedLocalTax, localTaxesToCreateOrUpdate);
        validateIncludedLocalTaxesConfigured(checkedLocalTax, localTaxesToCreateOrUpdate);
        validatePercentages(checkedLocalTax);
        validateOrderTypeSelected(checkedLocalTax);
        validateLocalTaxIncludedInPriceHasNoDependencies(checkedLocalTax);
        validateLocalTaxIncludedInPriceAndVatIncludedInPrice(checkedLocalTax);
        validateLocalTaxAccountIsNotStore(checkedLocalTax);
    }

    /**
     * Walks the inclusion graph breadth-first from the checked tax and fails if the checked tax's
     * own id is ever reached. Example: A includes B, B includes C, C includes A. Start ids {B};
     * pass one adds C, giving {B, C}; pass two resolves C and adds A, so the check throws for A.
     */
    private static void validateCircularDependencies(@NotNull LocalTax checkedLocalTax, @Nullable Collection<ByValue<LocalTax>> localTaxesToCreateOrUpdate) {
        Set<Guid> dependentLocalTaxIds = getIncludedLocalTaxIds(checkedLocalTax);
        assertNoCircularDependencies(checkedLocalTax, dependentLocalTaxIds);
        Set<LocalTax> checkedLocalTaxes = new HashSet<>();
        // Ids are resolved against the batch first, so a not-yet-saved cycle is found before
        // anything is written.
        Set<LocalTax> localTaxesToCheck = new HashSet<>(getLocalTaxesByIds(dependentLocalTaxIds, localTaxesToCreateOrUpdate));
        while (!localTaxesToCheck.isEmpty()) {
            for (LocalTax localTaxToCheck : localTaxesToCheck) {
                dependentLocalTaxIds.addAll(getIncludedLocalTaxIds(localTaxToCheck));
            }
            assertNoCircularDependencies(checkedLocalTax, dependentLocalTaxIds);
            checkedLocalTaxes.addAll(localTaxesToCheck);
            // All collected ids are resolved again and already-visited taxes removed; the loop
            // ends when a pass finds no new tax, which bounds it even when the graph has cycles
            // not involving the checked tax.
            localTaxesToCheck = new HashSet<>(getLocalTaxesByIds(dependentLocalTaxIds, localTaxesToCreateOrUpdate));
            localTaxesToCheck.removeAll(checkedLocalTaxes);
        }
    }

    private static void assertNoCircularDependencies(@NotNull LocalTax checkedLocalTax, @NotNull Set<Guid> dependentLocalTaxIds) {
        if (dependentLocalTaxIds.contains(checkedLocalTax.getId())) {
            throw error(LocalTaxCircularDependencies, checkedLocalTax.getName());
        }
    }

    /**
     * Only applies when the checked tax is itself referenced in corporation settings: every tax it
     * includes must then be referenced there too. The error lists the missing ones, each in double
     * quotes, comma separated.
     */
    private static void validateIncludedLocalTaxesConfigured(@NotNull LocalTax checkedLocalTax, @Nullable Collection<ByValue<LocalTax>> localTaxesToCreateOrUpdate) {
        List<Guid> configuredLocalTaxesIds = getConfiguredLocalTaxesIds();
        if (configuredLocalTaxesIds.contains(checkedLocalTax.getId())) {

            List<LocalTax> notConfiguredIncludedLocalTaxes =
                    getIncludedLocalTaxIds(checkedLocalTax).stream()
                            .filter(localTaxId -> !configuredLocalTaxesIds.contains(localTaxId))
                            .map(id -> getLocalTaxById(id, localTaxesToCreateOrUpdate))
                            .collect(Collectors.toList());
            if (!notConfiguredIncludedLocalTaxes.isEmpty()) {
                throw error(LocalTaxIncludedLocalTaxesNotConfigured,
                        notConfiguredIncludedLocalTaxes.stream()
                                .map(localTax -> String.format("\"%s\"", localTax.getName()))
                                .collect(joining(", ")),
                        checkedLocalTax.getName());
            }
        }
    }

    /**
     * Every department/category percent must be non-null and within 0 to 100 inclusive. Example:
     * 100 and 0 pass, 100.5 and -0.01 throw.
     */
    private static void validatePercentages(@NotNull LocalTax checkedLocalTax) {
        Set<Map.Entry<DepartmentProductCategoryKey, BigDecimal>> entrySet = checkedLocalTax.getPercentByCategoryByDepartment().entrySet();
        for (Map.Entry<DepartmentProductCategoryKey, BigDecimal> entry : entrySet) {
            DepartmentProductCategoryKey key = entry.getKey();
            Department department = key.getDepartment();
            ProductCategory productCategory = key.getProductCategory();
            BigDecimal percent = entry.getValue();
            if (percent == null || percent.signum() < 0 || percent.compareTo(BigDecimal.valueOf(100)) > 0) {
                // The department is shown as name(id) when it has a department id, otherwise by
                // name alone.
                String departmentStr = StringUtils.isEmpty(department.getDepartmentId()) ? department.getName() :
                        String.format("%s(%s)", department.getName(), department.getDepartmentId());
                // A null category in the key stands for all product categories and is shown with
                // that localized label.
                String categoryStr = productCategory == null ? LocalizationUtil.getMessage(AllProductCategories) : productCategory.getName();
                throw error(LocalTaxPercentOutOfRange, checkedLocalTax.getName(), departmentStr, categoryStr,
                        percent == null ? null : percent.stripTrailingZeros());
            }
        }
    }

    /**
     * Only a non-null but empty order type collection is rejected; null passes this check.
     */
    private static void validateOrderTypeSelected(@NotNull LocalTax checkedLocalTax) {
        if (nonNull(checkedLocalTax.getOrderTypes()) && checkedLocalTax.getOrderTypes().isEmpty()) {
            throw error(LocalTaxNoOrderTypeSelected, checkedLocalTax.getName());
        }
    }

    /**
     * A tax included in the price must not itself include other local taxes.
     */
    private static void validateLocalTaxIncludedInPriceHasNoDependencies(@NotNull LocalTax checkedLocalTax) {
        if (checkedLocalTax.isIncludedInPrice() && !checkedLocalTax.getIncludedLocalTaxes().isEmpty()) {
            throw error(LocalTaxIncludedInPriceDependsOnOtherLocalTaxes, checkedLocalTax.getName());
        }
    }

    /**
     * A tax included in the price is allowed only when the cafe setup includes VAT in dish prices.
     */
    private static void validateLocalTaxIncludedInPriceAndVatIncludedInPrice(@NotNull LocalTax checkedLocalTax) {
        if (checkedLocalTax.isIncludedInPrice()
                && !RestoServiceLocator.get(EntityManager.class).getSingleton(CafeSetup.class).isIncludeNdsInDishPrice()) {
            throw error(LocalTaxVatIsNotIncludedInPrice, checkedLocalTax.getName());
        }
    }

    /**
     * The tax's account must not be a store account.
     */
    private static void validateLocalTaxAccountIsNotStore(@NotNull LocalTax checkedLocalTax) {
        if (checkedLocalTax.getAccount().isStore()) {
            throw error(LocalTaxAccountIsStore, checkedLocalTax.getName());
        }
    }

    /**
     * Fails if the tax is referenced in the corporation's local tax settings.
     */
    private static void validateLocalTaxToDelete(@NotNull LocalTax checkedLocalTax) {
        List<Guid> configuredLocalTaxesIds = getConfiguredLocalTaxesIds();
        if (configuredLocalTaxesIds.contains(checkedLocalTax.getId())) {
            throw error(LocalTaxIsUsedInCorporationSettings, checkedLocalTax.getName());
        }
    }

    /**
     * Reads the ids of all non-null local taxes in the singleton corporation's settings.
     */
    @NotNull
    private static List<Guid> getConfiguredLocalTaxesIds() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Corporation corporation = em.getSingleton(Corporation.class);
        LocalTaxSettings localTaxSettings = corporation.getLocalTaxSettings();
        return localTaxSettings.getAllNotNullLocalTaxes().stream().map(Entity::getId).collect(Collectors.toList());
    }

    /**
     * Included taxes are the keys of the included-taxes map; their values are ignored here.
     */
    @NotNull
    private static Set<Guid> getIncludedLocalTaxIds(@NotNull LocalTax localTax) {
        return localTax.getIncludedLocalTaxes().keySet().stream().map(Entity::getId).collect(Collectors.toSet());
    }

    @NotNull
    private static Set<LocalTax> getLocalTaxesByIds(@NotNull Collection<Guid> ids, @Nullable Collection<ByValue<LocalTax>> localTaxesToCreateOrUpdate) {
        return ids.stream().map(id -> getLocalTaxById(id, localTaxesToCreateOrUpdate)).collect(Collectors.toSet());
    }

    /**
     * A tax from the batch takes precedence over the stored one, so validation sees the pending
     * state; otherwise storage is read with getStrict.
     */
    @NotNull
    private static LocalTax getLocalTaxById(@NotNull Guid id, @Nullable Collection<ByValue<LocalTax>> localTaxesToCreateOrUpdate) {
        if (nonNull(localTaxesToCreateOrUpdate)) {
            for (ByValue<LocalTax> localTaxByValue : localTaxesToCreateOrUpdate) {
                if (localTaxByValue.value().getId().equals(id)) {
                    return localTaxByValue.value();
                }
            }
        }
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.getStrict(LocalTax.class, id);
    }

}
