package resto.incentive.service;

import static resto.index.DefaultIndexedView.createIndexedView;
import static resto.utils.Functions.filter;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.SessionRevenueEntry;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.utils.collect.CollectionsUtil;

/**
 * Загруженные данные из БД по вознаграждению.
 */
public class LoadedIncentiveData {
        /**
         * Индекс поиска записи продаж сотрудника (выручки) по программе и дате записи. Индексы группируются сперва по
         * программе, а затем по дате.
         */
        private final DefaultIndexedView<SessionRevenueEntry, IncentiveProgram, Date, Guid> revenueProgramIndex =
                        createIndexedView("SessionRevenueEntry_incentiveProgram", SessionRevenueEntry.FUNCTION_PROGRAM,
                                        SessionRevenueEntry.FUNCTION_DATE, IndexHashingStrategy.IDENTITY);

        /**
         * Индекс поиска записей выручки сотрудника по событию закрытия смены. Индексы группируются сперва по событию
         * закрытия смены, затем по дате.
         */
        private final DefaultIndexedView<SessionRevenueEntry, CloseSessionEvent, Date, Guid> revenueSessionIndex =
                        createIndexedView("SessionRevenueEntry_closeSessionEvent", SessionRevenueEntry.FUNCTION_SESSION,
                                        SessionRevenueEntry.FUNCTION_DATE, IndexHashingStrategy.IDENTITY);

        /**
         * Индекс поиска записи продаж сотрудника (выручки) по сотруднику и дате записи. Индексы группируются сперва по
         * сотруднику, а затем по дате.
         */
        private final DefaultIndexedView<SessionRevenueEntry, User, Date, Guid> revenueUserIndex =
                        createIndexedView("SessionRevenueEntry_employee", SessionRevenueEntry.FUNCTION_EMPLOYEE,
                                        SessionRevenueEntry.FUNCTION_DATE, IndexHashingStrategy.IDENTITY);

        /**
         * Индекс поиска записи продаж сотрудника (выручки) по ключу из идентификаторов события закрытия смены, сотрудника
         * и программы. Индексы группируются сперва по ключу, а затем по дате.
         */
        private final DefaultIndexedView<SessionRevenueEntry, Triplet<Guid, Guid, Guid>, Date, Guid> revenueKeyIndex =
                        createIndexedView(
                                        "SessionRevenueEntry_tripleCSEEmployeeProgram",
                                        record -> Triplet.with(
                                                        record.getCloseEvent().getId(),
                                                        record.getEmployee().getId(),
                                                        record.getProgram().getId()
                                        ),
                                        SessionRevenueEntry.FUNCTION_DATE, IndexHashingStrategy.EQUALITY_NOTNULL);

        /**
         * Индекс поиска выплат вознаграждений по программе и дате. Индексы группируются сперва по программе, а затем по дате.
         */
        private final DefaultIndexedView<IncentivePayment, IncentiveProgram, Date, Guid> paymentProgramIndex =
                        createIndexedView("IncentivePayment_program", IncentivePayment.FUNCTION_PROGRAM,
                                        AccountingTransaction.FUNCTION_DATE, IndexHashingStrategy.IDENTITY);

        /**
         * Индекс поиска выплаты вознаграждения по сотруднику и дате выплаты. Индексы группируются сперва по сотруднику, а
         * затем по дате.
         */
        private final DefaultIndexedView<IncentivePayment, User, Date, Guid> paymentUserIndex =
                        createIndexedView("IncentivePayment_employee", IncentivePayment.FUNCTION_EMPLOYEE,
                                        AccountingTransaction.FUNCTION_DATE, IndexHashingStrategy.IDENTITY);

        /**
         * Индекс поиска выплат вознаграждений по идентификатору сессии. Индексы группируются сперва по идентификатору сессии,
         * а затем по дате.
         */
        private final DefaultIndexedView<IncentivePayment, Guid, Date, Guid> paymentSessionIndex =
                        createIndexedView("IncentivePayment_sessionId", IncentivePayment.FUNCTION_SESSION_ID,
                                        AccountingTransaction.FUNCTION_DATE, IndexHashingStrategy.EQUALITY_NOTNULL);

        /**
         * Индекс поиска закрытых смен по отделению и дате выручки смены.
         */
        private final DefaultIndexedView<CloseSessionEvent, DepartmentEntity, Date, Guid> sessionDepartmentRevenueIndex =
                        createIndexedView("CloseSessionEvent_department_dateRevenue",
                                        CloseSessionEvent.FUNCTION_DEPARTMENT, IncentiveHelper.FUNCTION_SESSION_DATE_REVENUE,
                                        IndexHashingStrategy.IDENTITY);

