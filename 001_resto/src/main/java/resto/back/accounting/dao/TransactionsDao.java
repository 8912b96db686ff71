package resto.back.accounting.dao;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.aggregation.GroupField;
import resto.back.accounting.aggregation.GroupKey;
import resto.back.accounting.aggregation.ValueField;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentTransactionsInfo;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.payments.schedule.AbstractScheduledPayment;
import resto.back.payments.schedule.ScheduledPaymentTransaction;
import resto.back.reports.AccountCounteragentPair;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.ProductInventoryCorrection;
import resto.back.store.ProductInventoryEvent;
import resto.back.store.ProductWriteoffEvent;
import resto.back.store.ProductWriteoffTransaction;
import resto.back.store.Store;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.collect.AmountMap;

/**
 * Persistence API for query or manipulate {@link AccountingTransaction}
 * <p>
 * All debit/credit transactions base API. Allows to query for transactions of different kinds based on separate objects.
 * <p>
 * In general all transactions distributes by two axes:
 * <ul>
 *     <li>{@link Account} (money/goods/payments properties) - class aspect.</li>
 *     <li>{@link User} (restaurant/department/user) - default dimension of transaction.</li>
 * </ul>
 * Some transaction can have additional dimension like store or product however this aspect not so important as {@link Account} and {@link User}
 * so these objects presents by store.getId() or product.getId()
 * <p>
 * There are too many transactions use this object
 * Developer must know some important fact when works with transactions at least:
 * <ul>
 *     <li>CafeSessionTransaction should always be created on pre-calculation if account is general cafe session account (accountService.isCafeSessionAccount(account))</li>
 *     <li>Transaction can be debit or credit. debit always has positive value. credit always negative.</li>
 *     <li>Single transaction will be saved to DB as two entries with - one for beginning account and one for ending account</li>
 *     <li>Do not create debit transaction on one account and the same amount credit on another to "replace money from one account to another".
 *     For this objectives exists: ProductWriteoff, CafeSessionTransaction, CafeSessionUpdate and * extends AccountingTransaction transactions.
 *     Also note: simple transaction between two accounts will influence account turnover.</li>
 *     <li>Debit transaction means "money/goods increases". Credit transaction means "money/goods decreases"</li>
 *     <li>To "change money from one account to another" between two general cash register accounts use addCashRegisterTransactions</li>
 *     <li>CafeSessionUpdate can't be created if current document is already accounted (in session)</li>
 * </ul>
 *
 */
