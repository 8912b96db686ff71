package resto.chain.menu.dao;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.DateDetalization;
import resto.back.store.Product;
import resto.back.timetable.ConflictAwareTimeTable;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.utils.DateUtils;
import resto.utils.exceptions.EnumNotImplementedException;

/**
 * The price list: the rows processed menu change documents make, kept in the database. The rows of
 * a scheduled menu clash with the rows another document has for the same product, size and
 * department under the same schedule at the same time.
 */
public class PriceListTable extends ConflictAwareTimeTable<PriceListItemKey, PriceListItem> {
    public PriceListTable() {
        super(PriceListItem.class);
    }

    @NotNull
    public static PriceListTable getInstance() {
        return RestoServiceLocator.get(PriceListTable.class);
    }

    /**
     * The rows in effect at the date for the departments and products, by key.
     *
     * @param includeDeletedCategories whether the category prices keep the deleted categories
     */
    @NotNull
    public Map<PriceListItemKey, PriceListItem> getPriceListItemsBy(@NotNull Date date, @NotNull Collection<DepartmentEntity> departments,
                                                                   @NotNull Set<Product> products, boolean includeDeletedCategories) {
        Map<PriceListItemKey, PriceListItem> result = new HashMap<>();
        for (PriceListItem item : dao().getAllByDate(date)) {
            if (departments.contains(item.getDepartment()) && products.contains(item.getProduct())) {
                result.put(item.getKey(), includeDeletedCategories ? item : item.copyWithoutDeletedCategories());
            }
        }
        return result;
    }

    /**
     * The rows of the department in effect during each period of the interval (periods of the
     * detalization from {@code dateFrom} on, the last one cut at {@code dateTo}), by period start.
     */
    @NotNull
    public Map<Date, Set<PriceListItem>> getProductsPriceByPeriod(@NotNull Date dateFrom, @NotNull Date dateTo,
                                                                  @NotNull DateDetalization detalization, @NotNull DepartmentEntity department) {
        List<PriceListItem> items = dao().getBy(department, dateFrom, dateTo);
        Map<Date, Set<PriceListItem>> result = new LinkedHashMap<>();
        for (LocalDate start = DateUtils.toLocalDate(dateFrom); DateUtils.toDate(start).before(dateTo); ) {
            LocalDate next = next(start, detalization);
            Date periodStart = DateUtils.max(DateUtils.toDate(start), dateFrom);
            Date periodEnd = DateUtils.toDate(next).before(dateTo) ? DateUtils.toDate(next) : dateTo;
            result.put(periodStart, items.stream()
                    .filter(item -> item.getDateFrom().before(periodEnd) && item.getDateTo().after(periodStart))
                    .collect(Collectors.toSet()));
            start = next;
        }
        return result;
    }

    @NotNull
    private static LocalDate next(@NotNull LocalDate date, @NotNull DateDetalization detalization) {
        switch (detalization) {
            case DAY:
                return date.plusDays(1);
            case WEEK:
                return date.plusWeeks(1);
            case MONTH:
                return date.plusMonths(1);
            case YEAR:
                return date.plusYears(1);
            default:
                throw new EnumNotImplementedException(detalization);
        }
    }

    @Override
    public void processAllByDate(@NotNull Date date, @NotNull Consumer<Map<PriceListItemKey, PriceListItem>> processor) {
        dao().processAllByDate(date, processor);
    }

    @NotNull
    @Override
    protected Collection<PriceListItem> findConflictingItems(@NotNull SearchMode mode, @NotNull Date date, @NotNull PriceListItem item) {
        if (!item.isScheduled()) {
            return List.of();
        }
        return dao().getBy(item.getDepartment(), item.getProduct()).stream()
                .filter(existing -> existing.getDateTo().after(date)
                        && existing.getDateFrom().before(item.getDateTo()) && item.getDateFrom().before(existing.getDateTo())
                        && !existing.getDocumentId().equals(item.getDocumentId())
                        && Objects.equals(existing.getProductSize(), item.getProductSize())
                        && Objects.equals(existing.getSchedule(), item.getSchedule()))
                .collect(Collectors.toList());
    }

    // ---- storage: rows of the current Hibernate session

    @NotNull
    @Override
    protected Collection<PriceListItem> loadItems(@NotNull PriceListItemKey key) {
        return dao().getBy(key.getDepartment(), key.getProduct()).stream()
                .filter(item -> item.getKey().equals(key))
                .collect(Collectors.toList());
    }

    @NotNull
    @Override
    protected Collection<PriceListItem> loadItemsByDate(@NotNull Date date) {
        return dao().getAllByDate(date);
    }

    @Nullable
    @Override
    protected PriceListItem getItem(@NotNull Guid id) {
        return HibernateSession.get().get(PriceListItem.class, id);
    }

    @Override
    protected void save(@NotNull PriceListItem item) {
        HibernateSession.get().save(item);
    }

    /** The row may have been read in a session of its own, so the change is merged into the thread's session. */
    @Override
    protected void changeDateTo(@NotNull PriceListItem item, @NotNull Date dateTo, boolean extend) {
        if (extend) {
            item.extendDateTo(dateTo);
        } else {
            item.setDateTo(dateTo);
        }
        HibernateSession.get().merge(item);
    }

    @Override
    protected void remove(@NotNull PriceListItem item) {
        Session session = HibernateSession.get();
        session.delete(item);
        // Sent at once, so that a row saved again with its id is an insert after it.
        session.flush();
    }

    @NotNull
    private static PriceListItemDao dao() {
        return RestoServiceLocator.get(PriceListItemDao.class);
    }
}
