/*
 * Brings the database up to date at server start: it makes sure the database exists by creating,
 * attaching or restoring it, takes the global lock, and checks the stored version and edition
 * before schema and data are upgraded. createOrUpgradeDatabase is the entry point. It retries the
 * connection setup, works out which configured upgrade scripts have no row in UpgradeScripts, and
 * runs those scripts before the Hibernate schema update. It then applies the generated DDL, runs
 * the subclass hooks, drops unused schema elements and builds views. Every DDL goes through
 * executeSchemaChangeScripts, which sets aside statements that match the skip settings so
 * logSkippedDdls can report them later.
 */
package resto.db.upgrade;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.boot.model.relational.SqlStringGenerationContext;
import org.hibernate.dialect.Dialect;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import resto.RestoException;
import resto.RestoProperties;
import resto.Version;
import resto.back.accounting.dao.TransactionsSumSessionInitializer;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.customization.EditionManager;
import resto.db.DBUtil;
import resto.db.DatabaseTasksTimer;
import resto.db.DbShrinkInfo;
import resto.db.DbVendor;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.RestoTemp;
import resto.db.datasource.RestoDataSource;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.db.jdbc.JdbcTableMetadata;
import resto.db.lock.DbLockManager;
import resto.db.maintenance.DBMaintenanceService;
import resto.db.maintenance.DbMaintenanceTasks;
import resto.db.metadata.ClassesRegistry;
import resto.db.mssql.EntityViewGenerator;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlBackupHelper;
import resto.db.mssql.SqlServerHelper;
import resto.db.revisions.RevisionDao;
import resto.localization.DbLocaleAccessor;
import resto.localization.LocaleAccessor;
import resto.localization.LocaleMismatchException;
import resto.server.SystemEventType;
import resto.server.VersionPart;
import resto.utils.Exceptions;
import resto.utils.FileUtil;
import resto.utils.Pair;
import resto.utils.ShutdownLogHelper;
import resto.utils.log4j.RestoLogger;

/**
 * Subclasses supply the after-schema and after-initialization steps. Only initializeUpgradeScripts
 * adds to the script lists. Only clearNotExecutedScripts empties the pending list.
 */
public abstract class UpgradeManager {
    private final static RestoLogger LOG=RestoLogger.getLogger();

    /**
     * Besides naming the bookkeeping table, this constant is added to the declared names in
     * logCustomTables, so the table is never reported as custom.
     */
    private static final String UPGRADE_SCRIPTS_TABLE_NAME = "UpgradeScripts";
    private final UpgradeScriptsConfiguration upgradeScriptsConfiguration;

    /**
     * Script IDs read back from UpgradeScripts by initializeUpgradeScripts. On a fresh database
     * this includes the IDs that were just inserted for every configured script.
     */
    private final List<String> executedScripts;
    /**
     * Configured scripts whose ID has no row, kept in configuration order. This list drives
     * isUpgradeNeeded, the read-only refusal, the pre-upgrade backup decision and upgradeData.
     */
    private final List<UpgradeScript> notExecutedScripts;

    /**
     * Statements that execute did not run because they matched a skip pattern. The LinkedHashSet
     * keeps first-seen order for the text printed by logSkippedDdls.
     */
    private final Collection<DdlInfo> skippedDdls;

    /**
     * Assigned from the configuration in initializeUpgradeScripts. When it is null,
     * upgradeDbIfNeedZeroStep skips the migration step and goes straight to the pending scripts.
     */
    private UpgradeScript migrationScript;

    private final HibernateConfiguration hibernateConfiguration;
    private final RevisionDao revisionDao;

    @NotNull
    private final DbLockManager dbLockManager;
    /**
     * Set by createDBIfNotExists. True means the database was created or found empty, so every
     * script is marked executed and tables are created rather than updated.
     */
    private boolean freshDBCreated;
    /**
     * Set once the listener releasing the global lock is registered, so startup retries register
     * it only once.
     */
    private boolean lockReleaseListenerAdded;
    /**
     * Fixed pause between attempts of the startup loop in initializeDbAndUpgradeScripts. For
     * example, three failed attempts take at least 15 seconds.
     */
    public static final int RECONNECT_PERIOD_MS = 5000;

    protected UpgradeManager(UpgradeScriptsConfiguration upgradeScriptsConfiguration,
                             HibernateConfiguration hibernateConfiguration,
                             RevisionDao revisionDao,
                             @NotNull DbLockManager dbLockManager) {
        // The lists start empty, so isUpgradeNeeded reports false until initializeUpgradeScripts
        // has filled them.
        executedScripts = new ArrayList<>();
        notExecutedScripts = new ArrayList<>();
        skippedDdls = new LinkedHashSet<>();

        this.upgradeScriptsConfiguration = upgradeScriptsConfiguration;
        this.hibernateConfiguration = hibernateConfiguration;
        this.revisionDao = revisionDao;
        this.dbLockManager = dbLockManager;
    }

    /**
     * Only chain versus non-chain is compared. The database counts as chain only when
     * getEditionFromDB returns the CHAIN name, and any other non-null edition requires a non-chain
     * server. For example, a chain server pointed at a database reporting the standalone name
     * throws. A null edition, when there is no entity table or no ServerInstance row, skips the
     * check.
     */
    private static void checkDbEdition(Connection connection) {
        String dbEditionName = getEditionFromDB(connection);
        if (dbEditionName != null) {
            boolean isChainInDb = EditionType.CHAIN.getEditionName().equals(dbEditionName);
            if (isChainInDb != EditionManager.getInstance().current().isChain()) {
                throw RestoException.format("Edition of running server does not matches database. Server resto.properties: edition=%s (%s) but database is %s",
                        EditionManager.getInstance().current().getId(), EditionManager.getInstance().current().getProductName(), dbEditionName);
            }
        }
    }

