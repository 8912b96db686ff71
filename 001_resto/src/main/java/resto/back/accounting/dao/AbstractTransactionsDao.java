package resto.back.accounting.dao;

import com.google.common.collect.Iterators;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransaction.PartType;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentTransactionsInfo;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.TypedCriteria;
import resto.front.User;
import resto.index.IntervalCriteria;

import static resto.back.accounting.AccountingTransaction.DATE;
import static resto.back.accounting.AccountingTransaction.FROM;
import static resto.back.accounting.AccountingTransaction.TO;
import static resto.db.hibernate.HibernateUtil.or;

/**
 * What the transaction DAOs share: the overloads that come down to others, deletions through the
 * entity manager (so that cached transactions leave the cache too) and the merging of listings.
 */
public abstract class AbstractTransactionsDao implements TransactionsDao {
    protected final EntityManager em;

    protected AbstractTransactionsDao(EntityManager em) {
        this.em = em;
    }

    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> period, StoreProductPair storeProduct,
            SortOrder sortOrder) {
        return selectRange(period, storeProduct.getStore(), storeProduct.getProduct(), sortOrder);
    }

    @Override
    public Collection<AccountingTransaction> getByDocument(AbstractDocument<?> document) {
        return getByDocumentId(document.getId());
    }

    @Override
    public Collection<CafeSessionTransaction> getBySessionIds(Collection<Guid> sessionIds) {
        return getBySessionIds(CafeSessionTransaction.class, sessionIds);
    }

    @Override
    public BigDecimal getTotalSum(Date date, StoreProductPair storeProduct) {
        return getTotalSum(date, storeProduct.getStore(), storeProduct.getProduct());
    }

    @Override
    public BigDecimal getTotalAmount(Date date, StoreProductPair storeProduct) {
        return getTotalAmount(date, storeProduct.getStore(), storeProduct.getProduct());
    }

    /** Transactions of the class with the user as a counteragent on either side, dated in [dateCreate, dateClose]. */
    @Override
    public <T extends AccountingTransaction> List<T> searchTransactions(@NotNull Class<T> clazz, @NotNull User user,
            @Nullable Date dateCreate, @Nullable Date dateClose) {
        TypedCriteria<T> criteria = TypedCriteria.forClass(clazz)
                .add(or(FROM.getCounteragent().isEqualTo(user), TO.getCounteragent().isEqualTo(user)));
        if (dateCreate != null) {
            criteria.add(DATE.greaterOrEquals(dateCreate));
        }
        if (dateClose != null) {
            criteria.add(DATE.lessOrEquals(dateClose));
        }
        return criteria.addOrder(DATE, true).list();
    }

    /** Transactions the entity manager holds (read from the database as other instances) leave its cache too. */
    @Override
    public int deleteAll(Collection<? extends AccountingTransaction> transactions) {
        List<AccountingTransaction> toDelete = transactions.stream()
                .map(t -> Objects.requireNonNullElse(em.get(AccountingTransaction.class, t.getId()), t))
                .collect(Collectors.toList());
        em.runTransacted(() -> em.deleteAll(toDelete));
        return toDelete.size();
    }

    @Override
    public int deleteTransactionsOfType(Account account, IntervalCriteria<Date> period, TransactionType type) {
        return em.callTransacted(() -> deleteAll(TypedCriteria.forClass(AccountingTransaction.class)
                .add(AccountingTransaction.TYPE.isEqualTo(type))
                .add(or(FROM.getAccount().isEqualTo(account), TO.getAccount().isEqualTo(account)))
                .add(DATE.satisfies(period))
                .list()));
    }

    /**
     * The wrappers in the order asked for. The input must already follow that order (as the
     * transactions of a query ordered by date do); it is read as the result is.
     */
    protected Iterator<TransactionWrapper> mergeAndSort(Iterator<? extends TransactionWrapper> wrappers, SortOrder sortOrder) {
        Comparator<TransactionWrapper> byDate = Comparator.comparing(TransactionWrapper::getDate);
        return Iterators.mergeSorted(List.of(wrappers), sortOrder == SortOrder.ASCENDING ? byDate : byDate.reversed());
    }

    /** Adds a side's totals of a group of document transactions to the info. */
    protected static void processDocumentTransaction(@NotNull DocumentTransactionsInfo info, @Nullable Account account,
            @Nullable Product product, @NotNull BigDecimal amount, @NotNull BigDecimal sum, @NotNull BigDecimal sumNds,
            @NotNull PartType partType) {
        info.addPart(partType, account, product, amount, sum, sumNds);
    }
}
