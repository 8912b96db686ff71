/*
 * Gathers, for each closed cash session, its order payments, item sales and the deliveries of
 * those orders, and bundles them into SessionData keyed by the close event. collectData picks one
 * of two loaders. collectDataEm reads payments and not-yet-processed item sales from loaded events
 * inside an EntityManager transaction. collectDataDb queries them from the database in a Hibernate
 * session. Both fetch deliveries for all sessions at once and then match them to orders by order
 * id. The remaining methods list active, revenue-storing or informational programs and find or
 * delete incentive payment transactions by session.
 */
package resto.incentive.service;

import com.google.common.collect.Collections2;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.ItemSaleEventsDao;
import resto.back.sales.dao.LoadedOrderPaymentEvents;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.User;
import resto.front.delivery.Delivery;
import resto.front.delivery.dao.DeliveryDao;
import resto.incentive.IncentiveProgram;

/**
 * Сервис программ расчёта ЗП.
 * <p>
 * Собирает по кассовым сменам оплаты заказов, продажи блюд и доставки, а также находит и удаляет выплаты по программам.
 */
public class IncentiveProgramService {
    /**
     * Transaction types treated as program payments; the predicate below, and through it both
     * cleanup methods, use exactly this set.
     */
    public final static EnumSet<TransactionType> INCENTIVE_TRANSACTION_TYPES = EnumSet.of(TransactionType.INCENTIVE_PAYMENT, TransactionType.TARIFF_PERCENT);

    public final static Predicate<CafeSessionTransaction> PREDICATE_INCENTIVE_PAYMENT = transaction -> INCENTIVE_TRANSACTION_TYPES.contains(transaction.getType());

    private final EntityManager em;
    private final RestoExecutor restoExecutor;
    private final TransactionsDao transactionsDao;

    public IncentiveProgramService(EntityManager entityManager, RestoExecutor restoExecutor, TransactionsDao transactionsDao) {
        this.em = entityManager;
        this.restoExecutor = restoExecutor;
        this.transactionsDao = transactionsDao;
    }

    /**
     * Returns a LinkedHashMap, so iteration follows the order of closeEvents. The programs
     * argument only gates the work: an empty collection returns an immutable empty map at once,
     * before the context assertion runs. dataFromDb chooses the database path over the
     * EntityManager path.
     */
    public Map<CloseSessionEvent, SessionData> collectData(List<CloseSessionEvent> closeEvents, Collection<IncentiveProgram> programs, boolean dataFromDb) {
        if (programs.isEmpty())
            return Collections.emptyMap();

        LinkedHashMap<CloseSessionEvent, SessionData> result = new LinkedHashMap<>(); // make result ordered
        // Runs the executor's context assertion before any data is loaded, so a failing check
        // stops the method with nothing read.
        restoExecutor.assertNotInsideContextAndReadonlyContext();

        // Получение ID кассовых смен, закрытые смены
        Collection<Guid> sessionIds = closeEvents.stream()
                .map(CloseSessionEvent::getSessionId)
                .collect(Collectors.toList());

        if (dataFromDb) {
            collectDataDb(closeEvents, result, sessionIds);
        } else {
            collectDataEm(closeEvents, result, sessionIds);
        }
        return result;
    }