    /**
     * @param connection connection
     * @return Возвращает тип сервера на основе ServerNode и ServerInstance
     */
    @Nullable
    private static String getEditionFromDB(Connection connection) {
        // A database without the entity table has no edition yet. Returning null makes
        // checkDbEdition skip its comparison and keeps upgradeDbIfNeedZeroStep from warning.
        if (!DBUtil.tableExists(connection, "entity")) {
            return null;
        }

        String editionSql;
        // Both dialects build the same CASE: xpath on PostgreSQL, XML .value() on MSSQL. CASE
        // takes the first true branch, so the order sets priority: the chain flag of the current
        // node, then registered, chainNode, rmsDepartment, then the fallback. The LEFT JOIN keeps
        // an instance with no matching node, and the node tests then yield NULL and fall through.
        if (DBUtil.isPostgreSQL(connection)) {
            editionSql = "" +
                    "   SELECT CASE WHEN (xpath('(/r/chain)[1]/text()', ServerNode.xml::xml))[1]::varchar = 'true'          \n" +
                    "                    THEN '%s'                                                                          \n" +
                    "               WHEN (xpath('(/r/registered)[1]/text()', ServerInstance.xml::xml))[1]::varchar = 'true' \n" +
                    "                    THEN '%s'                                                                          \n" +
                    "               WHEN (xpath('(/r/chainNode)[1]/text()', ServerInstance.xml::xml))[1]::varchar > ''      \n" +
                    "                    THEN '%s'                                                                          \n" +
                    "               WHEN (xpath('(/r/rmsDepartment)[1]/text()', ServerNode.xml::xml))[1]::varchar > ''      \n" +
                    "                    THEN '%s'                                                                          \n" +
                    "               ELSE '%s'                                                                               \n" +
                    "           END serverType                                                                              \n" +
                    "     FROM entity ServerInstance                                                                        \n" +
                    "LEFT JOIN entity ServerNode                                                                            \n" +
                    "       ON (ServerNode.type = 'ServerNode'                                                              \n" +
                    "      AND (xpath('(/r/currentNode)[1]/text()', ServerInstance.xml::xml))[1]::varchar =                 \n" +
                    "          ServerNode.id::varchar)                                                                      \n" +
                    "    WHERE ServerInstance.type = 'ServerInstance'                                                       \n";
        } else {
            editionSql = "" +
                    "   SELECT CASE WHEN CAST(ServerNode.\"xml\" AS XML).value('(/r/chain)[1]', 'varchar(max)') = 'true'          \n" +
                    "                    THEN '%s'                                                                                \n" +
                    "               WHEN CAST(ServerInstance.\"xml\" AS XML).value('(/r/registered)[1]', 'varchar(max)') = 'true' \n" +
                    "                    THEN '%s'                                                                                \n" +
                    "               WHEN CAST(ServerInstance.\"xml\" AS XML).value('(/r/chainNode)[1]', 'varchar(max)') > ''      \n" +
                    "                    THEN '%s'                                                                                \n" +
                    "               WHEN CAST(ServerNode.\"xml\" AS XML).value('(/r/rmsDepartment)[1]', 'varchar(max)') > ''      \n" +
                    "                    THEN '%s'                                                                                \n" +
                    "               ELSE '%s'                                                                                     \n" +
                    "           END serverType                                                                                    \n" +
                    "     FROM entity ServerInstance                                                                              \n" +
                    "LEFT JOIN entity ServerNode                                                                                  \n" +
                    "       ON (ServerNode.type = 'ServerNode'                                                                    \n" +
                    "      AND CAST(ServerInstance.\"xml\" AS XML).value('(/r/currentNode)[1]', 'varchar(max)') =                 \n" +
                    "          CAST(ServerNode.id AS varchar(max)))                                                               \n" +
                    "    WHERE ServerInstance.type = 'ServerInstance'                                                             \n";
        }

        LOG.debug.format("Determining edition of this db...");

        // The five %s placeholders are filled in branch order. For example, an instance with
        // registered=true and a node without a chain flag yields the REPLICATING_RMS_REGISTERED
        // name.
        List<Object[]> result = DBUtil.executeQuery(connection, String.format(
                editionSql,
                EditionType.CHAIN.getEditionName(),
                EditionType.REPLICATING_RMS_REGISTERED.getEditionName(),
                EditionType.REPLICATING_RMS_UNREGISTERED.getEditionName(),
                EditionType.STANDALONE_RMS.getEditionName(),
                EditionType.REPLICATING_RMS_NEW_OR_UNKNOWN.getEditionName()
                ));

        // Only the first column of the first returned row is used. No ServerInstance row gives an
        // empty result and therefore null.
        return result.isEmpty() ? null : result.get(0)[0].toString();
    }

    /**
     * Создаёт требуемые для работы функции
     * @param connection connection
     */
    @VisibleForTesting
    public static void initializeFunctionsIfNeeded(final Connection connection) {
        // Extensions are created only when altering the database is allowed and the connection is
        // PostgreSQL. IF NOT EXISTS makes repeated starts harmless, and MSSQL gets nothing here.
        final boolean dbAlter = RestoServiceLocator.get(RestoProperties.class).isDbAlterDatabaseEnabled();

        if (dbAlter && DBUtil.isPostgreSQL(connection)) {
            LOG.debug("Ensuring availability of extension \"uuid-ossp\"...");
            DBUtil.execute(connection, "CREATE EXTENSION IF NOT EXISTS \"uuid-ossp\"");

            LOG.debug("Ensuring availability of extension \"pgstattuple\"...");
            DBUtil.execute(connection, "CREATE EXTENSION IF NOT EXISTS \"pgstattuple\"");
        }
    }

    /**
     * Проверяет требуемые для работы функции
     * @param connection connection
     */
    private static void checkFunctionsIfNeeded(final Connection connection) {
        // Nothing is created here. The function calls fail if an extension is missing, and during
        // initializeDbAndUpgradeScripts that failure lands in the retry handling. pgstattuple is
        // only probed when indexes are rebuilt on start, since that is the only case that needs
        // it.
        if (DBUtil.isPostgreSQL(connection)) {
            LOG.debug("Checking functions for Postgres...");
            DBUtil.execute(connection, "SELECT uuid_generate_v4()");

            if (RestoServiceLocator.get(RestoProperties.class).isDbIndexesRebuildOnStart()) {
                DBUtil.execute(connection,
                        "SELECT approx_tuple_len FROM pgstattuple_approx('pg_catalog.pg_proc');");
            } else {
                LOG.debug("Skipping check for pgstattuple: not used");
            }
        }
    }

    private void initializeUpgradeScripts(final Connection connection) {
        // With writes disabled the table is neither created nor altered and the temp table is
        // kept. The SELECT below still reads UpgradeScripts, so the table must already exist.
        final boolean dbWrite = RestoServiceLocator.get(RestoProperties.class).isDbWriteEnabled();

        if (dbWrite) {
            // Both vendors get the default fill factor on the primary key. The PostgreSQL column
            // names are lower case and the MSSQL names are mixed case.
            int fillFactor = FillFactorGroup.DEFAULT.getValue();
            if (DBUtil.isPostgreSQL(connection)) {
                DBUtil.createOrAlterTable(connection, UPGRADE_SCRIPTS_TABLE_NAME,
                        Pair.create("executedscript", String.format("character varying(100) primary key with (fillfactor = %d)", fillFactor)),
                        Pair.create("executiondate", "timestamp without time zone"),
                        Pair.create("buildnumber", "character varying(100)")
                );
            } else {
                DBUtil.createOrAlterTable(connection, UPGRADE_SCRIPTS_TABLE_NAME,
                        Pair.create("ExecutedScript", String.format("varchar(100) primary key with (fillfactor = %d)", fillFactor)),
                        Pair.create("ExecutionDate", "datetime"),
                        Pair.create("BuildNumber", "varchar(100)")
                );
            }

            // The RestoTemp table is emptied on every start that has writes enabled, before any
            // script runs.
            clearTempTable(connection);
        }

        // IDs are checked for uniqueness before any matching, because scripts are tied to recorded
        // rows only by ID.
        upgradeScriptsConfiguration.validateIdUniqueness();

        // A fresh database gets a row for every configured script, so nothing is pending and the
        // schema is built directly from the mappings. The recorded check is needed because
        // executedscript is the primary key, and a second insert of an ID already present would
        // fail.
        if (freshDBCreated && dbWrite) {
            // Rows left by an earlier start that stopped before the first entity was saved stay.
            List<String> recorded = new QueryBuilder("SELECT ExecutedScript FROM UpgradeScripts").selectResultList(connection);
            for (UpgradeScript script : upgradeScriptsConfiguration.getUpgradeScripts()) {
                if (!recorded.contains(script.getId())) {
                    insertScriptInfo(connection, script);
                }
            }
        }

        // The IDs are read again after the fresh-database inserts, so those rows count as executed
        // too.
        List<String> scriptIds = new QueryBuilder("SELECT ExecutedScript FROM UpgradeScripts").selectResultList(connection);
        executedScripts.addAll(scriptIds);

        // Matching uses List.contains on IDs and keeps configuration order. For example,
        // configured A, B, C with rows for A and C leaves [B] pending.
        for (UpgradeScript script : upgradeScriptsConfiguration.getUpgradeScripts()) {
            if (!executedScripts.contains(script.getId())) {
                notExecutedScripts.add(script);
            }
        }

        // The migration script is held apart. It is never added to the pending list and never gets
        // a row from insertScriptInfo.
        migrationScript = upgradeScriptsConfiguration.getMigrationScript();
    }

    /**
     * Deletes every row of the temp table when the table exists. An SQLException is rethrown, so
     * startup falls into the retry handling.
     */
    private static void clearTempTable(Connection connection) {
        if (DBUtil.tableExists(connection, RestoTemp.TABLE_NAME)) {

            try (
                    PreparedStatement ps = connection.prepareStatement(String.format("DELETE FROM %s", RestoTemp.TABLE_NAME))
            ) {
                ps.execute();
            } catch (final SQLException e) {
                throw RestoException.rethrow(e);
            }
        }
    }

    public boolean isFreshDBCreated() {
        return freshDBCreated;
    }