        /**
         * Индекс поиска закрытых смен по отделению и дате смены.
         */
        private final DefaultIndexedView<CloseSessionEvent, DepartmentEntity, Date, Guid> sessionDepartmentIndex =
                        createIndexedView("CloseSessionEvent_department_date",
                                        CloseSessionEvent.FUNCTION_DEPARTMENT, CloseSessionEvent.FUNCTION_DATE,
                                        IndexHashingStrategy.IDENTITY);

        /**
         * Менеджер сущностей, к которому подключаются созданные выше индексированные представления.
         */
        private AbstractMemoryEntityManager em;

        /**
         * No view is registered here and em stays null, so the views of this instance are never
         * attached to an entity manager.
         */
        public LoadedIncentiveData() {
                // Без менеджера сущностей: индексы не регистрируются.
        }

        /**
         * The manager must not be null, since the first addIndexedView call dereferences it. Each
         * view is registered under the entity class it indexes: four for SessionRevenueEntry, two
         * for CloseSessionEvent and three for IncentivePayment. The views are fields of this
         * instance, so every new instance registers its own separate set.
         */
        public LoadedIncentiveData(AbstractMemoryEntityManager entityManager) {
                em = entityManager;

            // Регистрируем все созданные индексы.
            em.addIndexedView(SessionRevenueEntry.class, revenueProgramIndex);
            em.addIndexedView(SessionRevenueEntry.class, revenueUserIndex);
            em.addIndexedView(SessionRevenueEntry.class, revenueSessionIndex);
            // Every record indexed here needs a close event, an employee and a program, because
            // the key function calls getId() on each of them.
            em.addIndexedView(SessionRevenueEntry.class, revenueKeyIndex);
            em.addIndexedView(CloseSessionEvent.class, sessionDepartmentIndex);
            em.addIndexedView(CloseSessionEvent.class, sessionDepartmentRevenueIndex);
            em.addIndexedView(IncentivePayment.class, paymentProgramIndex);
            em.addIndexedView(IncentivePayment.class, paymentUserIndex);
            em.addIndexedView(IncentivePayment.class, paymentSessionIndex);
        }

        /**
         * Находит все записи о выручке сотрудника по программе вознаграждений за period
         *
         * @param program Программа, для которой рассчитывается вознаграждение
         * @param period  Период, для которого рассчитывается вознаграждение
         * @return Записи о выручке
         */
        public Collection<SessionRevenueEntry> getRevenueEntries(IncentiveProgram program, IntervalCriteria<Date> period) {
                // Entries are first selected by program and then narrowed to the dates within
                // period.
                return revenueProgramIndex.searchRange(program, period);
        }

        /**
         * Находит все записи о выручке сотрудника по программе вознаграждений.
         *
         * @param program Программа, для которой рассчитывается вознаграждение.
         * @return Записи о выручке.
         */
        public Collection<SessionRevenueEntry> getRevenueEntries(IncentiveProgram program) {
                return revenueProgramIndex.getAll(program);
        }

        /**
         * Находит все записи о выручке сотрудников по заданной сессии, независимо от программы.
         *
         * @param sessionEvent Событие закрытия сессии.
         * @return Записи о выручке.
         */
        public Collection<SessionRevenueEntry> getRevenueEntries(CloseSessionEvent sessionEvent) {
                // The key is the close-session event itself, so the result mixes every program and
                // employee of that session.
                return revenueSessionIndex.getAll(sessionEvent);
        }

        /**
         * Возвращает записи об оборотах сотрудника, которые удовлетворяют заданным условиям.
         * <p>
         * Если передан сотрудник - коллекция будет содержать записи только для этого сотрудника, если передана программа
         * вознаграждения - записи только по заданной программе. Хотя бы один из фильтров должен быть задан.
         * </p>
         *
         * @param sessionEvents коллекция событий закрытия смен
         * @param program программа вознаграждения. Может отсутствовать.
         * @param employee сотрудник, для которого нужно возвращать записи. Может отсутствовать.
         * @return коллекция записей об оборотах сотрудника
         */
        public Collection<SessionRevenueEntry> getRevenueEntries(Collection<CloseSessionEvent> sessionEvents, IncentiveProgram program, User employee) {
                // Entries of all given sessions are read first and filtered in memory afterwards,
                // so the cost grows with the sessions' total entries, not with the matching ones.
                Collection<SessionRevenueEntry> entries = revenueSessionIndex.getAll(sessionEvents);

                // Собираем фильтры по программе и сотруднику.
                LinkedList<Predicate<SessionRevenueEntry>> predicates = new LinkedList<>();
                // A null program adds no condition, so entries of every program pass this filter.
                if (program != null) {
                        Predicate<SessionRevenueEntry> programPredicate = Predicates.compose(Predicates.equalTo(program), SessionRevenueEntry.FUNCTION_PROGRAM);
                        predicates.add(programPredicate);
                }

                if (employee != null) {
                        Predicate<SessionRevenueEntry> employeePredicate = Predicates.compose(Predicates.equalTo(employee), SessionRevenueEntry.FUNCTION_EMPLOYEE);
                        predicates.add(employeePredicate);
                }

                // With both program and employee null the list stays empty and Validate.notEmpty
                // throws, so an unfiltered query over whole sessions is refused rather than
                // returning every entry.
                Validate.notEmpty(predicates);

                // Only entries that satisfy every collected condition are kept. With both filters
                // set, an entry must match the program and the employee.
                return filter(entries, Predicates.and(predicates));
        }