    private void collectDataEm(List<CloseSessionEvent> closeEvents, LinkedHashMap<CloseSessionEvent, SessionData> result, Collection<Guid> sessionIds) {
        // сначала (до транзакции) получим доставки по всем сменам одним запросом
        DeliveryDao deliveryDao = RestoServiceLocator.get(DeliveryDao.class);
        // Deliveries are read in a separate read-only Hibernate session, in one call for all
        // sessions, before em.runTransacted starts.
        Collection<Delivery> allDeliveries = HibernateSession.execReadonly(() ->
                deliveryDao.getBySessionIds(sessionIds));

        // Multimaps.index builds an immutable multimap and throws a NullPointerException if any
        // delivery yields a null order id.
        Multimap<Guid, Delivery> deliveryOrderIdMap = Multimaps.index(allDeliveries, Delivery.FUNCTION_ORDER_ID);

        em.runTransacted(() -> {
            // оплаты заказов и продажи блюд по смене берём из загруженных событий внутри транзакции EM
            LoadedOrderPaymentEvents opeDao = RestoServiceLocator.get(LoadedOrderPaymentEvents.class);
            ItemSaleEventsDao iseDao = RestoServiceLocator.get(ItemSaleEventsDao.class);
            for (CloseSessionEvent closeEvent : closeEvents) {
                Guid sessionId = closeEvent.getSessionId();
                // Copies into new lists so each SessionData holds its own collections rather than
                // the DAO's.
                Collection<OrderPaymentEvent> sessionOrders = new ArrayList<>(opeDao.getBySessionId(sessionId));

                // Only item sales not yet processed are taken here, whereas collectDataDb takes
                // every item sale of the session.
                Collection<ItemSaleEvent> dishes = new ArrayList<>(iseDao.getNotProcessedBySessionId(sessionId));

                Collection<Delivery> sessionDeliveries = new ArrayList<>(sessionOrders.size());
                for (OrderPaymentEvent order : sessionOrders) {
                    // Multimap.get returns an empty collection for an order without deliveries, so
                    // nothing is added; for example, order A with two deliveries and order B with
                    // none give two session deliveries.
                    Collection<Delivery> deliveries = deliveryOrderIdMap.get(order.getOrderId());
                    sessionDeliveries.addAll(deliveries);
                }

                SessionData sessionData = new SessionData(closeEvent, sessionOrders, dishes, sessionDeliveries);
                // Keyed by the event object, so an event listed twice keeps one entry at its first
                // position, holding the later SessionData.
                result.put(closeEvent, sessionData);
            }
        });
    }

    private void collectDataDb(List<CloseSessionEvent> closeEvents, Map<CloseSessionEvent, SessionData> result, Collection<Guid> sessionIds) {
        // сначала получим из БД оплаты заказов, продажи блюд и доставки по всем сменам
        AtomicReference<Collection<OrderPaymentEvent>> sessionOrdersRef = new AtomicReference<>();
        AtomicReference<Collection<ItemSaleEvent>> dishesRef = new AtomicReference<>();
        AtomicReference<Collection<Delivery>> deliveriesRef = new AtomicReference<>();
        HibernateSession.exec(() -> {
            // PropertyUtil.split1 runs the IN query on parts of sessionIds and yields one
            // collection. Payments and item sales are filtered only by session id, with no
            // processed check.
            sessionOrdersRef.set(PropertyUtil.split1(sessionIds, sessionIdsPart ->
                    TypedCriteria.forClass(OrderPaymentEvent.class)
                            .add(OrderPaymentEvent.SESSION_ID.isIn(sessionIdsPart))
                            .list()));

            dishesRef.set(PropertyUtil.split1(sessionIds, sessionIdsPart ->
                    TypedCriteria.forClass(ItemSaleEvent.class)
                            .add(ItemSaleEvent.SESSION_ID.isIn(sessionIdsPart))
                            .list()));

            deliveriesRef.set(RestoServiceLocator.get(DeliveryDao.class).getBySessionIds(sessionIds));
        });

        Collection<OrderPaymentEvent> allOrders = sessionOrdersRef.get();
        Collection<ItemSaleEvent> allDishes = dishesRef.get();
        Collection<Delivery> allDeliveries = deliveriesRef.get();

        Multimap<Guid, Delivery> deliveryOrderIdMap = Multimaps.index(allDeliveries, Delivery.FUNCTION_ORDER_ID);
        // Grouping by session id after loading replaces per-session queries; a session with no
        // rows gets an empty collection from get.
        Multimap<Guid, OrderPaymentEvent> sessionOrderMap = Multimaps.index(allOrders, OrderPaymentEvent::getSessionId);
        Multimap<Guid, ItemSaleEvent> sessionDishMap = Multimaps.index(allDishes, ItemSaleEvent::getSessionId);

        for (CloseSessionEvent sessionEvent : closeEvents) {
            Guid sessionId = sessionEvent.getSessionId();
            Collection<OrderPaymentEvent> sessionOrders = new ArrayList<>(sessionOrderMap.get(sessionId));
            Collection<ItemSaleEvent> sessionDishes = new ArrayList<>(sessionDishMap.get(sessionId));

            List<Delivery> sessionDeliveries = new ArrayList<>(sessionOrders.size());
            for (OrderPaymentEvent order : sessionOrders) {
                Collection<Delivery> deliveries = deliveryOrderIdMap.get(order.getOrderId());
                sessionDeliveries.addAll(deliveries);
            }

            SessionData sessionData = new SessionData(sessionEvent, sessionOrders, sessionDishes, sessionDeliveries);
            result.put(sessionEvent, sessionData);
        }
    }