    /**
     * Процесс выглядит следующим образом:
     *      1. Создаём базу если ее нет
     *      2. SYS: проверяем версии
     *      3. SYS: проверяем таблицу скриптов скриптов
     *      4. USER: создаём таблицы
     *      5. USER: запускаем скрипты которые следует запустить ДО обновления схемы hibernate
     *      6. USER: запускаем скрипты которые следует запустить ПОСЛЕ создания таблиц
     *      7. USER: drop неиспользуемых элементов схемы
     *      8. USER: построение всех представлений
     */
    public void createOrUpgradeDatabase() {
        // This call connects, locks and fills the script lists. In read-only mode any pending
        // script is fatal. Otherwise the method returns before backup, schema work, locale, vendor
        // and views.
        initializeDbAndUpgradeScripts();

        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        if (!properties.isDbWriteEnabled()) {
            if (isUpgradeNeeded()) {
                throw RestoException.format("Database needs upgrade but we are in read only mode! Pending scripts: %s", notExecutedScripts);
            }
            LOG.info("There are no pending upgrade scripts. Skipping rest of database upgrade: we are in read-only mode.");
            return;
        }


        // Проверка создания бэкапа перед накатом скриптов
        if (isUpgradeNeeded() && SqlBackupHelper.isEnableAutobackups() && properties.isDbBackupBeforeUpgrade()) {
            try {
                LOG.info("Performing db backup before upgrade");
                DBMaintenanceService.manualBackupNow();
            } catch (final Exception e) {
                throw RestoException.wrap(e).format("Failed to backup database");
            }
        }

        // Обновление/миграция данных через скрипты,
        // которые выполняются до инициализации таблиц через hibernate.
        LOG.debug("runUpgradeScriptsAfterDbInit");
        // Pending scripts run before Hibernate changes any table, so they see the schema as it was
        // stored.
        runUpgradeScriptsAfterDbInit();

        final boolean autoupgradeDb = properties.isAutoupgradeDb();
        // This list is filled inside the first autocommit block but only used in the last one.
        // Drops therefore wait until after runUpgradeScriptsAfterSchemaInit, and those scripts
        // still see tables and columns that are about to be removed.
        final List<DdlInfo> dropScripts = new ArrayList<>();
        DBUtil.runInAutoCommitModeUnchecked(RestoDataSource.USER_CONNECTION, connection -> {
            // A fresh database gets a full create. No drop list is collected and there is no index
            // cleanup.
            if (freshDBCreated) {
                createTables(connection);
            } else {
                if (!autoupgradeDb) {
                    LOG.error.stacktrace(RestoException.format("Database schema upgrade is disabled! Please remove option autoupgrade-db=false from your resto.properties or replace it with db-skip-create-indexes, db-skip-delete-indexes as required"));
                }
                // With autoupgrade off, only an error is logged. If scripts are pending, the
                // schema update still runs. Unused-index cleanup needs both autoupgrade and
                // db-create-indexes.
                if (autoupgradeDb || isUpgradeNeeded()) {
                    if (autoupgradeDb && RestoServiceLocator.get(RestoProperties.class).isDbCreateIndexes()) {
                        dropUnusedIndexes(connection);
                    }

                    dropScripts.addAll(updateHibernateSchema(connection));
                    // Transaction sums are recalculated whenever the update branch runs, even when
                    // it found nothing to change.
                    TransactionsSumSessionInitializer.calculateSummarizedTransactions();
                }
            }
        });

        // These steps run in a Hibernate session after the schema exists, so DBVersion and
        // DbShrinkInfo are mapped tables by now.
        HibernateSession.exec(() -> {
            // Выставляем версию БД
            revisionDao.initDbVersion();
            initDbShrinkInfo();
        });

        // Получаем локаль БД и, если отсутствует,
        // сохраняем туда локаль
        DbLocaleAccessor dbLocaleAccessor = RestoServiceLocator.get(DbLocaleAccessor.class);
        dbLocaleAccessor.updateDbLocaleIfEmpty();

        // Runs after initDbVersion, and the UPDATE only touches rows whose vendor is null or
        // different.
        updateDbVendorIfNecessary();

        // Обновление/миграция данных через скрипты,
        // которые выполняются после инициализации таблиц через hibernate
        LOG.debug("runUpgradeScriptsAfterSchemaInit");
        // The subclass hook sees the new tables and columns, but none of the drops collected
        // above.
        runUpgradeScriptsAfterSchemaInit();

        // Collected drops run only with autoupgrade on, so with it off they are never applied.
        // Views are generated last, after the drops.
        DBUtil.runInAutoCommitModeUnchecked(RestoDataSource.USER_CONNECTION, conn -> {
            if (autoupgradeDb) {
                dropUnusedDatabaseSchema(conn, dropScripts);
            }

            if (properties.isDbGenerateViews()) {
                generateEntityViews(conn);
            }
        });

        // Запуск переиндексации при старте
        if (properties.isDbIndexesRebuildOnStart()) {
            LOG.debug("Rebuilding indexes on server start...");
            DbMaintenanceTasks.runDbMaintenanceTask(DbMaintenanceTasks.createRebuildIndexesTaskOnStart());
        }
    }

    /**
     * Проверяем наличие в БД необходимой информации
     */
    private static void initDbShrinkInfo() {
        // Guarantees a DbShrinkInfo row. A default instance is saved only when the query finds
        // none, which makes repeated starts idempotent. It must run inside HibernateSession.exec,
        // which supplies the session used by save.
        final DbShrinkInfo lastShrinkTime = TypedCriteria
                .forClass(DbShrinkInfo.class)
                .uniqueResult();

        if (null == lastShrinkTime) {
            DbShrinkInfo dbShrinkInfo = new DbShrinkInfo();
            HibernateSession.get().save(dbShrinkInfo);

            LOG.debug(String.format("Creating new %s in DB", dbShrinkInfo));
        }

    }

    /**
     * Создаём базу если её нет и инициализируем список скриптов обновления
     *
     */
    private void initializeDbAndUpgradeScripts() {
        // Each pass repeats the whole chain: create or attach, lock, version check, edition check,
        // functions and script list. The loop exits on success, on interruption, when
        // RuntimeManager reports the server is no longer working, on LocaleMismatchException, or
        // on any error when retry is disabled.
        while (true) {
            RestoServiceLocator.get(RuntimeManager.class).assertWorking();

            // Thread.interrupted also clears the flag. The exception thrown here is what ends the
            // loop for an interrupted thread.
            if (Thread.interrupted()) {
                throw RestoException.format("Cannot connect: thread interrupted");
            }

            try {
                createDBIfNotExists();
                DBUtil.runInAutoCommitMode(RestoDataSource.USER_CONNECTION, connection -> {
                    checkDbEdition(connection);

                    // Проверяем наличие требуемых функций
                    initializeFunctionsIfNeeded(connection);
                    checkFunctionsIfNeeded(connection);

                    initializeUpgradeScripts(connection);
                });
                return;
            } catch (LocaleMismatchException e) {
                throw RestoException.rethrow(e);
            }  catch (Exception e) {
                // Every other exception is retried after RECONNECT_PERIOD_MS when
                // reconnect-at-startup is on. That includes edition mismatches and version errors,
                // not only connection failures.
                if (RestoServiceLocator.get(RestoProperties.class).isReconnectAtStartup()) {
                    tryToSleepBeforeReconnect(e);
                } else {
                    throw RestoException.wrap(e).format("Database connection error. Retrying is disabled: trying-to-connect-at-startup=false");
                }
            }

        }
    }

    /**
     * Logs the cause and sleeps. An interruption during the sleep becomes a RestoException, which
     * escapes the startup loop.
     */
    private void tryToSleepBeforeReconnect(Throwable e) {
        try {
            LOG.warn.format(e, "Database connection error. Next try in %d ms.", RECONNECT_PERIOD_MS);
            Thread.sleep(RECONNECT_PERIOD_MS);
        } catch (InterruptedException interruptedException) {
            throw RestoException.wrap(interruptedException).format("Interrupted");
        }
    }

