/*
 * Runs a background job, one at a time, that removes production order items whose amount is zero.
 * It can do this with bulk HQL deletes in the database, or by clearing zero lines from in-memory
 * document copies and then flushing them. run hands the work to a single daemon executor thread.
 * status and workingThread let callers see whether a job is live and let interrupt stop it, and
 * response collects an HTML log that getLog returns. The job first finds the date range of
 * documents that still hold zero items, then walks that range.
 */
package resto.chain.production;

import static java.lang.String.format;
import static resto.utils.DateUtils.TIMESTAMP_FORMAT;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDate;

import resto.NamedThreadFactory;
import resto.back.documents.DocumentsDao;
import resto.core.RestoServiceLocator;
import resto.core.ThreadInterrupter;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public class ProductionOrderDocumentJspCleaner {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Cap on document lines counted in one in-memory pass; once the sum reaches it, the loop stops
     * and asks for a rerun after synchronization.
     */
    public static final Integer MAX_ITEMS = 200000;
    // если интервал документов слишком большой, то обрабатываем данные пачками
    // по DAYS_ITERATION_SIZE дней
    private static final Integer DAYS_ITERATION_SIZE = 10;
    /**
     * Pause after every database window that deleted rows, and once more after the loop if
     * anything was deleted at all.
     */
    private static final Integer ITERATION_DELAY_SECONDS = 60;

    /**
     * One daemon thread shared by all instances, so submitted jobs run one after another and never
     * in parallel, and the thread does not keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR_SERVICE =
            Executors.newSingleThreadExecutor(NamedThreadFactory.singleDaemon("ProductionOrderCleaner"));

    private final ThreadInterrupter interrupter;

    /**
     * True while a job body is running, and run returns early while it is set; it is set inside
     * the submitted task, not at submit time.
     */
    private final AtomicBoolean status = new AtomicBoolean(false);
    /**
     * Worker thread of the current job, or null when idle; interrupt uses it as its target.
     */
    private final AtomicReference<Thread> workingThread = new AtomicReference<>();

    /**
     * HTML log of the last job, entries separated by <br>, cleared when a new job starts;
     * StringBuffer is synchronized, so getLog can read it from another thread.
     */
    private final StringBuffer response = new StringBuffer();

    public ProductionOrderDocumentJspCleaner(@NotNull ThreadInterrupter interrupter) {
        this.interrupter = interrupter;
    }

    public boolean getStatus() {
        return status.get();
    }

    public String getLog() {
        return response.toString();
    }

    /**
     * Sets the interrupt flag on the worker and returns true, or returns false when no job is
     * running.
     */
    public boolean interrupt() {
        if (workingThread.get() != null) {
            workingThread.get().interrupt();
            log("Task will be interrupted.");
            return true;
        }
        return false;
    }

    /**
     * Starts a cleanup job unless one is already running or the type is NOTHING; the EntityManager
     * is looked up on the caller's thread before submitting.
     */
    public void run(final ClearDateRangeType clearType) {
        if (status.get()) return;
        if (clearType == ClearDateRangeType.NOTHING) return;
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        EXECUTOR_SERVICE.submit(() -> {
            try {
                status.set(true);
                response.setLength(0);
                log("Start running. PeriodType: " + clearType);

                // Registers the worker so interrupt and the interrupter can reach it;
                // workingThread is reset in the finally block.
                workingThread.set(Thread.currentThread());
                interrupter.setInterruptable(Thread.currentThread(), MdcUtils.getRequestToken(), true);

                AtomicReference<Date> firstDocDateRef = new AtomicReference<>();
                AtomicReference<Date> lastDocDateRef = new AtomicReference<>();
                // Finds the earliest and latest incoming date among documents that own at least
                // one zero-amount item; a null MIN or MAX leaves both references empty.
                HibernateSession.exec(() -> {
                    new QueryBuilder(  "SELECT MIN(doc.dateIncoming), MAX(doc.dateIncoming) \n" +
                            "  FROM ProductionOrderDocument as doc               \n" +
                            " WHERE EXISTS (                                     \n" +
                            "       SELECT 1                                     \n" +
                            "         FROM ProductionOrderItem as item           \n" +
                            "        WHERE item.document_id = doc.id             \n" +
                            "          AND item.amount = 0)                      \n")
                        .executeQuery(
                                HibernateSession.getJDBCConnection(),
                                result -> {
                                    if (result.next() && result.getDate(1) != null && result.getDate(2) != null) {
                                        firstDocDateRef.set(new Date(result.getDate(1).getTime()));
                                        lastDocDateRef.set(new Date(result.getDate(2).getTime()));
                                    }
                                });
                });

                Date firstDocDate = firstDocDateRef.get();
                Date lastDocDate = lastDocDateRef.get();
                // Only firstDocDate is tested because both references are always set together.
                if (firstDocDate == null) {
                    log("No productionOrderDocument's zero items in database.");
                    status.set(false);
                    return;
                }

                // One day past the last document gives an exclusive upper bound that still covers
                // documents dated on that last day.
                Date intervalEndDate = LocalDate.fromDateFields(lastDocDate).plusDays(1).toDate();
                log(format("ProductionOrderDocuments in interval from \"%s\" to \"%s\".",
                        DateUtils.DATE_FORMAT.format(firstDocDate), DateUtils.DATE_FORMAT.format(lastDocDate)));

                interrupter.assertInterrupted(Thread.currentThread());
                if (clearType == ClearDateRangeType.IN_DATABASE) {
                    int totalCount = 0;
                    Date intervalBorderDate = firstDocDate;
                    // Walks the range in 10-day windows [dateFrom, dateTo); with the first
                    // document on day 0 and the last on day 24 the end is day 25, windows start at
                    // days 0, 10 and 20, and the border then reaches day 30, which is not before
                    // day 25, so the loop stops after three deletes.
                    do {
                        Date dateFrom = intervalBorderDate;
                        intervalBorderDate = LocalDate.fromDateFields(intervalBorderDate).plusDays(DAYS_ITERATION_SIZE).toDate();
                        Date dateTo = intervalBorderDate;

                        int count = HibernateSession.exec(() ->
                            new QueryBuilder("DELETE FROM ProductionOrderItem as i       \n" +
                                " WHERE EXISTS (                            \n" +
                                "         FROM ProductionOrderDocument as d \n" +
                                "        WHERE d = i.document               \n" +
                                "          AND d.dateIncoming >= ?0         \n" +
                                "          AND d.dateIncoming < ?1)         \n" +
                                "   AND i.amount = 0                        \n",
                                dateFrom, dateTo)
                            .createQuery(HibernateSession.get()).executeUpdate());

                        totalCount += count;

                        // Progress is logged only for windows ending before the range end, so the
                        // last window's rows appear only in the total below.
                        if (intervalBorderDate.before(intervalEndDate) && count > 0) {
                            log(format("Deleting from database... Deleted %d rows before \"%s\".",
                                    count, DateUtils.DATE_FORMAT.format(dateTo)));
                        }
                        // A window that deleted rows is followed by a pause, which also checks for
                        // interruption; an empty window only checks.
                        if (count > 0) {
                            sleep(ITERATION_DELAY_SECONDS);
                        } else {
                            interrupter.assertInterrupted(Thread.currentThread());
                        }
                    } while (intervalBorderDate.before(intervalEndDate));

                    log(format("Clear in database: %d items deleted.", totalCount));
                    if (totalCount > 0) {
                        sleep(ITERATION_DELAY_SECONDS);
                    }
                    log("Task completed.");
                    log("Please restart server to complete updating.");
                } else if (clearType == ClearDateRangeType.IN_MEMORY) {
                    final Date clientPeriodStartDate = em.getClientPeriodStartDate();
                    webLog(format("Clear in memory: from \"%s\" to \"%s\".",
                            TIMESTAMP_FORMAT.format(clientPeriodStartDate), TIMESTAMP_FORMAT.format(intervalEndDate)));

                    // Runs inside one EntityManager transaction and returns how many document
                    // lines were counted.
                    final int totalCount = em.callTransacted(() -> {
                        // Newest documents first, so when the MAX_ITEMS cap stops the loop the
                        // most recent ones have been cleared.
                        final Comparator<ProductionOrderDocument> productionOrdersComparator =
                                Comparator.comparing(ProductionOrderDocument::getDateIncoming).reversed();

                        // Works on copies of documents from the start of the client period day up
                        // to the start of the day after the last document, with the lower bound
                        // included.
                        final Collection<ProductionOrderDocument> prodOrderDocs = RestoServiceLocator
                                .get(DocumentsDao.class).getDocumentsCopy(ProductionOrderDocument.class,
                                        IntervalCriteria.betweenIncludingLower(
                                                DateUtils.toStartOfTheDay(clientPeriodStartDate),
                                                DateUtils.toStartOfTheDay(intervalEndDate)))
                                .stream().sorted(productionOrdersComparator).collect(Collectors.toList());
                        
                        int itemCount = 0;
                        for (final ProductionOrderDocument document : prodOrderDocs) {
                            // The line count is taken before clearing, so itemCount adds every
                            // line of a changed document, not only its zero lines: a document of 5
                            // lines with 2 zero lines adds 5.
                            final int lines = document.getItemsCount();
                            // Only documents for which clearZeroItems reports true are saved,
                            // keeping their current status.
                            if (document.clearZeroItems()) {
                                itemCount += lines;
                                document.saveWithStatus(document.getStatus());
                            }
                            if (MAX_ITEMS <= itemCount) {
                                log(format("Task processed %d document items and stopped. Proceed after complete synchronization.",
                                        itemCount));
                                break;
                            }
                            interrupter.assertInterrupted(Thread.currentThread());
                        }
                        return itemCount;
                    });
                    // Pushes the saved changes to the database right away when any document was
                    // changed.
                    if (totalCount > 0) {
                        log("Start flushing to database...");
                        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow(); // Запись во всем БД
                        log("Flush completed.");
                    }
                    log(format("Document items processed after period start: %d.", totalCount));
                }

                log("Clearing zero ProductionOrderItems completed.");
            } catch (Exception e) {
                // Any exception, including one raised at an interruption checkpoint, ends the job
                // here with its message in the web log.
                webLog(format("Exception in thread: %s", e.getMessage()));
                LOG.warn.format(e, "Exception in Thread");
            } finally {
                // Resets state on every exit path, including the early return above, so a new run
                // can start.
                status.set(false);
                workingThread.set(null);
            }
        });
    }

    /**
     * Pauses the worker; an interrupt ends the pause early, after which the flag is restored and
     * checked.
     */
    private void sleep(int seconds) {
        try {
            log("Begin pause.");
            TimeUnit.SECONDS.sleep(seconds);
            log("End pause.");
        } catch (InterruptedException ignore) {
            // Благодаря сохраненному статусу interrupted, далее желательно проверить
            // статус прерывания и обработать его
            Thread.currentThread().interrupt();
        }

        // подпорка на случай, если статус interrupted не был сохранен
        interrupter.assertInterrupted(Thread.currentThread());
    }

    /**
     * Writes to both the server log and the page buffer; webLog alone writes only to the buffer.
     */
    private void log(String message) {
        LOG.info(message);
        webLog(message);
    }

    private void webLog(String message) {
        // Each entry gets the current timestamp and ends with <br> for display as HTML.
        String now = DateUtils.TIMESTAMP_FORMAT.format(new Date());
        response.append(format("[%s] %s <br>", now, message));
    }

}