    /**
     * Возвращает активные программы расчёта ЗП, для которых нужно сохранять выручку.
     */
    public Collection<IncentiveProgram> findCalculableRevenuePrograms() {
        // Collections2.filter returns a lazy filtered view over the copied program list, so the
        // predicates are evaluated when the result is iterated.
        return Collections2.filter(findCalculablePrograms(), IncentiveProgram.PREDICATE_NEED_STORE_REVENUE);
    }

    /**
     * Возвращает активные программы расчёта ЗП.
     */
    public Collection<IncentiveProgram> findCalculablePrograms() {
        // Active means IncentiveProgram.PREDICATE_ACTIVE holds on a not-deleted program.
        Collection<IncentiveProgram> programs = em.getAllNotDeletedCopy(IncentiveProgram.class);
        return Collections2.filter(programs, IncentiveProgram.PREDICATE_ACTIVE);
    }

    /**
     * Функция возвращает все существующие информационные программы расчёта.
     */
    public Collection<IncentiveProgram> findInformationalPrograms() {
        Collection<IncentiveProgram> programs = em.getAllNotDeletedCopy(IncentiveProgram.class);
        // Informational programs are selected without checking the active predicate.
        return Collections2.filter(programs, IncentiveProgram::isInformational);
    }

    /**
     * Удаляет все транзакции выплат по программам расчёта в указанных кассовых сменах.
     */
    public void cleanupPayments(Collection<CloseSessionEvent> closeEvents) {
        // Deletes every INCENTIVE_PAYMENT and TARIFF_PERCENT transaction of the sessions, for all
        // employees.
        Set<CafeSessionTransaction> transactionsToDelete = findPaymentsWithCompatibility(closeEvents);
        transactionsDao.deleteAll(transactionsToDelete);
    }

    /**
     * Функция находит в указанных сменах выплаты по указанным программам.
     *
     * @param closeEvents Списки смен.
     * @param programs    Список программ для нахождения выплат.
     * @return Выплаты по указанным программам в указанных сменах.
     */
    public Collection<IncentivePayment> findProgramPayments(Collection<CloseSessionEvent> closeEvents, Collection<IncentiveProgram> programs) {
        LoadedIncentiveData loadedIncentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);
        // Loads every payment of the programs first and filters by session in memory; the session
        // ids are put in a set so each check is a hash lookup.
        Collection<IncentivePayment> programPayments = loadedIncentiveData.findProgramPayments(programs);

        if (!programPayments.isEmpty()) {
            Set<IncentivePayment> foundPayments = new HashSet<>();
            Set<Guid> sessionIds = closeEvents.stream()
                    .map(CloseSessionEvent::getSessionId)
                    .collect(Collectors.toSet());

            for (IncentivePayment payment : programPayments) {
                if (sessionIds.contains(payment.getSessionId())) {
                    foundPayments.add(payment);
                }
            }
            // Returned as a HashSet, so order is not kept and equal payments collapse; the set is
            // empty when no payment falls in the given sessions.
            return foundPayments;
        }

        return Collections.emptyList();
    }

    // транзакции типов INCENTIVE_PAYMENT и TARIFF_PERCENT в указанных сменах
    private Set<CafeSessionTransaction> findPaymentsWithCompatibility(Collection<CloseSessionEvent> sessions) {
        // Collects the session ids into a list, asks transactionsDao for all transactions of those
        // sessions, and keeps those whose type is in INCENTIVE_TRANSACTION_TYPES.
        return transactionsDao.getBySessionIds(
                sessions.stream()
                        .map(CloseSessionEvent::getSessionId)
                        .collect(Collectors.toList()))
                .stream()
                .filter(PREDICATE_INCENTIVE_PAYMENT)
                .collect(Collectors.toSet());
    }

    /**
     * A null users collection deletes the same set as the single-argument overload. Otherwise only
     * transactions whose source counteragent, taken through FUNCTION_COUNTERAGENT_FROM, is one of
     * the users are removed, so an empty collection deletes nothing.
     */
    public void cleanupPayments(Collection<CloseSessionEvent> closeEvents, @Nullable Collection<User> users) {
        Set<CafeSessionTransaction> transactionsToDelete = findPaymentsWithCompatibility(closeEvents);
        if (users != null) {
            transactionsToDelete = transactionsToDelete.stream()
                    .filter(t -> users.contains(AccountingTransaction.FUNCTION_COUNTERAGENT_FROM.apply(t)))
                    .collect(Collectors.toSet());
        }
        transactionsDao.deleteAll(transactionsToDelete);
    }
}
