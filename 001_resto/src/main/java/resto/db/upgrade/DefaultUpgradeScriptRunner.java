/*
 * Runs one upgrade step and manages table indexes around it. runWithContextCreation opens a user
 * connection, puts it in manual-commit mode at the configured isolation level, builds a context
 * for the processor, commits on success and then restores the connection's settings. run wraps one
 * script: beforeScriptExecuted reads the script's @AcceleratedUpgrade annotations and stores
 * per-table options and the index changes made by AcceleratedUpgradesHelper in the context. The
 * script runs next, and afterScriptExecuted then recreates removed indexes for tables whose
 * options ask for it. The context's options and affected indexes carry state from the before step
 * to the after step, so both must see the same context in that order.
 */
package resto.db.upgrade;

import com.google.common.collect.ImmutableSet;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.ResultProcessor;
import resto.db.datasource.RestoDataSource;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.helpers.AcceleratedUpgradesHelper;
import resto.db.upgrade.helpers.AffectedIndexes;
import resto.db.upgrade.properties.RestoUpgradeProperties;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * <p>Базовая реализация скриптаполнителя. Перед выполнением скрипта оптимизирует индексы таблиц, объявленных в
 * аннотациях {@link AcceleratedUpgrade}, а после выполнения восстанавливает удалённые индексы.</p>
 *
 * @see AcceleratedUpgrade
 * @see AcceleratedUpgrade#readOnly()
 */
public class DefaultUpgradeScriptRunner extends UpgradeScriptRunner {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Конструктор скриптаполнителя.
     *
     * @param stepName имя шага
     */
    protected DefaultUpgradeScriptRunner(final String stepName) {
        super(stepName);
    }