        /**
         * Возвращает все записи о выручке сотрудника.
         *
         * @param user сотрудник.
         * @return коллекция записей о выручке сотрудника.
         */
        public Collection<SessionRevenueEntry> getRevenueEntries(User user) {
                return revenueUserIndex.getAll(user);
        }

        /**
         * Возвращает все записи о продажах сотрудника для заданной программы, независимо от даты продажи.
         *
         * @param user сотрудник.
         * @param program программа вознаграждения.
         * @return коллекция записей о выручке сотрудника.
         */
        public Collection<SessionRevenueEntry> getRevenueEntries(User user, IncentiveProgram program) {
                // There is no date bound: all entries of the user are read and then narrowed by
                // program.
                Collection<SessionRevenueEntry> userEntries = revenueUserIndex.getAll(user);

                // Matching uses the entry program's equals. The result is a new list, separate
                // from the collection returned by the index.
                return userEntries.stream()
                                .filter(e -> e.getProgram().equals(program))
                                .collect(Collectors.toList());
        }

        /**
         * Возвращает записи о выручке сотрудников за указанный период.
         *
         * @param users список сотрудников, выручку которых нужно получить.
         * @param program программа вознаграждения, для которой нужно получить записи.
         * @param revenuePeriod период за который нужно получить записи.
         * @return список записей о выручке.
         */
        public Collection<SessionRevenueEntry> getRevenueEntries(Collection<User> users, IncentiveProgram program, @NotNull IntervalCriteria<Date> revenuePeriod) {
                // The result keeps the order of users: entries of an earlier user come before
                // those of a later one.
                Collection<SessionRevenueEntry> result = new ArrayList<>();

                // A user listed twice is searched twice and contributes its entries twice. An
                // empty users collection gives an empty result.
                for (User user : users) {
                        // program.equals is called on every found entry, so program must be
                        // non-null whenever any user has entries in the period.
                        Collection<SessionRevenueEntry> userEntries = revenueUserIndex.searchRange(user, revenuePeriod);
                        userEntries.stream()
                                        .filter(e -> program.equals(e.getProgram()))
                                        .forEach(result::add);
                }

                return result;
        }

        /**
         * Возвращает коллекцию закрытых смен отделения, дата которых попадает в период period.
         *
         * @param departmentEntity отделение, для которого требуется получить сессии. Если null - берутся все отделения.
         * @param period период, за который требуется получить сессии.
         * @return коллекция сессий.
         */
        public Collection<CloseSessionEvent> getSessions(@Nullable DepartmentEntity departmentEntity, @NotNull IntervalCriteria<Date> period) {
                // Both branches select sessions by CloseSessionEvent.FUNCTION_DATE, not by the
                // revenue date of the session.
                if (departmentEntity == null) {
                        // Отделение не задано - получаем данные для всех отделений.
                        return sessionDepartmentIndex.searchRangeUnion(period);
                } else {
                        return sessionDepartmentIndex.searchRange(departmentEntity, period);
                }
        }

        /**
         * Возвращает коллекцию выплат для заданных программ.
         *
         * @param programs программы вознаграждения.
         * @return коллекция выплат.
         */
        public Collection<IncentivePayment> findProgramPayments(Collection<IncentiveProgram> programs) {
                // Payments of all listed programs are returned together, with no date bound.
                return paymentProgramIndex.getAll(programs);
        }

        /**
         * Возвращает коллекцию выплат вознаграждения по программе вознаграждения за указанный период.
         *
         * @param program программа вознаграждения.
         * @param period период за который производился расчет вознаграждения.
         * @return коллекция выплат вознаграждения.
         */
        public Collection<IncentivePayment> findProgramPayments(IncentiveProgram program, IntervalCriteria<Date> period) {
                return paymentProgramIndex.searchRange(program, period);
        }

        /**
         * Возвращает коллекцию выплат вознаграждения по программе вознаграждения за все периоды.
         *
         * @param program программа вознаграждения.
         * @return коллекция выплат вознаграждения.
         */
        public Collection<IncentivePayment> findProgramPayments(IncentiveProgram program) {
                return paymentProgramIndex.getAll(program);
        }