    /**
     * IndexesHelper fills dropScripts, and only that list is executed here, before
     * updateHibernateSchema generates its own statements.
     */
    private void dropUnusedIndexes(@NotNull Connection connection) {
        final Dialect dialect = hibernateConfiguration.getMetadata().getDatabase().getDialect();
        final SqlStringGenerationContext context = hibernateConfiguration
                .getSessionFactoryImplementor()
                .getSqlStringGenerationContext();

        final List<DdlInfo> dropScripts = Lists.newArrayList();

        IndexesHelper.getIndexesUpgradeScript(
                hibernateConfiguration.getMetadata(),
                hibernateConfiguration.getTableMappings(),
                hibernateConfiguration.getTableFillFactors(),
                dialect,
                context,
                connection,
                RestoServiceLocator.get(RestoProperties.class).isDbForceApplicationDefinedFillfactor(),
                dropScripts
        );

        if (!dropScripts.isEmpty()) {
            LOG.info("Dropping unused indexes");

            // The warning is informational only. For example, 11 drop statements log it and all 11
            // still run.
            if (dropScripts.size() > 10) {
                LOG.warn.format("Large count of unused indexes: %d", dropScripts.size());
            }

            executeSchemaChangeScripts(connection, dropScripts);
        }
    }

    /**
     * The null drop list means nothing is collected for later dropping on a fresh database.
     */
    private void createTables(@NotNull Connection connection) {
        LOG.info("Creating hibernate database schema");

        final List<DdlInfo> sqlDdls = hibernateConfiguration.generateUpdateScript(
                connection, null);

        executeSchemaChangeScripts(connection, sqlDdls);
    }

    /**
     * Updates/creates hibernate database schema to match entity mappings
     */
    public List<DdlInfo> updateHibernateSchema(@NotNull Connection connection) {
        // generateUpdateScript appends drop statements to this list. The list is returned so
        // createOrUpgradeDatabase can run it after the post-schema scripts.
        final List<DdlInfo> dropScripts = Lists.newArrayList();

        // Восстановление регистра имён таблиц для MSSQL
        if (!DBUtil.isPostgreSQL(connection)) {
            final List<DdlInfo> restoreCaseScripts = hibernateConfiguration.generateRestoreTableNamesCaseScripts(connection);
            if (!restoreCaseScripts.isEmpty()) {
                executeSchemaChangeScripts(connection, restoreCaseScripts);
            }
        }

        final List<DdlInfo> updateScripts = hibernateConfiguration.generateUpdateScript(connection, dropScripts);

        // Reports up-to-date only when both lists are empty. With only drops pending,
        // executeSchemaChangeScripts gets an empty list and fires its event with a count of 0.
        if (updateScripts.isEmpty() && dropScripts.isEmpty()) {
            LOG.info("Database schema is already up-to-date, nothing was found to update");
        } else {
            LOG.info("Updating database schema");

            executeSchemaChangeScripts(connection, updateScripts);
        }
        return dropScripts;
    }

    /**
     * Удаляем из БД неиспользуемые элементы схемы
     *
     * @param connection выделенный коннект
     * @param dropScripts скрипты удаления
     */
    private void dropUnusedDatabaseSchema(@NotNull Connection connection,
                                          List<DdlInfo> dropScripts) {
        // The list is the one returned by updateHibernateSchema. An empty list only logs.
        if (dropScripts.isEmpty()) {
            LOG.info("Database schema does not contain unused elements, nothing was found to drop");
        } else {
            LOG.info("Dropping unused database elements");

            executeSchemaChangeScripts(connection, dropScripts);
        }
    }

    /**
     * Генерация view для сущностей
     *
     * @param connection выделенный коннект
     */
    private void generateEntityViews(Connection connection) {
        // Views cover every registered PersistedEntity subclass, and the dialect comes from the
        // configured vendor.
        ClassesRegistry classesRegistry = RestoServiceLocator.get(ClassesRegistry.class);
        Set<Class<? extends PersistedEntity>> persistedEntityClasses = classesRegistry.getSubClasses(PersistedEntity.class);

        final Dialect dialect = RestoServiceLocator.get(RestoProperties.class).getDbVendorDialect();

        List<DdlInfo> viewsScripts = new EntityViewGenerator(dialect, persistedEntityClasses).generateViews();
        executeSchemaChangeScripts(connection, viewsScripts);
    }

    private void executeSchemaChangeScripts(Connection connection, List<DdlInfo> ddlSQLs) {
        // The event is fired before any statement runs, with the full count including statements
        // that will be skipped.
        dbLockManager.fireSystemEvent(SystemEventType.DB_UPGRADE_SCHEMA, String.format("Executing schema change statements: %d total", ddlSQLs.size()));

        // JdbcTemplate runs every statement on the caller's connection. SingleConnectionDataSource
        // leaves that connection open when the template releases it, so closing stays with the
        // caller's block.
        SingleConnectionDataSource dataSource = new SingleConnectionDataSource(connection, false);

        final JdbcTemplate template = new JdbcTemplate(dataSource);

        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);

        boolean switchToBulkLogged = false;
        // Masking is computed once and used both for the bulk-logged decision and for execution.
        final List<Pair<DdlInfo, String>> ddlsToMask = mapDdlsToMask(ddlSQLs);

        // The bulk-logged switch is only considered on MSSQL with create-indexes on, a FULL
        // recovery model, database alteration and recovery-model changes allowed, and at least one
        // statement that will actually run.
        if (!DBUtil.isPostgreSQL(connection) &&
                restoProperties.isDbCreateIndexes() &&
                "FULL".equals(
                        SqlBackupHelper.getDbRecoveryModel(connection, RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName())
                ) &&
                restoProperties.isDbAlterDatabaseEnabled() &&
                restoProperties.isAllowChangeRecoveryModel() &&
                ddlsToMask.stream().map(Pair::getSecond).anyMatch(Objects::isNull)
        ) {
            // The switch happens only when a statement that will run names one of these tables,
            // compared as exact strings. For example, an unmasked DDL on itemsaleevent triggers
            // it.
            final Set<String> bigTableNames = new LinkedHashSet<>(Arrays.asList(
                    "orderpaymentevent",
                    "itemsaleevent",
                    "accountingtransaction",
                    "usereventattribute"
            ));

            switchToBulkLogged = ddlsToMask.stream()
                    .filter(pair -> pair.getSecond() == null)
                    .map(Pair::getFirstStrict)
                    .map(DdlInfo::getTableName)
                    .filter(Objects::nonNull)
                    .anyMatch(bigTableNames::contains);

        }

