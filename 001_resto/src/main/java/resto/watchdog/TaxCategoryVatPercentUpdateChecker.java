/*
 * Builds a watchdog warning that lists tax categories with a pending name or VAT rate change.
 * Scheduled update tasks are read and sorted by planned date. They are reduced to the earliest
 * batch date (tasks without a category) and the earliest date per category. Each non-deleted
 * category with a pending value then adds one line: its current rate, its planned date, the
 * changes, and its own effective date when that differs from a known planned date. If no category
 * has anything pending, the result is SUCCESS.
 */
package resto.watchdog;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.back.store.TaxCategory;
import resto.config.scheduler.SimpleContinuousScheduledTask;
import resto.config.scheduler.TaxCategoryVatPercentUpdateTask;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

public class TaxCategoryVatPercentUpdateChecker extends AbstractWatchDogChecker {

    @Override
    public CheckResult performCheck() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        StringBuilder warningTextBuilder = new StringBuilder();
        List<TaxCategoryVatPercentUpdateTask> sortedTasks = new ArrayList<>(em.getAll(TaxCategoryVatPercentUpdateTask.class));
        // Sorting ascending lets the first hit win: the batch date is taken only while still null,
        // and putIfAbsent keeps the first date per category. Both therefore hold the earliest
        // dates.
        sortedTasks.sort(Comparator.comparing(SimpleContinuousScheduledTask::getPlannedDate));
        Date plannedDateBatch = null;
        Map<TaxCategory, Date> plannedDates = new HashMap<>();
        for (TaxCategoryVatPercentUpdateTask task : sortedTasks) {
            // Задача без категории - общая (batch), берем самую раннюю из них;
            // для остальных запоминаем самую раннюю дату по каждой категории
            if (task.getTaxCategory() == null && plannedDateBatch == null) {
                plannedDateBatch = task.getPlannedDate();
            }
            if (task.getTaxCategory() != null) {
                plannedDates.putIfAbsent(task.getTaxCategory(), task.getPlannedDate());
            }
        }

        for (TaxCategory taxCategory : em.getAllNotDeletedCopy(TaxCategory.class)) {
            // Categories with neither a next name nor a next rate have nothing pending and add no
            // line.
            if (taxCategory.getNextNameLocalized() == null && taxCategory.getNextVatPercent() == null) {
                continue;
            }
            Date nextDateFrom = taxCategory.getNextDateTimeFrom();
            Date plannedDate = plannedDates.get(taxCategory);
            // True when every known planned date (batch and category) equals the effective date;
            // an unknown planned date does not count against it. Example: a batch at 10:00 and an
            // effective time of 12:00 give false, so the effective-since text is added.
            boolean plannedDateEqualsNextDateFrom =
                    (plannedDateBatch == null || DateUtils.areEqual(plannedDateBatch, nextDateFrom)) &&
                    (plannedDate == null || DateUtils.areEqual(plannedDate, nextDateFrom));

            // A change is listed only when the next value differs from the current one. The list
            // can therefore be empty while the category line is still written.
            List<String> changes = new ArrayList<>();
            if (taxCategory.getNextNameLocalized() != null &&
                    !Objects.equals(taxCategory.getNextNameLocalized(), taxCategory.getNameLocalized())) {
                changes.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_TAXCATEGORYVATPERCENTUPDATE_SCHEDULED_ITEM_NAME_UPDATE,
                        taxCategory.getNextNameLocalized().getValue()));
            }
            if (taxCategory.getNextVatPercent() != null &&
                    !DecimalUtils.areEqual(taxCategory.getNextVatPercent(), taxCategory.getVatPercentRaw())) {
                changes.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_TAXCATEGORYVATPERCENTUPDATE_SCHEDULED_ITEM_RATE_UPDATE,
                        DecimalUtils.formatPercent(taxCategory.getNextVatPercent())));
            }

            warningTextBuilder.append(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_TAXCATEGORYVATPERCENTUPDATE_SCHEDULED_ITEM,
                    taxCategory.getName(),
                    DecimalUtils.formatPercent(taxCategory.getVatPercentRaw()),
                    formatDateAt(plannedDate),
                    Joiner.on(", ").join(changes),
                    nextDateFrom != null && !plannedDateEqualsNextDateFrom ? " " + LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_TAXCATEGORYVATPERCENTUPDATE_SCHEDULED_ITEM_EFFECTIVE_SINCE,
                            DateUtils.DATETIME_FORMAT.format(nextDateFrom)) : ""));
            // Each category line ends with a newline, so the text is non-empty whenever at least
            // one category was not skipped.
            warningTextBuilder.append("\n");
        }

        String warningText = warningTextBuilder.toString();
        if (warningText.isEmpty()) {
            return CheckResult.SUCCESS;
        }
        // The header carries the batch date, or nothing when no batch task exists.
        return new CheckResult(ProblemSeverity.WARNING, LocalizationUtil.getMessage(
                RestoServerResources.WATCHDOG_TAXCATEGORYVATPERCENTUPDATE_SCHEDULED_HEADER,
                formatDateAt(plannedDateBatch)) + "\n" + warningText);
    }

    /**
     * Returns the localized date phrase with a leading space so it can be embedded straight into
     * messages, or an empty string for null.
     */
    private String formatDateAt(@Nullable Date date) {
        return date == null
                ? ""
                : " " + LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_TAXCATEGORYVATPERCENTUPDATE_DATETIME,
                        DateUtils.DATETIME_FORMAT.format(date));
    }
}