@SuppressWarnings("UnusedDeclaration")
public interface TransactionsDao {
    /**
     * Selects transactions in each half-open interval of [period1, period2)
     * where at least one item is of the given account.
     *
     * @param period    Start and end dates of the period to check
     * @param account   account to check into transaction for
     * @param sortOrder defines query result items order by time
     * @return Iterator(ResultSetIterator) of transactions. Check iterator carefully with ResultSetIteratorUtils#usingResultSetIterator(Iterator iterator, Procedure closure)
     */
    Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> period, Account account, SortOrder sortOrder);


    /**
     * Selects transactions in each half-open interval of [period1, period2)
     * where the user equals to the given user.
     *
     * @param period    Start and end dates of the period to check
     * @param user      transaction user dimension aspect filter
     * @param sortOrder defines query result items order by time
     * @return Iterator(ResultSetIterator) of transactions. Check iterator carefully with ResultSetIteratorUtils#usingResultSetIterator(Iterator iterator, Procedure closure)
     */
    Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> period, User user, SortOrder sortOrder);


    /**
     * Selects transactions in each half-open interval of [period1, period2)
     * where transaction effective account is general root warehouse account
     * and the entry has given store, product and transaction has StoreTransaction aspect.
     *
     * @see #selectModifiableRange(IntervalCriteria, StoreProductPair, SortOrder)
     * @see #deleteStoreCostCorrections(IntervalCriteria, StoreProductPair)
     *
     * @param period    Start and end dates of the period to check
     * @param store     transaction store dimension aspect filter
     * @param product   transaction product dimension aspect filter
     * @param sortOrder values sort strategy
     * @return Iterator(ResultSetIterator) of transactions. Check iterator carefully with ResultSetIteratorUtils#usingResultSetIterator(Iterator iterator, Procedure closure)
     */
    Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> period, Store store, Product product, SortOrder sortOrder);

    /**
     * Selects transactions in each half-open interval of [period1, period2)
     * where transaction effective account is general root warehouse account
     * and the entry has given store or product and transaction has StoreTransaction aspect.
     *
     * @see StoreTransaction
     *
     */
    Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> period, Collection<Store> stores, Collection<Product> products, SortOrder sortOrder);

    /**
     * Selects transactions in each half-open interval of [period1, period2)
     * where transaction effective account is general root warehouse account
     * and the entry has given store, product and transaction has StoreTransaction aspect.
     *
     * @see #selectModifiableRange(IntervalCriteria, StoreProductPair, SortOrder)
     * @see #deleteStoreCostCorrections(IntervalCriteria, StoreProductPair)
     *
     * @param period         Start and end dates of the period to check
     * @param storeProductId transaction store/product dimension aspect filter
     * @param sortOrder      values sort strategy
     * @return Iterator(ResultSetIterator) of transactions. Check iterator carefully with ResultSetIteratorUtils#usingResultSetIterator(Iterator iterator, Procedure closure)
     */
    Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> period, StoreProductPair storeProductId, SortOrder sortOrder);

    /**
     * Selects modifiable transactions in each half-open interval of [period1, period2)
     * for the given store/product pair.
     *
     * @see #selectRange(IntervalCriteria, StoreProductPair, SortOrder)
     *
     * @param period       Start and end dates of the period to check
     * @param storeProduct transaction store/product dimension aspect filter
     * @param sortOrder    values sort strategy
     * @return Iterator(ResultSetIterator) of transactions
     */
    Iterator<? extends TransactionWrapper> selectModifiableRange(IntervalCriteria<Date> period, StoreProductPair storeProduct, SortOrder sortOrder);

    /**
     * Deletes StoreCostCorrection transactions in each half-open interval of [period1, period2)
     * where transaction effective account is general root warehouse account and the entry has given store, product
     * and transaction has StoreTransaction aspect.
     *
     * @see #selectRange(IntervalCriteria, StoreProductPair, SortOrder)
     * @see #selectModifiableRange(IntervalCriteria, StoreProductPair, SortOrder)
     *
     * @param period Start and end dates of the period to check
     * @param storeProduct StoreProductPair transaction store/product dimension aspect filter
     */
    void deleteStoreCostCorrections(IntervalCriteria<Date> period, StoreProductPair storeProduct);

    /**
     * Deletes inventory correction transactions of the given product inventory event
     *
     * @param event product inventory event related to transactions
     */
    void deleteInventoryCorrection(ProductInventoryEvent event);

    /**
     * Selects user transactions related to given account in the given date range
     *
     * @param period  date range to select transactions for
     * @param account transaction user account aspect filter
     * @param user    user to select transactions for
     * @param sortOrder values sort strategy
     * @return Iterator(ResultSetIterator) of transactions. Check iterator carefully with ResultSetIteratorUtils#usingResultSetIterator(Iterator iterator, Procedure closure)
     */
    Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> period, Account account, User user, SortOrder sortOrder);

    /**
     * Selects Transactions in each half-open interval of [period1, period2)
     * where at least one item is of any of the given accounts.
     *
     * @return Iterable of transactions. Check iterator carefully with ResultSetIteratorUtils#usingResultSetIterator(Iterator iterator, Procedure closure)
     */
    Iterator<TransactionWrapper> selectRange(IntervalCriteria<Date> period, Collection<Account> accounts, SortOrder sortOrder);

    /**
     * Selects Transactions in each half-open interval of [period1, period2)
     * where at least one item is of any of the given accounts
     * and the user equals to the given user.
     *
     * @param period   period to select transactions for
     * @param accounts accounts which a transaction should have at least one item of
     * @param user     user which transaction should belong to
     * @param sortOrder defines query result items order by time
     * @return Iterator(ResultSetIterator) of transactions. Check iterator carefully with ResultSetIteratorUtils#usingResultSetIterator(Iterator iterator, Procedure closure)
     */
    Iterator<TransactionWrapper> selectRangeByAccountsAndCounteragent(@NotNull IntervalCriteria<Date> period,
                                                                             @NotNull Collection<Account> accounts,
                                                                             @NotNull User user,
                                                                             @NotNull SortOrder sortOrder);

    /**
     * Selects StoreTransaction in the given date range and of the given product
     *
     * @param period  period to select StoreTransaction for
     * @param product filter by product
     * @param sortOrder values sort strategy
     * @return Iterator(ResultSetIterator) of transactions. Check iterator carefully with ResultSetIteratorUtils#usingResultSetIterator(Iterator iterator, Procedure closure)
     */
    Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> period, Product product, SortOrder sortOrder);

    /**
     * Returns transaction wrapper for given document
     *
     * @param document document which transactions is requested
     * @return transaction wrapper
     */
    Collection<AccountingTransaction> getByDocument(AbstractDocument<?> document);

    /**
     * Get nested info about document transactions and accounts.<br>
     *
     * @param documentId - document ID.
     * @param documentItemIds - IDs of document items which transactions info will be returned.
     * @return - DocumentTransactionsInfo.<br>
     */
    @NotNull
    DocumentTransactionsInfo getDocumentTransactionsInfo(@NotNull Guid documentId, @NotNull Set<Guid> documentItemIds);

    /**
     * Gets accounting transactions by given document Id
     *
     * @param documentId the document Id
     * @return collection of accounting transactions
     */
    @NotNull
    Collection<AccountingTransaction> getByDocumentId(@NotNull Guid documentId);

    /**
     * Gets accounting transactions by given document and item Ids
     *
     * @param documentId the document id
     * @param itemId     the document item id or null if header item
     * @return collection of accounting transactions
     */
    @NotNull
    Collection<AccountingTransaction> getByDocumentAndItemIds(@NotNull Guid documentId, @Nullable Guid itemId);

    /**
     * Returns never deleted transaction wrapper for given document ids
     *
     * @param documentIds associated documents ids
     * @return collection of transactions
     */
    Collection<AccountingTransaction> getByDocumentIds(Collection<Guid> documentIds);

    /**
     * Returns never deleted transaction wrapper for given orders ids
     *
     * @param orderIds associated orders ids
     * @return collection of transactions
     */
    Collection<? extends OrderPaymentTransaction> getByOrderIds(Collection<Guid> orderIds);

    /**
     * Returns never deleted product writeoff transaction wrapper for given product writeoff event
     *
     * @param event product write event id related to transaction
     * @return collection of transactions
     */
    Collection<ProductWriteoffTransaction> getByWriteoffEvent(ProductWriteoffEvent event);

    /**
     * Returns never deleted transaction wrapper for given session ids
     *
     * @param sessionId cafe session id associated with transaction
     * @return collection of transactions
     */
    Collection<CafeSessionTransaction> getBySessionId(@NotNull Guid sessionId);

    /**
     * Returns all transactions by session id
     *
     * @param cls       exact transaction class (can be CafeSessionUpdate for example)
     * @param sessionId cafe session id
     * @param <T>       transaction type
     * @return collection of transactions
     */
    <T extends AccountingTransaction> Collection<T> getBySessionId(Class<T> cls, @NotNull Guid sessionId);

    /**
     * Returns transactions by session ids
     *
     * @param sessionIds cafe session ids
     * @return collection of transactions
     */
    Collection<CafeSessionTransaction> getBySessionIds(Collection<Guid> sessionIds);

    /**
     * Returns transaction by session ids and class
     *
     * @param cls        exact transaction class (can be CafeSessionUpdate for example)
     * @param sessionIds cafe session ids
     * @param <T>        transaction type
     * @return collection of transactions
     */
    <T extends AccountingTransaction> Collection<T> getBySessionIds(Class<T> cls, Collection<Guid> sessionIds);

    /**
     * Returns all product inventory transactions for product inventory event in chronological order
     *
     * @param event product inventory event id related to transaction
     * @return collection of transactions
     */
    Collection<ProductInventoryCorrection> getByInventoryEvent(ProductInventoryEvent event);

    /**
     * Returns all transactions of given type for schedule item
     *
     * @param scheduleItem schedule item related to transaction
     * @return collection of transactions
     */
    Collection<CounteragentTransaction> getByScheduleItem(EmployeeScheduleItem scheduleItem);

    /**
     * Returns all transactions of given type for schedule items
     *
     * @param ids schedule item ids related to transactions
     * @return collection of transactions
     */
    Collection<CounteragentTransaction> getByScheduleItemIds(@NotNull Collection<Guid> ids);

    /**
     * Returns all transactions of given type associated with an attendance item
     *
     * @param entry attendance item
     * @return the list of associated transactions
     */
    Collection<CounteragentTransaction> getByAttendanceEntry(EmployeeAttendanceEntry entry);

    /**
     * Returns all transactions of given type associated with an attendance item (entry) ids
     *
     * @param ids attendance item ids
     * @return the list of associated transactions
     */
    Collection<CounteragentTransaction> getByAttendanceEntryIds(@NotNull Collection<Guid> ids);

    /**
     * Returns all transactions of given type for scheduled item
     *
     * @param scheduledPayment scheduled payment related to transaction
     * @return collection of transactions
     */
    Collection<ScheduledPaymentTransaction> getByScheduledPayment(@NotNull AbstractScheduledPayment scheduledPayment);

    /**
     * Calculates total rest sum for given account up to given date.
     * @param date - optional date to limit search;
     * @param account - account to calculate rest.
     * @return total sum of accounting transactions.
     */
    BigDecimal getTotalSum(Date date, Account account);

    /**
     * Calculates total rest sum up to given date by given user.
     * @param date - optional date to limit search;
     * @param user - user to calculate rest.
     * @return total sum of accounting transactions.
     */
    BigDecimal getTotalSum(Date date, User user);

    /**
     * Calculates total rest sum for given account by given user, actual to given date.
     *
     * @param date       - optional date to limit search;
     * @param account    - account to calculate rest;
     * @param user       - user who costs performed transactions.
     * @return total sum of accounting transactions.
     */
    BigDecimal getTotalSum(@NotNull Date date, @NotNull Account account, @Nullable User user);

    /**
     * Обрабатывает транзакции найденные по переданным отделениям, дате и счету, затем применяет к ним агрегирующую операцию.
     *
     * @param date        - optional date to limit search;
     * @param account     - account to calculate rest;
     * @param departments - department list (could be empty) to calculate rest;
     * @param user        - user who costs performed transactions.
     * @return total sum of accounting transactions.
     */
    BigDecimal getTotalSum(@NotNull Date date, @NotNull Account account, @Nullable Collection<DepartmentEntity> departments, @Nullable User user);

    /**
     * Обрабатывает транзакции найденные по переданным отделению, дате и счету, затем применяет к ним агрегирующую операцию.
     *
     * @param date       - optional date to limit search;
     * @param account    - account to calculate rest;
     * @param department - department to calculate rest.
     * @return total sum of accounting transactions.
     */
    BigDecimal getTotalSum(@NotNull Date date, @NotNull Account account, @Nullable DepartmentEntity department);

    /**
     * Обрабатывает транзакции, найденные по переданным отделению, дате, счету и пользователю, затем применяет к ним агрегирующую операцию.
     *
     * @param date - optional date to limit search;
     * @param account - account to calculate rest;
     * @param department - department to calculate rest;
     * @param user - user who costs performed transactions.
     * @return total sum of accounting transactions.
     */
    BigDecimal getTotalSum(@NotNull Date date, @NotNull Account account, @Nullable DepartmentEntity department, @Nullable User user);

    /**
     * Обрабатывает транзакции, найденные по переданным отделениям, дате и счету, затем применяет к ним агрегирующую операцию.
     *
     * @param date        - optional date to limit search;
     * @param account     - account to calculate rest;
     * @param departments - department list to calculate rest.
     * @return total sum of accounting transactions.
     */
    BigDecimal getTotalSum(@NotNull Date date, @NotNull Account account, @Nullable Collection<DepartmentEntity> departments);

    /**
     * Calculates total warehouse transactions (StoreTransaction) rest for given store and product
     *
     * @param date    date of the account stat
     * @param store   store to filter transactions for
     * @param product product to filter transactions for
     * @return total sum of transactions
     */
    BigDecimal getTotalSum(Date date, Store store, Product product);

    /**
     * Calculates total warehouse transactions (StoreTransaction) rest for given product across all warehouses
     *
     * @param date    date of the account stat
     * @param product product to filter transactions for
     * @return total sum of transactions
     */
    BigDecimal getTotalSum(Date date, Product product);

    /**
     * Calculates total warehouse transactions (StoreTransaction) rest for given store/product
     *
     * @param date             date of the account stat
     * @param storeProductPair store/product to filter transactions for
     * @return total sum of transactions
     */
    BigDecimal getTotalSum(Date date, StoreProductPair storeProductPair);

    /**
     * Calculates total warehouse transactions (StoreTransaction) rests of the specified product in each store
     *
     * @param date    date of the account stat
     * @param product product to filter transactions for
     * @return total sum of transactions grouped by unique store ids in map
     */
    AmountMap<Store, BigDecimal> getTotalGroupedAmount(Date date, Product product);
    /**
     * Возвращает сумму остатков указанного продукта в каждом складе
     * @param date дата, на которую необходимо получить сумму остатков
     * @param product продукт, для которого необходимо вернуть остатки
     * @return Сумма остатков, или {@link BigDecimal#ZERO}, сгруппированная по складам
     */
    AmountMap<Store, BigDecimal> getTotalGroupedSum(Date date, Product product);

    /**
     * Calculates total warehouse transactions rest for given store
     *
     * @param date    date of the account stat
     * @param storeId store to calculate transactions for
     * @return total sum of transactions, grouped by products
     */
    AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date date, Store storeId);

    /**
     * Возвращает сумму остатков продуктов на указанном складе, сгруппированную по SKU продукта
     * @param date дата, на которую необходимо получить сумму остатков продуктов
     * @param store склад, для которого необходимо вернуть остатки продуктов
     * @return Сумма остатков, или {@link BigDecimal#ZERO}, сгруппированная по SKU продукта
     */
    AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date date, Store store);

    /**
     * Calculates total warehouse transactions (StoreTransaction) rest across all stores grouped by product
     *
     * @param date date of the account stat
     * @return Map of total sum of transactions grouped by product id
     */
    AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date date);

    /**
     * Calculates total warehouse transactions (StoreTransaction) rest grouped by store and product
     *
     * @param date date of the account stat
     * @return total sum of transactions, grouped by each unique store/product
     */
    AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmount(Date date);

    /**
     * Calculates total warehouse transactions (StoreTransaction) rest for specified stores, grouped by store and product
     *
     * @param date    the date to calculate metrics for
     * @param storeId the list of stores to calculate metrics for
     * @return total sum of transactions, grouped by each unique store/product
     */
    AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountForStores(Date date, Collection<Store> storeId);

    /**
     * Calculates total warehouse transactions (StoreTransaction) rest for specified products and in each store, grouped by store and product
     *
     * @param date the date to calculate metrics for
     * @param stores the list of stores to calculate metrics for
     * @param products the list of products to calculate metrics for
     * @return total sum of transactions, grouped by each unique store/product
     */
    AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountByStoresProducts(Date date,
                                                                                          @Nullable Collection<Store> stores,
                                                                                          @Nullable Collection<Product> products);

    /**
     * Calculates total warehouse transactions (StoreTransaction) money values grouped by store and product
     *
     * @param date date of the account stat
     * @return total sum of transactions, grouped by each unique store/product
     */
    AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSum(Date date);

    /**
     * Calculates total warehouse transactions (StoreTransaction) money values grouped by store and product
     *
     * @param date     date of the account stat
     * @param stores   stores to calculate metrics for
     * @param products products to calculate metrics for
     * @return total sum of transactions, grouped by each unique store/product
     */
    AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSumByStoresProducts(Date date,
                                                                                       @Nullable Collection<Store> stores,
                                                                                       @Nullable Collection<Product> products);

    /**
     * Возвращает значения {@link ProductValue} для StoreTransaction, сгруппированные по парам [store, product].
     */
    AmountMap<StoreProductPair, ProductValue> getTotalGroupedProductValues(Date date,
                                                                                  @Nullable Collection<Store> stores,
                                                                                  @Nullable Collection<Product> products);

    /**
     * Calculates total sum products of given date grouped by product
     * and sum all transactions with same product
     *
     * @param date Date to select transaction for
     * @return total sum grouped by product id
     */
    AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date date);

    /**
     * Calculates total warehouse value for given product in all stores
     *
     * @param date    date to calculate value for
     * @param product product to calculate value for
     * @return total value
     */
    BigDecimal getTotalAmount(Date date, Product product);

    /**
     * Calculates total warehouse value for given store/product pair
     *
     * @param date    date to calculate value for
     * @param store   store to calculate value for
     * @param product product to calculate value for
     * @return total value
     */
    BigDecimal getTotalAmount(Date date, Store store, Product product);

    /**
     * Calculates total warehouse products amount for list of products in each store
     *
     * @param date          dateFrom of the metrics
     * @param storeProducts selected stores and products
     * @return Total amount grouped by store in map
     */
    AmountMap<StoreProductPair, BigDecimal> getTotalAmountForStoreProducts(@NotNull Date date,
                                                                                  @NotNull Map<Store, List<Product>> storeProducts);

    /**
     * Возвращает все приходы товаров и уменьшение их остатков на переданном складе
     * за период с начала месяца переданной даты по текущую дату
     * @param date дата, для которой необходимо получить остатки
     * @param store склад, для которого необходимо получить остатки
     * @param products продукты, для которых необходимо получить остатки
     * @return Приход товаров и уменьшение их остатков на переданном складе
     */
    @NotNull
    AmountMap<Product, BigDecimal> getTotalAmountTurnover(@NotNull Date date,
                                                                @NotNull Store store,
                                                                @NotNull Collection<Product> products);

    /**
     * Возвращает все приходы товаров и уменьшение их остатков на переданном складе
     * за период с начала месяца переданной даты по текущую дату
     * @param date дата, для которой необходимо получить остатки
     * @param store склад, для которого необходимо получить остатки
     * @return Приход товаров и уменьшение их остатков на переданном складе
     */
    @NotNull
    AmountMap<Product, BigDecimal> getTotalAmountTurnover(@NotNull Date date,
                                                                @NotNull Store store);

    /**
     * Store/product total keyed by one StoreProductPair instead of separate Store and Product
     * arguments. StoreProductPair is also the key type of the getTotalDetailed* maps. Like the
     * other getTotal* methods, it takes a single date, not an interval.
     */
    BigDecimal getTotalAmount(Date date, StoreProductPair storeProductPair);

    /**
     * Returns map grouped by account and counteragent user. Each account/user pair contains total transaction sum
     *
     * @param date Date to select transactions from
     * @return grouped account/user map
     */
    AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSum(Date date);

    /**
     * Returns map grouped by account, department and counteragent user. Each account/department/user pair contains total transaction sum
     *
     * @param date Date to select transactions from
     * @return grouped account/department/user map
     */
    AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(Date date);

    AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(@NotNull Date date, @Nullable Collection<Account> accounts, @Nullable Collection<DepartmentEntity> departments, @Nullable Collection<User> users);

    /**
     * Returns map grouped by account and counteragent user. Each account/user pair contains total transaction sum
     * for selected departments
     *
     * @param date        Date to select transactions from
     * @param departments departments to select transactions for
     * @return grouped account/user map
     */
    AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSumByDepartments(@NotNull Date date,
                                                                                                  @Nullable Collection<DepartmentEntity> departments);

    /**
     * Returns map grouped by user accounts.
     * Each user/account pair contains total transaction sum
     *
     * @param date Date to select transactions from
     * @return grouped user/account map
     */
    AmountMap<User, BigDecimal> getTotalGroupedSum(Date date, Account account);


    /**
     * Returns map grouped by account.
     * Each account/user pair contains total transaction sum
     *
     * @param date Date to select transactions from
     * @param user user to sum
     * @return grouped user/account map
     */
    AmountMap<Account, BigDecimal> getTotalGroupedSum(Date date, User user);

    /**
     * Returns sum transactions for given date grouped by account
     *
     * @param date Date to select transaction for
     * @return grouped user/account sums map
     */
    AmountMap<Account, BigDecimal> getTotalGroupedSum(Date date);

    /**
     * Returns map grouped by user accounts. Each user/account pair contains total transaction sum for given account list
     *
     * @param date     Date to select transactions from
     * @param accounts accounts to include to map
     * @return grouped user/account map
     */
    AmountMap<Account, BigDecimal> getTotalGroupedSum(Date date, Collection<Account> accounts);

    /**
     * Calculates total turn sums grouped by chosen group fields.
     * @param dateFrom the inclusive start of the period to calculate turnover for.
     * @param dateTo the exclusive end of the period to calculate turnover for.
     * @param groupFieldFilters the filters for group fields. Passing empty collection removes such filters.
     * @param groupFields the group fields to use for grouping the totals.
     * @param totalField the field to calculate totals by
     * @return totals values wrapper.
     */
    @NotNull
    <TValue> AmountMap<GroupKey, TValue> getTurnoverGroupedValue(@NotNull Date dateFrom, @NotNull Date dateTo, @NotNull Map<GroupField, Collection<? extends PersistedEntity>> groupFieldFilters, @NotNull Collection<GroupField> groupFields, @NotNull ValueField totalField);

    /**
     * Returns departments sums by accounts
     *
     * @param date        Date to select transaction for
     * @param departments departments to filter transactions
     * @return grouped account/sums map
     */
    AmountMap<Account, BigDecimal> getTotalGroupedSumForDepartments(@NotNull Date date,
                                                                           @NotNull Collection<DepartmentEntity> departments);

    /**
     * Returns map grouped by user.
     * Each user pair contains total transaction sum for date
     *
     * @param date Date to select transactions from
     * @return grouped user sums map
     */
    AmountMap<User, BigDecimal> getTotalGroupedByUserSum(Date date);

    /**
     * Returns lazy loading variant of this dao.
     *
     * @return lazy loaded dao
     */
    TransactionsDao getLazyDao();

    /**
     * Общий метод для поиска различных транзакций по имени класса, пользователю и периоду, за который нужно выбрать.
     *
     * @param clazz      - класс искомых транзакций.
     * @param user       - пользователь, который должен был выполнить транзакцию.
     * @param dateCreate - начальное значение периода, за который нужно выбрать транзакции.
     * @param dateClose  - конечное значение перода.
     * @param <T>        - класс искомых транзакций, должен быть потомком {@link AccountingTransaction}
     * @return список найденных транзакций.
     */
    <T extends AccountingTransaction> List<T> searchTransactions(@NotNull Class<T> clazz, @NotNull User user, Date dateCreate, Date dateClose);

    /**
     * Bulk delete of transactions the caller already holds, such as the collections returned by
     * getByDocument or getBySessionIds. The wildcard type lets one call take a mix of
     * AccountingTransaction subclasses.
     */
    int deleteAll(Collection<? extends AccountingTransaction> transactions);

    /**
     * Deletes by criteria rather than by loaded objects: the account, the period and the
     * TransactionType together select what is removed. period is the same IntervalCriteria<Date>
     * the selectRange methods take.
     */
    int deleteTransactionsOfType(Account account, IntervalCriteria<Date> period, TransactionType type);

    /**
     * Defines query result items order by time
     * In some cases chronological order IS NOT important (for example in aggregation functions)
     */
    enum SortOrder {
        /**
         * Earliest transaction time first.
         */
        ASCENDING,
        /**
         * Latest transaction time first. The enum's own note says aggregation callers need not
         * care which value they pass.
         */
        DESCENDING
    }
}