        /**
         * Возвращает коллекцию выплат вознаграждения по списку идентификаторов смен.
         * <p>
         * Если передать сотрудников, то возвращенная коллекция будет содержать только записи по
         * выплатам этих сотрудников.
         * </p>
         * @param sessionIds список идентификаторов смен.
         * @param employees список сотрудников. Если null - то записи будут возвращены всех сотрудников.
         * @return коллекция выплат вознаграждения.
         */
        public Collection<IncentivePayment> findPayments(Collection<Guid> sessionIds, @Nullable Collection<User> employees) {
                // Null and an empty collection differ. Null returns payments of every employee,
                // while an empty collection returns none because contains never matches.
                if (employees != null) {
                        // contains runs once per payment, so the employees are first prepared for
                        // repeated lookups.
                        Collection<User> optimizedEmployees = CollectionsUtil.optimizeForContains(employees);
                        return filter(paymentSessionIndex.getAll(sessionIds),
                                        payment -> optimizedEmployees.contains(payment.getEmployee()));
                } else {
                        return paymentSessionIndex.getAll(sessionIds);
                }
        }

        /**
         * Возвращает коллекцию выплат вознаграждения, отфильтрованную по списку идентификаторов смен и параметрам расчета вознаграждения.
         *
         * @param sessionIds список идентификаторов смен.
         * @param program программа вознаграждения.
         * @param employee сотрудник. Если null - то берем всех сотрудников.
         * @return коллекция выплат вознаграждения.
         */
        public Collection<IncentivePayment> findPayments(Collection<Guid> sessionIds, IncentiveProgram program, @Nullable User employee) {
                // A null employee matches any payment, but the program must always match by
                // equals.
                return filter(paymentSessionIndex.getAll(sessionIds),
                                payment -> (employee == null || employee.equals(payment.getEmployee()))
                                        && payment.getProgram().equals(program));
        }

        /**
         * Возвращает все выплаты, начисленные в период period.
         *
         * @param period период, за который требуется получить выплаты.
         * @return коллекция выплат.
         */
        public Collection<IncentivePayment> findPayments(IntervalCriteria<Date> period) {
                // Ищем по всем сотрудникам.
                return paymentUserIndex.searchRangeUnion(period);
        }

        /**
         * Возвращает коллекцию выплат вознаграждения для запрошенного сотрудника
         *
         * @param employee сотрудник, выплаты вознаграждения которого необходимо получить.
         * @return коллекция выплат вознаграждения.
         */
        public Collection<IncentivePayment> findEmployeePayments(User employee) {
                return paymentUserIndex.getAll(employee);
        }

        /**
         * Находит запись о выручке, относящиеся к определенному событию закрытия сессии, сотруднику и программе
         * вознаграждения
         *
         * @param closeSessionEvent Событие закрытия сессии
         * @param employee          Сотрудник
         * @param program           Программа вознаграждения
         * @return Запись о выручке
         */
        @Nullable
        public SessionRevenueEntry findRevenueEntry(Guid closeSessionEvent, Guid employee, Guid program) {
                // Argument order must follow the key function: close event id, then employee id,
                // then program id. The key is a newly built Triplet compared component by
                // component, so swapped ids find nothing. This is why the view uses
                // EQUALITY_NOTNULL, unlike the entity-keyed views that use IDENTITY. The result is
                // null when no entry matches.
                return revenueKeyIndex.getUniqueElement(Triplet.with(closeSessionEvent, employee, program));
        }

        /**
         * Возвращает коллекцию выплат вознаграждения по программе вознаграждения, отфильтрованную по сотруднику и периоду.
         *
         * @param employee сотрудник, если null - то берем всех сотрудников.
         * @param program программа вознаграждения.
         * @param period опциональный параметр, период, за который нужно получить данные.
         * @return коллекция выплат вознаграждения.
         */
        public Collection<IncentivePayment> findEmployeeProgramPayments(@Nullable User employee, IncentiveProgram program,
                                                                        @Nullable IntervalCriteria<Date> period) {
                Collection<IncentivePayment> incentivePayments;
                // A null period reads payments of the program for every date.
                if (period != null) {
                        incentivePayments = paymentProgramIndex.searchRange(program, period);
                } else {
                        incentivePayments = paymentProgramIndex.getAll(program);
                }

                // With a null employee, the collection from the index is returned without
                // filtering.
                if (employee != null) {
                        return filter(incentivePayments,
                                        Predicates.compose(
                                                        Predicates.equalTo(employee),
                                                        IncentivePayment.FUNCTION_EMPLOYEE
                                        ));
                }

                return incentivePayments;
        }
}
