/*
 * Applies a tax category's scheduled VAT change. A run handles the category given at construction
 * or, when none was given, every not-deleted category. Each category with a next VAT percentage is
 * deep-cloned, its pending values are moved into the live ones, and the clone is saved and
 * announced by an event. On a chain server the run also bumps product revisions for each updated
 * category and, once per run, queues departments for immediate replication.
 */
package resto.config.scheduler;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.DocumentReplicationHelper;
import resto.back.store.TaxCategory;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.event.BackEvents;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.ServerInstance;
import resto.utils.ProductHelper;
import resto.utils.log4j.RestoLogger;

/**
 * Разовая задача, с возможностью повторных запусков
 * <p/>
 * Меняет процент НДС в налоговой категории
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("TaxCategoryVatPercentUpdateTask")
@Transactional
public class TaxCategoryVatPercentUpdateTask extends SimpleContinuousScheduledTask {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Null means the task covers all not-deleted categories rather than a single one.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private TaxCategory taxCategory;


    protected TaxCategoryVatPercentUpdateTask() {
    }

    public TaxCategoryVatPercentUpdateTask(@NotNull Date planningDate, @Nullable TaxCategory taxCategory) {
        super(planningDate, ClosePeriodSchedulerPeriods.NONE); // нет периода и он не инкрементируемый
        this.taxCategory = taxCategory;
    }

    @Override
    public String getDescription() {
        return super.getDescription();
    }

    @Override
    public void doTaskOnce() {
        // Each category is checked on its own, so categories without a pending change are skipped
        // without stopping the rest.
        if (taxCategory == null) {
            LOG.warn("Checking for scheduled changes of any not deleted tax category...");
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            em.getAllNotDeletedCopy(TaxCategory.class).forEach(this::processOne);
        } else {
            LOG.warn.format("Checking for scheduled changes of tax category: %s", taxCategory);
            processOne(taxCategory);
        }

        // Runs once after all categories have been handled, even when none of them had a pending
        // change.
        if (ServerInstance.isChain()) {
            DocumentReplicationHelper.updateDepartmentsToReplicateNow(null, true,
                    LocalizationUtil.getMessage(RestoServerResources.ReplicationNow_TaxCategoriesUpdated));
        }
    }

    private void processOne(@NotNull TaxCategory original) {
        if (original.getNextVatPercent() == null) {
            LOG.warn.format("Not updating tax category: no changes scheduled: %s", original);
            return;
        }

        // Edits go to a deep clone wrapped by value, and only updateEntity stores them, so the
        // passed category object itself is not modified.
        ByValue<TaxCategory> copy = ByValue.deepCloneAndWrap(original);
        // The name changes only when a next name is set, while the VAT percentage is always
        // replaced.
        if (original.getNextNameLocalized() != null)
            copy.value().setNameLocalized(original.getNextNameLocalized());
        copy.value().setVatPercentRaw(original.getNextVatPercent());
        // Clearing the pending fields means that, once the copy is stored, a later run finds no
        // next percentage and skips this category. For example, a current 18 with a next 20 is
        // stored as 20 with no next value.
        copy.value().setNextDateTimeFrom(null);
        copy.value().setNextNameLocalized(null);
        copy.value().setNextVatPercent(null);
        LOG.warn.format("Executing scheduled changes for tax category: %s -> %s", original, copy.value());
        EntityUtil.updateEntity(copy);

        // The event carries the updated copy, not the original.
        BackEvents.fireTaxCategoryUpdated(copy.value());
        // Если существуют блюда с ценами из этой категории, то изменение ставки НДС требуют ревизии их цены.
        if (ServerInstance.isChain())
            ProductHelper.bumpProductsRevision(original);
    }

    public @Nullable TaxCategory getTaxCategory() {
        return taxCategory;
    }
}
