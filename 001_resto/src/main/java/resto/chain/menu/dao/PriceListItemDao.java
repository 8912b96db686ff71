package resto.chain.menu.dao;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.timetable.TimeTableItem;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;

/** Reads the rows of the price list from the database (within the current session, if one is open). */
public class PriceListItemDao {
    /** The rows that processing the document made. */
    @NotNull
    public List<PriceListItem> getBy(@NotNull TreeMenuChangeDocument document) {
        return fetch(PriceListItem.DOCUMENT_ID.isEqualTo(document.getId()));
    }

    /** Hands the rows in effect at the date (by key) to the processor. */
    public void processAllByDate(@NotNull Date date, @NotNull Consumer<Map<PriceListItemKey, PriceListItem>> processor) {
        Map<PriceListItemKey, PriceListItem> items = new HashMap<>();
        for (PriceListItem item : getAllByDate(date)) {
            items.put(item.getKey(), item);
        }
        processor.accept(items);
    }

    @NotNull
    List<PriceListItem> getAllByDate(@NotNull Date date) {
        return fetch(HibernateUtil.and(TimeTableItem.DATE_FROM.lessOrEquals(date), TimeTableItem.DATE_TO.greaterThan(date)));
    }

    /** The rows of the product in the department, of every size and schedule. */
    @NotNull
    List<PriceListItem> getBy(@NotNull DepartmentEntity department, @NotNull Product product) {
        return fetch(HibernateUtil.and(PriceListItem.DEPARTMENT.isEqualTo(department), PriceListItem.PRODUCT.isEqualTo(product)));
    }

    /** The rows of the department in effect at some time of [dateFrom, dateTo). */
    @NotNull
    List<PriceListItem> getBy(@NotNull DepartmentEntity department, @NotNull Date dateFrom, @NotNull Date dateTo) {
        return fetch(HibernateUtil.and(PriceListItem.DEPARTMENT.isEqualTo(department),
                Restrictions.lt(TimeTableItem.DATE_FROM.getName(), dateTo), TimeTableItem.DATE_TO.greaterThan(dateFrom)));
    }

    @NotNull
    private static List<PriceListItem> fetch(@Nullable Criterion criterion) {
        return HibernateSession.exec(() -> HibernateUtil.fetchAll(PriceListItem.class, criterion, TimeTableItem.DATE_FROM, true));
    }
}