        // All statements run in the bulk-logged model, and then a backup is scheduled for start.
        if (switchToBulkLogged) {
            SqlBackupHelper.runInBulkLoggedRecoveryModel(connection, RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName(), () -> execute(template, ddlsToMask));
            DatabaseTasksTimer.INSTANCE.scheduleBackupAtStart();
        } else {
            execute(template, ddlsToMask);
        }
    }

    /**
     * выполняет разбивку скриптов на требующие или не требующие маскировки
     *
     * @param ddlSQLs список скриптов
     * @return пары скрипт-результат матчинга или null
     */
    @NotNull
    private static List<Pair<DdlInfo, String>> mapDdlsToMask(@NotNull List<DdlInfo> ddlSQLs) {
        // Each DDL is paired with the pattern it matched. A null second element means the
        // statement runs, and a non-null one means it is skipped and logged with that pattern.
        // Input order and size are kept.
        final List<Pair<DdlInfo, String>> ddlsToMask = new ArrayList<>(ddlSQLs.size());
        final boolean createIndexes = RestoServiceLocator.get(RestoProperties.class).isDbCreateIndexes();
        final List<String> skipCreate = RestoServiceLocator.get(RestoProperties.class).getDbSkipCreateIndexes();
        final List<String> skipDelete = RestoServiceLocator.get(RestoProperties.class).getDbSkipDeleteIndexes();

        ddlSQLs.forEach(ddlInfo -> ddlsToMask.add(Pair.create(
                ddlInfo,
                ddlInfo.matchesAny(createIndexes, skipCreate, skipDelete)
        )));
        return ddlsToMask;
    }

    private void execute(@NotNull final JdbcTemplate template,
                         @NotNull final List<Pair<DdlInfo, String>> ddlsToMask) {
        // Holds the names of indexes dropped successfully in this call. A later transient failure
        // on a statement with the same index name becomes a warning instead of an error.
        final Set<String> deletedIndexNames = new LinkedHashSet<>();
        int i = 0;

        for (Pair<DdlInfo, String> ddlEntry : ddlsToMask) {
            // The counter is 1-based for the progress text. For example, the third of 120
            // statements logs (003/120).
            i++;
            final DdlInfo ddlInfo = ddlEntry.getFirstStrict();
            final String ddlSQL = ddlInfo.getDdl();
            if (ddlEntry.getSecond() == null) {
                LOG.info.format("Executing schema change statement (%03d/%03d): %s", i, ddlsToMask.size(), ddlSQL);

                // Checked before each statement, so a shutdown stops the run between statements
                // rather than inside one.
                RestoServiceLocator.get(RuntimeManager.class).assertWorking();

                try {
                    template.update(ddlSQL);

                    if (ddlInfo.isDropIndex()) {
                        deletedIndexNames.add(ddlInfo.getIndexName());
                    }
                } catch (BadSqlGrammarException e) {
                    String message = e.getMessage().toLowerCase(Locale.ROOT);
                    if (message.contains("boolean")) {
                        tryConvertFieldToBoolean(template, e);
                    } else {
                        throw RestoException.rethrow(e);
                    }
                } catch (TransientDataAccessResourceException e) {
                    if ((e.getMessage().toLowerCase(Locale.ROOT).contains(" is not a constraint")
                            && ddlSQL.toLowerCase(Locale.ROOT).contains("drop constraint"))
                            || deletedIndexNames.contains(ddlInfo.getIndexName())) {
                        LOG.warn.format(e, "Cannot drop constraint. Following schema change statements may fail");
                    } else {
                        throw RestoException.rethrow(e);
                    }
                } catch (Exception e) {
                    if (e.getMessage().toLowerCase(Locale.ROOT).contains("an explicit drop index is not allowed on index")) {
                        tryDropConstraint(template, ddlSQL, e);
                    } else {
                        throw RestoException.rethrow(e);
                    }
                }
            } else {
                // Skipped statements are logged with the matching pattern and collected for
                // logSkippedDdls.
                LOG.info.format("NOT executing schema change statement (%03d/%03d) (matches '%s'): %s",
                        i, ddlsToMask.size(), ddlEntry.getSecond(), ddlSQL);
                skippedDdls.add(ddlInfo);
            }
        }
    }

    /**
     * "drop index" is 10 characters, so the text after it is the qualified name. For example,
     * "drop index orders.ix_orders_date" gives orders.ix_orders_date, normalized by toSafeCase and
     * split into table orders and constraint ix_orders_date. Anything that does not split into
     * exactly two parts rethrows the original wrapped in RuntimeException.
     */
    private static void tryDropConstraint(JdbcTemplate template, String ddlSQL, Exception e) {
        int dropIndex = ddlSQL.toLowerCase(Locale.ROOT).indexOf("drop index");
        String tableAndIndexName = DBUtil.toSafeCase(ddlSQL.substring(dropIndex + 10).trim());
        String[] split = tableAndIndexName.split("\\.");
        if (split.length == 2) {
            LOG.info.format("Trying to drop constraint %s", tableAndIndexName);
            template.execute("ALTER TABLE " + split[0] + " DROP CONSTRAINT " + split[1]);
        } else {
            throw new RuntimeException(e);
        }
    }

    /**
     * Table and column are taken from the third and sixth space-separated tokens. For example,
     * "alter table orders alter column paid type boolean" gives orders and paid. The default is
     * dropped first, then CASE maps 0 to false, 1 to true and NULL to NULL. Any other value
     * becomes NULL because the CASE has no ELSE.
     */
    private static void tryConvertFieldToBoolean(JdbcTemplate template, BadSqlGrammarException e) {
        String sql = e.getSql();

        String[] parts = sql.split(" ");
        String tableName = parts[2];
        String columnName = parts[5];

        LOG.info.format("Trying to convert int to boolean for %s.%s", tableName, columnName);
        String dropDefault = String.format("ALTER TABLE %s ALTER %s DROP DEFAULT", tableName, columnName);
        LOG.debug.format("Drop default value statement: %s", dropDefault);
        template.update(dropDefault);

        String convertSql = String.format(
                "ALTER TABLE %s ALTER %s TYPE BOOL USING CASE WHEN %s = 0 THEN FALSE WHEN %s = 1 THEN TRUE WHEN %s IS NULL THEN NULL END",
                tableName, columnName, columnName, columnName, columnName);
        LOG.debug.format("Convert values statement: %s", convertSql);
        template.update(convertSql);
    }

    /**
     * Does nothing without skipped statements. Only MSSQL and PostgreSQL get a delimiter, and
     * other vendors throw.
     */
    public void logSkippedDdls() {
        if (!skippedDdls.isEmpty()) {
            final String delimiter;
            switch (RestoServiceLocator.get(RestoProperties.class).getDbVendor()) {
                case MSSQL:
                    delimiter = String.format(";%nGO%n");
                    break;
                case POSTGRES:
                    delimiter = String.format(";%nCOMMIT;%n");
                    break;
                default:
                    throw RestoException.format("DbVendor not supported: %s", RestoServiceLocator.get(RestoProperties.class).getDbVendor());
            }
            // The delimiter is also the suffix, so every statement ends with it. For example, two
            // MSSQL statements A and B give "A;", GO, "B;", GO on separate lines, using the
            // platform line separator.
            final String sqls = skippedDdls
                    .stream()
                    .map(DdlInfo::getDdl)
                    .collect(Collectors.joining(
                            delimiter,
                            "",
                            delimiter
                    ));

            // With create-indexes on, the skips came from the explicit lists and are logged at
            // info. Otherwise a warning is logged with an exception whose message carries the
            // explanation, the SQL, the summary again and the explanation again, while the log
            // line is only the short summary.
            if (RestoServiceLocator.get(RestoProperties.class).isDbCreateIndexes()) {
                LOG.info.format("NOTICE: %d schema change statements were not executed due to your settings: db-skip-create-indexes=%s, db-skip-delete-indexes=%s%n%n%s",
                        skippedDdls.size(),
                        RestoServiceLocator.get(RestoProperties.class).getDbSkipCreateIndexes(),
                        RestoServiceLocator.get(RestoProperties.class).getDbSkipDeleteIndexes(),
                        sqls
                );
            } else {
                final String notExecutedFormat = "WARNING: %d schema change statements were NOT executed due to your settings: db-create-indexes=false%s";
                final String explanation = String.format("It may affect (ruin) performance of RestoServer. Please replace this option with explicit lists of your custom indexes%n" +
                        "using new properties: db-skip-create-indexes, db-skip-delete-indexes, or simply remove it.");
                RestoException e = RestoException
                        .format(notExecutedFormat,
                                skippedDdls.size(),
                                String.format(".%n%s%n%n%s%n%s.%n%s",
                                        explanation, sqls, String.format(notExecutedFormat, skippedDdls.size(), ""), explanation)
                        );

                LOG.warn.format(e, notExecutedFormat, skippedDdls.size(), "");
            }
        }
    }

    public void logCustomTables() {
        // The declared set is the mapping keys plus three configuration tables normalized by
        // toSafeCase. TreeSet keeps it sorted for lookups.
        final Set<String> declaredTableNamesLowerCased = new TreeSet<>(hibernateConfiguration.getTableMappings().keySet());

        // conf tables
        declaredTableNamesLowerCased.add(DBUtil.toSafeCase(UPGRADE_SCRIPTS_TABLE_NAME));
        declaredTableNamesLowerCased.add(DBUtil.toSafeCase("DBLock"));
        declaredTableNamesLowerCased.add(DBUtil.toSafeCase("QueryRewriteRule"));

        // Parent table names are keyed by table name. The lookup below uses the trimmed name as
        // returned, without case normalization.
        final Multimap<String, String> allParentTableNames = DBUtil.callReadonlyUnchecked(RestoDataSource.USER_CONNECTION, DBUtil::getTablesParents);

        final List<JdbcTableMetadata> existingUserTables = DBUtil.callReadonlyUnchecked(RestoDataSource.USER_CONNECTION, DBUtil::getExistingUserTables);

        for (JdbcTableMetadata existingTable : existingUserTables) {
            String tableName = StringUtils.trimToEmpty(existingTable.getTable());
            Collection<String> parentTableNamesLowerCased = allParentTableNames.get(tableName);
            // Parents are lower-cased for comparison. An empty collection becomes null, meaning no
            // parent can vouch for the table.
            parentTableNamesLowerCased = CollectionUtils.isEmpty(parentTableNamesLowerCased) ? null :
                    parentTableNamesLowerCased.stream().map(String::toLowerCase).collect(Collectors.toList());

            // A table is reported only when neither it nor any of its parents is declared. For
            // example, a child of a mapped table is not reported. This only logs, and nothing is
            // dropped.
            if (!declaredTableNamesLowerCased.contains(DBUtil.toSafeCase(tableName))
                    && (parentTableNamesLowerCased == null || Collections.disjoint(declaredTableNamesLowerCased, parentTableNamesLowerCased))
            ) {
                LOG.warn.format("WARNING: database contains custom/old/backup table: %s %s.%s",
                        existingTable.getType(), existingTable.getSchema(), existingTable.getTable());
            }
        }
    }

    /**
     *     Обновление/миграция данных через скрипты,
     *     которые выполняются до инициализации таблиц через hibernate.
     */
    protected void runUpgradeScriptsAfterDbInit(){
        // The base step just delegates to upgradeDbIfNeedZeroStep. Being protected, it can be
        // overridden.
        LOG.debug("runUpgradeScriptsAfterDbInit");
        upgradeDbIfNeedZeroStep();
    }

    /**
     * выполняется после обновления схемы hibernate
     */
    protected abstract void runUpgradeScriptsAfterSchemaInit();

    /**
     * по окончании инициализации сервера
     */
    public abstract void runUpgradeScriptsAfterServerInitialization();

    /**
     * The database name is parsed from the user connection URL by the configured vendor. The
     * result becomes freshDBCreated.
     */
    public void createDBIfNotExists() {
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        DbVendor dbVendor = restoProperties.getDbVendor();
        String userConnectionUrl = restoProperties.getDbUserConnectionUrl();
        freshDBCreated = createAndInitializeDBIfNotExists(dbVendor.getDbName(userConnectionUrl));
    }

    public boolean isUpgradeNeeded() {
        return !notExecutedScripts.isEmpty();
    }

    /**
     * True when any pending script is an OldUpgradeScript. Such scripts get no row from the runner
     * in upgradeDbIfNeedZeroStep.
     */
    public boolean isAnyOldUpgradeScriptsToBeRun() {
        return notExecutedScripts.stream().anyMatch(script -> script instanceof OldUpgradeScript);
    }

    /**
     * After this, isUpgradeNeeded is false and assertDatabaseIsUpToDate passes. executedScripts is
     * left unchanged.
     */
    protected void clearNotExecutedScripts() {
        notExecutedScripts.clear();
    }

    /**
     * Writes one row per script ID, with the current time and the internal build version. The ID
     * is the primary key, so inserting the same ID twice fails.
     */
    protected void insertScriptInfo(Connection connection, UpgradeScript script) {
        String query = "insert into UpgradeScripts (executedscript, executiondate, buildnumber) values (?, ?, ?)";
        DBUtil.prepareAndExecute(connection, query, script.getId(), new Date(), Version.getCurrentVersion().getInternalVersion());
    }

    /**
     * Throws an IllegalStateException-style error listing every pending script when any remain.
     */
    public void assertDatabaseIsUpToDate() {
        if (!notExecutedScripts.isEmpty()) {
            throw Exceptions.illegalState("Some upgrade scripts were not executed: %s", notExecutedScripts);
        }
    }

    /**
     * Nothing happens without pending scripts. The edition is read on a separate read-only
     * connection, and NEW_OR_UNKNOWN only warns. The migration script runs before the pending
     * ones.
     */
    protected void upgradeDbIfNeedZeroStep() {
        if (isUpgradeNeeded()) {
            String editionName = DBUtil.callReadonlyUnchecked(RestoDataSource.USER_CONNECTION, UpgradeManager::getEditionFromDB);
            if (EditionType.REPLICATING_RMS_NEW_OR_UNKNOWN.getEditionName().equals(editionName)) {
                LOG.warn.stacktrace(RestoException.format("Trying to upgrade database in state %s. If upgrade fails, " +
                        "you should backup and delete database and start over again",
                        EditionType.REPLICATING_RMS_NEW_OR_UNKNOWN.getEditionName()));
            }

            if (migrationScript != null) {
                migrateData(new DefaultUpgradeScriptRunner("migrateStep"));
            }

            // The count in the event is the number of pending scripts before any of them runs.
            dbLockManager.fireSystemEvent(SystemEventType.DB_UPGRADE_SCRIPTS, String.format("Executing upgrade scripts: %d total", notExecutedScripts.size()));

            // Each script that is not an OldUpgradeScript gets its row inserted right after it
            // runs, on the connection from that script's context.
            upgradeData(new DefaultUpgradeScriptRunner("defaultStep") {
                @Override
                protected void afterScriptExecuted(UpgradeScript upgradeScript, UpgradeScriptContext context) {
                    super.afterScriptExecuted(upgradeScript, context);
                    if (!(upgradeScript instanceof OldUpgradeScript)) {
                        insertScriptInfo(context.getConnection(), upgradeScript);
                    }
                }
            });
        }
    }

    /**
     * The vendor name comes from the properties. Rows that already match are excluded by the WHERE
     * clause, so a steady state updates 0 rows and logs nothing.
     */
    private void updateDbVendorIfNecessary() {
        final String currentDbVendor = RestoServiceLocator.get(RestoProperties.class).getDbVendor().getName();

        int updateCount = DBUtil.callInAutoCommitModeUnchecked(RestoDataSource.USER_CONNECTION,
                connection -> DBUtil.execute(connection,
                        String.format("UPDATE DBVersion SET dbVendor = '%s' WHERE dbVendor is null OR dbVendor != '%s'",
                                currentDbVendor, currentDbVendor)
                ));
        if (updateCount > 0) {
            LOG.info.format("dbVendor was saved in DBVersion: %s", currentDbVendor);
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void migrateData(@NotNull UpgradeScriptRunner upgradeScriptRunner) {
        // The single migration script is run as a one-element list. Its runner does not record it
        // in UpgradeScripts.
        upgradeScriptRunner.runScripts(Lists.newArrayList(migrationScript));
    }

    @SuppressWarnings("WeakerAccess")
    protected void upgradeData(@NotNull UpgradeScriptRunner upgradeScriptRunner) {
        // The runner receives the pending list field itself.
        upgradeScriptRunner.runScripts(notExecutedScripts);
    }

    /**
     * The master connection is closed by try-with-resources. An existing non-empty database is
     * locked, version-checked and configured. Otherwise new-db-enabled is required, the database
     * is created or attached, then locked and configured. Every exception is rethrown, so the
     * startup loop can retry.
     */
    public boolean createAndInitializeDBIfNotExists(String databaseName) {
        SQLServerConnectionProperties props=RestoServiceLocator.get(SQLServerConnectionProperties.class);
        try (
                    Connection masterConnection = props.createMasterConnection()
        ) {
            LOG.info.format("Resto database url: %s", DbVendor.getMaskedUrl(props.getUserConnectionUrl()));
            boolean dbExists = SqlServerHelper.dbExists(masterConnection, databaseName);
            LOG.info.format("SQL Server database found: %s", dbExists);

            boolean isNewOrEmpty;

            // A database whose entity table exists but has no rows counts as empty, so it takes
            // the creation path with dbExists true.
            if (dbExists && !isEmptyDatabase(masterConnection, databaseName)) {
                lockDatabase();
                validateAndUpdateVersion();
                setupDatabaseProperties(masterConnection, databaseName);
                isNewOrEmpty = false;
            } else {
                if (dbExists) {
                    LOG.info.format("Found empty database %s", databaseName);
                }

                if (!RestoServiceLocator.get(RestoProperties.class).isNewDbEnabled()) {
                    throw RestoException.format("Database not found and new-db-enabled=false. Url: %s", DbVendor.getMaskedUrl(props.getUserConnectionUrl()));
                }

                // The lock is taken only after creation, attach or restore, because the lock
                // tables live in that database.
                isNewOrEmpty = createAndInitializeDatabase(databaseName, masterConnection, dbExists);
                lockDatabase();
                setupDatabaseProperties(masterConnection, databaseName);
            }

            // New or empty databases skip the locale check, since they have no stored locale to
            // compare.
            if (!isNewOrEmpty) {
                LocaleAccessor localeAccessor = RestoServiceLocator.get(LocaleAccessor.class);
                localeAccessor.checkLocale();
            }

            return isNewOrEmpty;
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Works on the monitoring connection in three steps: initialize the lock manager, fire
     * SERVER_STARTING, then acquire the global lock.
     */
    public void lockDatabase() {
        if (RestoServiceLocator.get(RestoProperties.class).isDbGlobalLockEnabled()) {
            DBUtil.runInAutoCommitModeUnchecked(RestoDataSource.MONITORING_CONNECTION, connection -> {
                dbLockManager.initialize(connection);
                dbLockManager.fireSystemEvent(SystemEventType.SERVER_STARTING);
                dbLockManager.acquireLock(connection, PredefinedGuids.DB_LOCK_GLOBAL.getId());
            });

            // The startup loop can call this on every retry. The flag makes sure only one release
            // listener is registered.
            if (!lockReleaseListenerAdded) {
                lockReleaseListenerAdded = true;
                // At shutdown the global lock is released on the monitoring connection and
                // SERVER_STOPPED is fired. Failures are only logged, so shutdown continues.
                RestoServiceLocator.get(RuntimeManager.class).addShutdownListener(() -> {
                    try {
                        ShutdownLogHelper.logShutdown("Releasing global lock to db");
                        DBUtil.runInAutoCommitMode(RestoDataSource.MONITORING_CONNECTION,
                                connection -> dbLockManager.releaseLock(connection, PredefinedGuids.DB_LOCK_GLOBAL.getId()));
                        dbLockManager.fireSystemEvent(SystemEventType.SERVER_STOPPED);
                    } catch (Exception e) {
                        ShutdownLogHelper.logShutdown(e.toString());
                    }
                });
            }
        } else {
            // With locking disabled only a warning is logged, and the shutdown listener is never
            // registered.
            LOG.warn.format("Global db locking disabled: db-global-lock-enabled=false");

        }
    }

    /**
     * Runs only when both DBVersion and its serverVersion column exist. Otherwise it warns and
     * changes nothing.
     */
    public static void validateAndUpdateVersion() {
        DBUtil.runInAutoCommitModeUnchecked(RestoDataSource.USER_CONNECTION, userConnection -> {
            if (DBUtil.tableExists(userConnection, "DBVersion") && DBUtil.columnExists(userConnection, "DBVersion", "serverVersion")) {
                String oldVersion = new QueryBuilder("SELECT serverVersion FROM DBVersion")
                        .uniqueResult(userConnection, (String) null);

                if (oldVersion == null) {
                    LOG.warn.format("DBVersion object not found in database");
                } else {
                    LOG.debug.format("Version found in db: %s", oldVersion);
                    validateOldVersion(oldVersion);
                }

                String currentVersion = Version.getCurrentVersion().getLongDescription();
                // A differing or missing version is overwritten with the current long description
                // in every DBVersion row, before any upgrade script runs. validateOldVersion has
                // already thrown if the upgrade is not allowed.
                if (!currentVersion.equals(oldVersion)) {
                    LOG.info.format("Updating database version to current before upgrading database: %s to %s", oldVersion, currentVersion);
                    new QueryBuilder("UPDATE DBVersion SET serverVersion = ?", currentVersion).executeUpdate(userConnection);
                }
            } else {
                LOG.warn.format("DBVersion.serverVersion not found in database");
            }
        });
    }

    /**
     * A null or malformed stored version only warns, and startup continues. A database newer than
     * the server always fails. A database older at the VersionPart.MINOR level fails when
     * allow-upgrade-to-next-release-version is false.
     */
    private static void validateOldVersion(@Nullable String dbVersionLong) {
        final Version currentVersion = Version.getCurrentVersion();
        if (dbVersionLong == null || !Version.isValidLongDescription(dbVersionLong)) {
            // Игнорируем пустую или некорректную версию
            LOG.warn.stacktrace(RestoException.format("Ignoring empty or malformed version of the database: '%s'", dbVersionLong));
        } else {
            Version dbVersion = Version.fromLongDescription(dbVersionLong);
            if (dbVersion.compareTo(currentVersion) > 0) {
                throw RestoException.format("Version of the database: %s is higher than current version of the server: %s", dbVersionLong, currentVersion.getLongDescription());
            }

            final boolean allowUpgradeToNextReleaseVersion = RestoServiceLocator.get(RestoProperties.class).isAllowUpgradeToNextReleaseVersion();
            if (!allowUpgradeToNextReleaseVersion && dbVersion.compareTo(currentVersion, VersionPart.MINOR) < 0) {
                throw RestoException.format("Version of the database: %s is at least one release behind current version of the server: %s, and you have disabled database upgrade with allow-upgrade-to-next-release-version=false", dbVersionLong, currentVersion.getLongDescription());
            }
        }
    }

    /**
     * Returns whether the result should be treated as new: true after a plain creation, or after
     * attach or restore, whatever isEmptyDatabase reports.
     */
    public static boolean createAndInitializeDatabase(String databaseName, Connection masterConnection, boolean dbExists) {
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);

        final File mdfPath = getMDFFile(databaseName);
        final File ldfPath = getLDFFile(databaseName);

        if (restoProperties.getDbVendor() == DbVendor.MSSQL) {

            // Attaching existing files is only tried for a local server, and only when the
            // database is missing.
            boolean mssqlLocal = isDatabaseLocal(restoProperties);
            if (mssqlLocal) {
                if (!dbExists) {
                    String dbDataPath = restoProperties.getDbdataPath();
                    if (dbDataPath != null) {
                        FileUtil.checkedMakeDir(new File(dbDataPath));

                        // With both files present the database is attached. With only the MDF, or
                        // only the LDF, that file is passed to renameFileToSomeNew. Either way the
                        // method then continues to the demo and creation steps.
                        if ((mdfPath != null && mdfPath.exists()) || (ldfPath != null && ldfPath.exists())) {
                            if (mdfPath != null && mdfPath.exists()) {
                                if (ldfPath != null && ldfPath.exists()) {
                                    LOG.info.format("Found MDF and LDF files, attaching database");
                                    SqlServerHelper.attachDatabase(masterConnection, databaseName, mdfPath, ldfPath);
                                    return isEmptyDatabase(masterConnection, databaseName);
                                } else {
                                    LOG.warn.format("MDF file exists, but LDF not found, renaming first one");
                                    FileUtil.renameFileToSomeNew(mdfPath, mdfPath);
                                }
                            } else if (ldfPath != null) {
                                LOG.warn.format("LDF file exists, but MDF not found, renaming first one");
                                FileUtil.renameFileToSomeNew(ldfPath, ldfPath);
                            }
                        }
                    } else {
                        LOG.info.format("property dbdata-path is null, not attempting to attach existing MDF/LDF files");
                    }
                }
            } else {
                // For a remote server, local data files are never used, only reported.
                if (!dbExists) {
                    LOG.info.format("We are connecting to remote database server");
                    if ((mdfPath != null && mdfPath.exists())) {
                        LOG.warn.format("Ignoring existing local MDF file: %s", mdfPath);
                    }
                    if (ldfPath != null && ldfPath.exists()) {
                        LOG.warn.format("Ignoring existing local LDF file: %s", ldfPath);
                    }
                }
            }

            // The bak path comes from the demo property when set, otherwise from dbdata-path as
            // <name>.bak.
            final File databaseZipFile = getDemoDatabaseZipFile();
            final File databaseBakFile = getDemoDatabaseBakFile(databaseName);

            // Unzipping happens when demo is enabled, the zip exists and a bak path is known. It
            // is skipped if the bak is at least as new as the zip. For example, a zip modified
            // after the bak is unpacked over it.
            if (restoProperties.isDemoDbEnabled() && databaseZipFile.exists() && databaseBakFile != null) {
                LOG.info.format("Found demo database zip file: %s", databaseZipFile);

                if (databaseBakFile.exists() && databaseBakFile.lastModified() >= databaseZipFile.lastModified()) {
                    LOG.info.format("Demo database bak file already exists, will not unzip");
                } else {
                    if (databaseBakFile.exists()) {
                        LOG.info.format("Demo database bak file is out of date");
                    }

                    FileUtil.unpackZipOrGZip(databaseZipFile, databaseBakFile);
                }
            } else {
                // This message is also logged when demo is disabled or no bak path could be built.
                LOG.info.format("Demo database zip file not found: %s", databaseZipFile);
            }

            // A restore also needs MDF and LDF paths. It runs whether or not an empty database
            // already exists, and for remote hosts too.
            if (restoProperties.isDemoDbEnabled() && mdfPath != null && ldfPath != null && databaseBakFile != null && databaseBakFile.exists()) {
                LOG.info.format("Found demo database bak file: %s", databaseBakFile);
                if (!mssqlLocal) {
                    LOG.warn.format("Trying to restore database bak file on remote host. Please, copy bak file to MSSQL server host if this operation fails.");
                }

                SqlServerHelper.restoreDemoDatabaseBak(masterConnection, databaseName, databaseBakFile, mdfPath, ldfPath);
                return isEmptyDatabase(masterConnection, databaseName);
            } else {
                LOG.info.format("Demo database bak file not found: %s", databaseBakFile);
            }
        }

        // Non-MSSQL vendors arrive here directly. An existing empty database is not recreated, and
        // the result is always true.
        if (!dbExists) {
            SqlServerHelper.createNewDatabase(masterConnection, databaseName, mdfPath, ldfPath);
        }
        return true;
    }


    /**
     * The URL is lower-cased with spaces removed before the named-pipe test, so "NamedPipe = True"
     * matches. The host must be exactly localhost or 127.0.0.1.
     */
    public static boolean isDatabaseLocal(RestoProperties restoProperties) {
        return restoProperties.getDbUserConnectionUrl().toLowerCase(Locale.ROOT).replaceAll(" ", "").contains("namedpipe=true")
                || "localhost".equals(restoProperties.getSqlserverHost())
                || "127.0.0.1".equals(restoProperties.getSqlserverHost());
    }

    /**
     * When the entity table exists, emptiness means zero entity rows, whatever the table count.
     * Otherwise it means zero tables. PostgreSQL counts public tables of the named catalog on the
     * user connection, while MSSQL switches to the database with USE on the master connection.
     */
    public static boolean isEmptyDatabase(Connection masterConnection, String databaseName) {
        LOG.info.format("SQL Server database found: %s", databaseName);

        boolean postgreSQL = DBUtil.isPostgreSQL(masterConnection);
        Number count;
        if (postgreSQL) {
            QueryBuilder query = new QueryBuilder("SELECT COUNT(*) FROM information_schema.tables WHERE table_catalog = ? AND table_schema = 'public'", databaseName);
            count = DBUtil.callReadonlyUnchecked(RestoDataSource.USER_CONNECTION, userConnection -> query.uniqueResult(userConnection, 0L));
        } else {
            // MSSQL
            QueryBuilder query = new QueryBuilder(String.format("USE [%s]; SELECT COUNT(*) FROM information_schema.tables", databaseName));
            count = query.uniqueResult(masterConnection, 0L);
        }
        return DBUtil.callReadonlyUnchecked(RestoDataSource.USER_CONNECTION, userConnection -> {
            if (DBUtil.tableExists(userConnection, "entity")) {
                Number countEntity = new QueryBuilder("SELECT COUNT(*) FROM entity").uniqueResult(userConnection, 0L);
                return countEntity.longValue() == 0L;
            } else {
                return count.longValue() == 0L;
            }
        });
    }

    @Nullable
    public static File getDemoDatabaseBakFile(String databaseName) {
        // The explicit demo bak path wins. Otherwise the file is built under dbdata-path, and the
        // result is null when that path is unset.
        String bakPath = RestoServiceLocator.get(RestoProperties.class).getDemoDbBakPath();
        if (bakPath != null) {
            return new File(bakPath);
        } else {
            return getDBFile(RestoServiceLocator.get(RestoProperties.class).getDbdataPath(), databaseName + ".bak");
        }
    }

    /**
     * The LDF lives under dblog-path with the suffix "_log.ldf". For example, database resto gives
     * resto_log.ldf, or null when the path is unset.
     */
    @Nullable
    private static File getLDFFile(@NotNull String databaseName) {
        return getDBFile(RestoServiceLocator.get(RestoProperties.class).getDblogPath(), databaseName + "_log.ldf");
    }

    @Nullable
    private static File getMDFFile(@NotNull String databaseName) {
        // The MDF lives under dbdata-path as <name>.mdf, or null when the path is unset.
        return getDBFile(RestoServiceLocator.get(RestoProperties.class).getDbdataPath(), databaseName + ".mdf");
    }

    public static File getDemoDatabaseZipFile() {
            return new File(RestoServiceLocator.get(RestoProperties.class).getDemoDbZipPath());
    }

    /**
     * Skipped entirely when database alteration is disabled. On MSSQL three options are set, and
     * the recovery model only when changing it is allowed. The vendor is taken from
     * SqlServerHelper.
     */
    public static void setupDatabaseProperties(Connection masterConnection, String databaseName) {
        RestoProperties props = RestoServiceLocator.get(RestoProperties.class);
        if (!props.isDbAlterDatabaseEnabled()) {
            LOG.info.format("Skipping setup database properties (db-alter-database=false)");
            return;
        }
        DbVendor dbVendor = SqlServerHelper.getDbVendor();
        switch (dbVendor){
            case MSSQL:
                SqlServerHelper.enableReadCommittedSnapshot(masterConnection, databaseName);
                SqlServerHelper.disableAutoShrink(masterConnection, databaseName);
                SqlServerHelper.disableAutoClose(masterConnection, databaseName);

                if (!props.isAllowChangeRecoveryModel()) {
                    LOG.info.format("Skipping restore recovery model to %s (allow-change-recovery-model=false)", databaseName);
                    return;
                }
                SqlBackupHelper.setRecoveryModel(masterConnection, databaseName, props.getDatabaseRecoveryModel());
                break;
            case POSTGRES:
                LOG.info.format("Skipping run setupDatabaseProperties on db vendor '%s'", dbVendor);
                break;
            default:
                LOG.warn.format("Skipping run setupDatabaseProperties on not fully supported db vendor '%s'", dbVendor);
        }
    }

    @Nullable
    private static File getDBFile(String dataDir, String fileName) {
        // A null directory yields null, which callers treat as no file. A relative directory is
        // resolved against the working directory. For example, data and resto.mdf give
        // <cwd>/data/resto.mdf.
        if (dataDir == null) {
            return null;
        }
        File file = new File(dataDir + '/' + fileName);
        file = file.getAbsoluteFile();
        if (!file.isAbsolute()) {
            throw Exceptions.illegalState("Cannot get absolute path for %s", file);
        }
        return file;
    }
}