    @Override
    public void runWithContextCreation(final ResultProcessor<UpgradeScriptContext> processor) throws Exception {
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        try (Connection connection = RestoDataSource.USER_CONNECTION.create()) {
            // The original settings are captured so the finally block can put them back whatever
            // happens.
            int oldTransactionIsolation = connection.getTransactionIsolation();
            boolean oldAutoCommit = connection.getAutoCommit();
            try {
                // Under JDBC, changing isolation inside an open transaction has driver-defined
                // effects, so autocommit is turned on first, which ends any transaction, and
                // switched off once isolation is set.
                connection.setAutoCommit(true);
                connection.setTransactionIsolation(restoProperties.getDbUpgradeIsolationLevel());
                connection.setAutoCommit(false);
                UpgradeScriptContext context = createContext(connection);
                processor.process(context);

                // The processor may have turned autocommit back on, and commit is only valid in
                // manual-commit mode.
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            } finally {
                // Uncommitted work is rolled back first. Then the same order as above: autocommit on,
                // isolation reset, then the caller's original autocommit mode.
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                }
                connection.setAutoCommit(true);
                connection.setTransactionIsolation(oldTransactionIsolation);
                connection.setAutoCommit(oldAutoCommit);
            }
        }
    }

    /**
     * Выполняет скрипт апдейта следующим образом:
     * <ol>
     *     <li>beforeScriptExecuted - настройки и перестроение индексов</li>
     *     <li>upgradeScript.runUpgradeScript - запуск скрипта</li>
     *     <li>afterScriptExecuted - восстановление индексов</li>
     * </ol>
     * При ошибке изменения индексов откатываются.
     *
     * @param upgradeScript Скрипт апдейта
     * @param context Контекст
     * @throws Exception Ошибка выполнения
     */
    @Override
    public final void run(
            final UpgradeScript upgradeScript, final UpgradeScriptContext context
    ) throws Exception {
        try {
            beforeScriptExecuted(upgradeScript, context);
            upgradeScript.runUpgradeScript();
        } catch (Exception e) {
            // Undo is tried only when index changes were recorded, which includes a failure
            // partway through beforeScriptExecuted after some tables were already optimized.
            if (!context.getAffectedIndexes().isEmpty()) {
                AffectedIndexes affectedIndexes = context.getAffectedIndexes();
                try {
                    Connection connection = context.getConnection();
                    // The rollback discards the script's uncommitted work before the index restore
                    // runs and is committed on its own.
                    DBUtil.rollback(connection);
                    AcceleratedUpgradesHelper.restoreIndexes(connection, affectedIndexes, upgradeScript.getId());
                    DBUtil.commit(connection);
                } catch (Exception e1) {
                    // The restore failure is attached to the original exception, which is still
                    // the one rethrown.
                    e.addSuppressed(e1);
                    logErrorOnIndexesRestoring(affectedIndexes.getCreatedIndexes(), affectedIndexes.getRemovedIndexes());
                }
            }
            throw e;
        }
        // This call is outside the try block, so a failure while restoring indexes here does not
        // trigger the undo above.
        afterScriptExecuted(upgradeScript, context);
    }

    /**
     * Вызывается перед выполнением скрипта.
     *
     * @param upgradeScript Апдейт
     * @param context Контекст апдейта
     * @throws Exception - Эксепшн при выполнении
     */
    protected void beforeScriptExecuted(final UpgradeScript upgradeScript, final UpgradeScriptContext context)
            throws Exception {
        // Clearing both collections lets one context be reused across scripts; without this, a
        // previous script's indexes and options would be handled again.
        context.getAffectedIndexes().clear();
        context.getOptions().clear();

        // Признак множественных транзакции - если хоть в одном опция singleTransaction равна false
        boolean multiTransactions = false;

        Connection connection = context.getConnection();
        // getAnnotationsByType also returns repeated @AcceleratedUpgrade annotations.
        AcceleratedUpgrade[] annotations = upgradeScript.getClass().getAnnotationsByType(AcceleratedUpgrade.class);
        // Duplicates are rejected before any table or index is touched.
        assertNoDuplicateTables(annotations, upgradeScript);

        for (AcceleratedUpgrade annotation : annotations) {
            if (annotation.columnsUpdater()) {
                // Для аннотаций columnsUpdater никаких действий не производим.
                continue;
            }
            if (!DBUtil.tableExists(connection, annotation.table())) {
                LOG.warn.format(
                        "Table name declared in @%s annotation does not exist. Table name: %s, script: %s",
                        AcceleratedUpgrade.class.getSimpleName(), annotation.table(), upgradeScript.getId()
                );
                // A missing table gets no options and no affected indexes, so afterScriptExecuted
                // ignores it.
                continue;
            }
            boolean isPostgres = DBUtil.isPostgreSQL(connection);
            UpgradeOptions options = RestoServiceLocator.get(RestoUpgradeProperties.class)
                    .getUpgradeOptions(upgradeScript.getId(), annotation.table(), isPostgres, false);
            // Options are stored under a null key in a single-entry map; afterScriptExecuted
            // checks every value of that inner map.
            context.getOptions().put(annotation.table(), Collections.singletonMap(null, options));
            // One table whose options disallow a single transaction is enough to make the whole
            // step multi-transaction.
            multiTransactions = multiTransactions || !options.isSingleTransaction();

            if (!annotation.readOnly()) {
                LOG.info.format("Updating table %s with %s...", annotation.table(), options);
            }

            // Fill factor is changed only on PostgreSQL and only for writing scripts, while index
            // optimization below runs for read-only tables too.
            if (isPostgres && !annotation.readOnly()) {
                AcceleratedUpgradesHelper
                        .setMaxFillFactorForPostgres(connection, annotation.table(), options.getMaxFillFactor());
            }

            AffectedIndexes affectedIndexes = AcceleratedUpgradesHelper
                    .optimizeIndexes(connection, annotation, upgradeScript.getId(), options);
            context.getAffectedIndexes().add(affectedIndexes);
        }
        // When every table uses a single transaction, the index changes stay uncommitted together
        // with the script's work.
        if (!context.getAffectedIndexes().isEmpty() && multiTransactions) {
            // Частичная фиксация для восстановления или удаления индексов вне текущей транзакции
            DBUtil.commit(connection);
        }
    }

    /**
     * Вызывается после выполнения скрипта.
     *
     * @param upgradeScript Апдейт
     * @param context Контекст апдейта
     */
    protected void afterScriptExecuted(
            final UpgradeScript upgradeScript, final UpgradeScriptContext context
    ) {
        // Only tables that got options in beforeScriptExecuted and whose options have
        // restoreIndexes set are kept; skipped, missing and columnsUpdater tables never appear.
        Set<String> tables = context.getOptions().entrySet().stream()
                .filter(entry -> entry.getValue().entrySet().stream()
                        .anyMatch(entry2 -> entry2.getValue().isRestoreIndexes()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        AffectedIndexes affectedIndexes = getAffectedIndexesForTables(context.getAffectedIndexes(), tables);

        // Созданные при оптимизации индексы оставляем, восстанавливаем только удалённые
        affectedIndexes = new AffectedIndexes(affectedIndexes.getRemovedIndexes(), new HashMap<>());
        try {
            Connection connection = context.getConnection();
            AcceleratedUpgradesHelper.restoreIndexes(connection, affectedIndexes, upgradeScript.getId());
            DBUtil.commit(connection);
        } catch (Exception e) {
            // Because the created map is empty, the log lists only the removed indexes, under the
            // heading of indexes to create manually.
            logErrorOnIndexesRestoring(affectedIndexes.getCreatedIndexes(), affectedIndexes.getRemovedIndexes());
            // The exception reaches run's caller without the undo path in run, since this call
            // sits outside run's try block.
            throw e;
        }
        // Change statistics are logged and reset only after the restore has been committed.
        context.getXmlDao().logAndResetChangesStatistics(upgradeScript.getId());
    }

    private static void assertNoDuplicateTables(
            @NotNull final AcceleratedUpgrade[] annotations, @NotNull final UpgradeScript upgradeScript
    ) {
        // Duplicates are checked separately for columnsUpdater and ordinary annotations, so one
        // table may appear once in each group.
        for (boolean columnsUpdater : new boolean[]{true, false}) {
            List<String> duplicateTables = Arrays.stream(annotations)
                    .filter(annotation -> annotation.columnsUpdater() == columnsUpdater)
                    .collect(Collectors.groupingBy(annotation -> annotation.table().toUpperCase()))
                    .entrySet().stream()
                    .filter(entry -> entry.getValue().size() > 1)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            if (!duplicateTables.isEmpty()) {
                throw RestoException.format(
                        "Duplicate table names found in @%s annotation. Script: %s, columnsUpdater: %s, duplicate tables: %s",
                        AcceleratedUpgrade.class.getSimpleName(), upgradeScript.getId(), columnsUpdater, duplicateTables
                );
            }
        }
    }

    private static void logErrorOnIndexesRestoring(
            @NotNull final Map<IndexDescription, String> createdIndexes,
            @NotNull final Map<IndexDescription, String> removedIndexes
    ) {
        // The created indexes are listed as ones to drop and the removed ones as ones to recreate,
        // since those are the steps that undo the upgrade's index changes.
        LOG.error.format(
                "Upgrade script has changed indexes, but the changes cannot be undo automatically.%n"
                        + "The following indexes to be removed manually:%n%s%n"
                        + "The following indexes to be created manually:%n%s",
                IndexesHelper.indexesMapToString(createdIndexes), IndexesHelper.indexesMapToString(removedIndexes)
        );
    }

    /**
     * Выбирает из списка созданных/удаленных индексов только те, которые относятся к таблицам из списка
     * (имена таблиц сравниваются без учёта регистра).
     *
     * @param affectedIndexes Общий список "созданных" и "удаленных" индексов
     * @param tables Таблицы, созданные/удаленные объекты которых нужно вытащить.
     * @return Выбранные
     */
    private static AffectedIndexes getAffectedIndexesForTables(
            @NotNull final AffectedIndexes affectedIndexes, @NotNull final Set<String> tables
    ) {
        Map<IndexDescription, String> filteredRemoved = affectedIndexes.getRemovedIndexes()
                .entrySet().stream()
                .filter(entry -> CollectionsUtil.containsAll(tables,
                        ImmutableSet.of(entry.getKey().getTableName()),
                        String::compareToIgnoreCase
                ))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Map<IndexDescription, String> filteredCreated = affectedIndexes.getCreatedIndexes()
                .entrySet().stream()
                .filter(entry -> CollectionsUtil.containsAll(tables,
                        ImmutableSet.of(entry.getKey().getTableName()),
                        String::compareToIgnoreCase
                ))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return new AffectedIndexes(filteredRemoved, filteredCreated);
    }
}
