/*
 * Boots the server in a fixed order, each step relying on what earlier steps put into
 * RestoServiceLocator. First come the settings and runtime manager, the class registry and
 * Hibernate configuration, and the database's creation or upgrade. Next are the entity manager
 * with its loaded cache and the data access objects, followed by the watchdog, the JMX beans and
 * the remote services. Only then does it open the embedded Tomcat, mark the runtime as started and
 * launch two single-thread daemon schedulers, one for due tasks and one for chain replication. The
 * main thread then blocks in Tomcat's await, and a shutdown hook stops the runtime manager before
 * the web server.
 */
package resto.server;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.jasper.servlet.JspServlet;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.jetbrains.annotations.NotNull;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;

import resto.NamedThreadFactory;
import resto.RestoProperties;
import resto.RestoRuntimeManager;
import resto.back.accounting.dao.DbTransactionsDao;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.cache.UpdateManager;
import resto.back.documents.DocumentsDao;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.employees.dao.DbUsersDao;
import resto.back.employees.dao.SalarySettingsDao;
import resto.back.employees.dao.UsersDao;
import resto.back.images.WithSavedImageOnCommitListener;
import resto.back.images.dao.LoadedSavedImageDao;
import resto.back.images.dao.SavedImageDao;
import resto.back.sales.dao.ItemSaleEventsDao;
import resto.back.sales.dao.LoadedOrderPaymentEvents;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.back.store.dao.LoadedAccountsStoresDao;
import resto.back.store.pricelist.IndependentPriceListTable;
import resto.chain.menu.dao.PriceListItemDao;
import resto.chain.menu.dao.PriceListTable;
import resto.config.scheduler.SimpleContinuousScheduledTask;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.SystemEnvironment;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.customization.EditionManager;
import resto.db.AbstractMemoryEntityManager;
import resto.db.AsyncEntityManager;
import resto.db.AsyncEntityManagerUtil;
import resto.db.DatabaseTasksTimer;
import resto.db.DbEntityManager;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntitiesReferenceChecker;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.lock.DbLockManager;
import resto.db.metadata.ClassResolver;
import resto.db.metadata.ClassesRegistry;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionDaoImpl;
import resto.db.revisions.RevisionManager;
import resto.db.upgrade.RestoUpgradeManager;
import resto.db.upgrade.properties.RestoUpgradeProperties;
import resto.devices.agent.StandInAgent;
import resto.front.InitialData;
import resto.front.address.dao.StreetDao;
import resto.front.customer.dao.CustomerDao;
import resto.front.delivery.dao.DeliveryDao;
import resto.front.reserve.dao.ReservesDao;
import resto.front.setup.dao.LoadedQuickLabelsDao;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.incentive.service.LoadedIncentiveData;
import resto.licensing.LicenseService;
import resto.localization.DbLocaleAccessor;
import resto.localization.LocaleAccessor;
import resto.localization.LocalizationUtil;
import resto.localization.RestoMessageSourceAccessor;
import resto.monitoring.DatabaseMonitor;
import resto.monitoring.ReplicationMonitor;
import resto.monitoring.activity.ActivityManager;
import resto.replication.DataReplicator;
import resto.replication.ReplicationComponents;
import resto.replication.ReplicationService;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.replication.dao.ReplicationDaoImpl;
import resto.rpc.ServiceMethodCallerUtility;
import resto.rpc.ServiceMethodCallerUtilityImpl;
import resto.rpc.ServicesRegistry;
import resto.rpc.ServicesServlet;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.DatabaseChecker;
import resto.watchdog.ReplicationChecker;
import resto.watchdog.ServiceCallsDbProcessChecker;
import resto.watchdog.SqlExpressEditionChecker;
import resto.watchdog.SystemWatchDog;
import resto.watchdog.TaxCategoryVatPercentUpdateChecker;
import resto.web.JspLogFilter;
import resto.web.RestoServletRequestListener;

/**
 * Starts the server: settings, database, the registrations of the service locator and the
 * embedded web server with the context {@code /resto}; then runs until the process is stopped.
 */
public final class RestoServer {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /** Well within the time after which another server may take the database lock over. */
    private static final int WATCHDOG_PERIOD_SEC = 10;
    private static final int SCHEDULED_TASKS_PERIOD_SEC = 60;
    /** How often a restaurant server bound to a chain exchanges with it. */
    private static final int REPLICATION_PERIOD_SEC = 60;

    private RestoServer() {
    }

    public static void main(String[] args) throws Exception {
        RestoProperties properties = new RestoProperties();
        RestoServiceLocator.register(RestoProperties.class, properties);
        // Set before any other component is built, so code running from here on reads database
        // mode as on.
        RestoServiceLocator.DB_MODE = true;
        RestoRuntimeManager runtimeManager = new RestoRuntimeManager();
        // A method reference, so the licence is checked each time the runtime manager asks rather
        // than once at start.
        runtimeManager.setLicenseCheck(LicenseService::isLicensed);
        RestoServiceLocator.register(RestoRuntimeManager.class, runtimeManager);
        // The same object under two keys, so a lookup by either class gets one shared runtime
        // manager.
        RestoServiceLocator.register(RuntimeManager.class, runtimeManager);
        RestoServiceLocator.register(SystemEnvironment.class, new SystemEnvironment(properties));

        RestoServiceLocator.register(SQLServerConnectionProperties.class, new SQLServerConnectionProperties(properties));
        ClassesRegistry classesRegistry = new ClassesRegistry();
        RestoServiceLocator.register(ClassesRegistry.class, classesRegistry);
        RestoServiceLocator.register(ClassResolver.class, new ClassResolver(classesRegistry));
        // Built from the class registry registered just above, so the mapping covers the classes
        // that registry holds.
        HibernateConfiguration hibernateConfiguration = new HibernateConfiguration(properties, classesRegistry);
        RestoServiceLocator.register(HibernateConfiguration.class, hibernateConfiguration);
        DbLocaleAccessor localeAccessor = new DbLocaleAccessor(properties);
        // Initialised before it is registered, so nothing can look up an uninitialised accessor.
        localeAccessor.init();
        RestoServiceLocator.register(DbLocaleAccessor.class, localeAccessor);
        RestoServiceLocator.register(LocaleAccessor.class, localeAccessor);
        RestoServiceLocator.register(RestoUpgradeProperties.class, new RestoUpgradeProperties());
        RestoServiceLocator.register(BackgroundTaskTracker.class, new BackgroundTaskTracker());
        // The database: created when absent, locked, checked, upgraded and brought to the mapping.
        DbLockManager dbLockManager = new DbLockManager();
        RestoUpgradeManager upgradeManager = new RestoUpgradeManager(classesRegistry, hibernateConfiguration,
                new RevisionDaoImpl(), dbLockManager);
        // Order matters here: the schema is created or upgraded first, then the log lines are
        // written, and the up-to-date check runs last, on the upgraded database.
        upgradeManager.createOrUpgradeDatabase();
        upgradeManager.logSkippedDdls();
        upgradeManager.logCustomTables();
        upgradeManager.assertDatabaseIsUpToDate();
        RestoMessageSourceAccessor messageSourceAccessor = new RestoMessageSourceAccessor(localeAccessor);
        RestoServiceLocator.register(RestoMessageSourceAccessor.class, messageSourceAccessor);
        // Also set statically so LocalizationUtil uses the same accessor the locator hands out.
        LocalizationUtil.setMessageSourceAccessor(messageSourceAccessor);

        // The entity manager must exist and have loaded its cache before initial data is written
        // through it.
        DbEntityManager entityManager = startEntityManager(classesRegistry);
        InitialData.createIfDatabaseEmpty(entityManager);
        // These scripts run after the entity manager and initial data exist, and before the data
        // access objects are built.
        upgradeManager.runUpgradeScriptsAfterServerInitialization();
        registerDaos(entityManager);
        // Inside a transaction, the first start stores a ServerInstance with a fresh Guid; later
        // starts find the stored one and keep its id.
        entityManager.runTransacted(() -> entityManager.getOrCreateSingleton(ServerInstance.class, () -> new ServerInstance(Guid.next())));
        // A lambda, so the current ServerInstance is read on each check rather than captured now.
        EditionManager.INSTANCE.setReplicatingRmsCheck(() -> ServerInstance.getCurrent().isReplicatingRMS());

        RestoServiceLocator.register(ActivityManager.class, new ActivityManager());
        RestoServiceLocator.register(ServiceMethodCallerUtility.class, new ServiceMethodCallerUtilityImpl());
        SystemWatchDog watchDog = new SystemWatchDog();
        RestoServiceLocator.register(SystemWatchDog.class, watchDog);
        // The database checker renews the global lock, so it runs from now on, also while starting.
        watchDog.addChecker(new DatabaseChecker(properties, dbLockManager, true));
        watchDog.addChecker(new SqlExpressEditionChecker(properties));
        // Reads the ActivityManager registered above, so that registration must come first.
        watchDog.addChecker(new ServiceCallsDbProcessChecker(RestoServiceLocator.get(ActivityManager.class), properties, false));
        watchDog.addChecker(new ReplicationChecker(properties, false));
        watchDog.addChecker(new TaxCategoryVatPercentUpdateChecker());
        watchDog.start(WATCHDOG_PERIOD_SEC);
        AnnotationMBeanExporter mBeanExporter = new AnnotationMBeanExporter();
        mBeanExporter.setServer(ManagementFactory.getPlatformMBeanServer());
        mBeanExporter.registerManagedResource(new DatabaseMonitor(), new ObjectName("resto:type=DatabaseMonitor"));
        // The ReplicationMonitor comes from the locator, where registerDaos put it; moving
        // registerDaos after this line would leave nothing to export.
        mBeanExporter.registerManagedResource(RestoServiceLocator.get(ReplicationMonitor.class), new ObjectName("resto:type=ReplicationMonitor"));
        RestoServiceLocator.register("startupAllowedMethods", Collections.<String>emptySet());
        // The first call to getServices scans the remote service classes, so a name defined twice
        // stops the start here, before the web server opens.
        LOG.info.format("Remote services: %s", ServicesRegistry.INSTANCE.getServices());
        StandInAgent.start(properties);

        // Opened only after every registration above, so requests that arrive find the services
        // and their dependencies in place.
        Tomcat tomcat = startWebServer(properties.getHttpPort());
        // The hook holds the Tomcat created just above; stop shuts the runtime manager down first,
        // then the web server.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(tomcat, runtimeManager), "shutdown"));
        // Marked started only once the web server is listening.
        runtimeManager.setStarted();
        DatabaseTasksTimer.INSTANCE.start();
        // A daemon thread runs the due tasks at once, then 60 seconds after each run ends (fixed
        // delay), so a slow run never overlaps the next.
        Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.singleDaemon("scheduled-tasks")).scheduleWithFixedDelay(
                SimpleContinuousScheduledTask::runDueTasks, 0, SCHEDULED_TASKS_PERIOD_SEC, TimeUnit.SECONDS);
        // Same scheme for replication with the chain: the first exchange happens right away, then
        // one every 60 seconds after the previous one finishes.
        Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.singleDaemon("replication")).scheduleWithFixedDelay(
                ReplicationService::replicateWithChain, 0, REPLICATION_PERIOD_SEC, TimeUnit.SECONDS);
        LOG.info.format("Server started: http://localhost:%d/resto/", properties.getHttpPort());
        // Blocks the main thread until Tomcat's server is shut down; the schedulers' daemon
        // threads alone would not keep the process alive.
        tomcat.getServer().await();
    }

    /**
     * The global revision, then one entity manager holding every root cached entity, registered
     * under each key the code asks for, and the services built on it.
     */
    @NotNull
    private static DbEntityManager startEntityManager(@NotNull ClassesRegistry classesRegistry) {
        // The executor and revision DAO are registered before the entity manager, which receives
        // them as arguments.
        RestoExecutor executor = new RestoExecutor();
        RestoServiceLocator.register(RestoExecutor.class, executor);
        RevisionDao revisionDao = new RevisionDaoImpl();
        RestoServiceLocator.register(RevisionDao.class, revisionDao);
        // initDbVersion runs in a Hibernate session, and its result is the starting revision of
        // the RevisionManager.
        RevisionManager revisionManager = new RevisionManager(HibernateSession.exec(revisionDao::initDbVersion));
        RestoServiceLocator.register(RevisionManager.class, revisionManager);

        // One entity manager, registered under four keys so that every lookup class returns this
        // single cache.
        DbEntityManager entityManager = new DbEntityManager(executor, revisionDao, revisionManager, classesRegistry);
        RestoServiceLocator.register(EntityManager.class, entityManager);
        RestoServiceLocator.register(DbEntityManager.class, entityManager);
        RestoServiceLocator.register(AbstractMemoryEntityManager.class, entityManager);
        RestoServiceLocator.register(AsyncEntityManager.class, entityManager);
        AsyncEntityManagerUtil entityManagerUtil = new AsyncEntityManagerUtil();
        RestoServiceLocator.register(AsyncEntityManagerUtil.class, entityManagerUtil);
        // The period start dates are supplied as method references of the util registered just
        // above, and handed over before loadAll is called.
        entityManager.setPeriodSources(entityManagerUtil::getPeriodStartDate, entityManagerUtil::getClientPeriodStartDate);
        entityManager.loadAll();

        RestoServiceLocator.register(EntitiesDatabaseSynchronizer.class, new EntitiesDatabaseSynchronizer());
        // Shares the revision DAO and manager with the entity manager, so both work from one
        // revision sequence.
        RestoServiceLocator.register(UpdateManager.class, new UpdateManager(entityManager, revisionDao, revisionManager));
        RestoServiceLocator.register(TerminalStateManager.class, new TerminalStateManager());
        return entityManager;
    }

    @NotNull
    private static Tomcat startWebServer(int port) throws LifecycleException, java.io.IOException, java.net.URISyntaxException {
        // A new temporary folder becomes Tomcat's base folder on each start; nothing here removes
        // it.
        File baseDir = Files.createTempDirectory("resto-tomcat").toFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(baseDir.getPath());
        // The HTTP port comes from the settings.
        tomcat.setPort(port);
        // A port that cannot be bound fails the start instead of leaving a server with no listener.
        tomcat.getConnector().setThrowOnFailure(true);
        // The pages: the folder web of the resources, as the build copies it to the classpath.
        Context context = tomcat.addContext("/resto", new File(RestoServer.class.getResource("/web").toURI()).getPath());
        // addContext sets up no JSP support of its own, so the Jasper initializer, JSP servlet and
        // *.jsp mapping are added by hand.
        context.addServletContainerInitializer(new JasperInitializer(), null);
        Tomcat.addServlet(context, "jsp", JspServlet.class.getName());
        context.addServletMappingDecoded("*.jsp", "jsp");
        // Registered by class name; Tomcat creates the listener instance.
        context.addApplicationListener(RestoServletRequestListener.class.getName());
        Tomcat.addServlet(context, "services", new ServicesServlet());
        // Every path under /services goes to this one ServicesServlet instance.
        context.addServletMappingDecoded("/services/*", "services");
        // Serves everything else (a 404 for an unknown page), so that *.jsp requests reach JspLogFilter.
        Tomcat.addServlet(context, "default", DefaultServlet.class.getName());
        context.addServletMappingDecoded("/", "default");
        // The filter is declared and then mapped to *.jsp only; without the map entry it would
        // never run.
        FilterDef jspFilter = new FilterDef();
        jspFilter.setFilterName("jspLogFilter");
        jspFilter.setFilterClass(JspLogFilter.class.getName());
        context.addFilterDef(jspFilter);
        FilterMap jspFilterMap = new FilterMap();
        jspFilterMap.setFilterName("jspLogFilter");
        jspFilterMap.addURLPattern("*.jsp");
        context.addFilterMap(jspFilterMap);
        // With throwOnFailure set above, a port already in use throws LifecycleException here and
        // main ends.
        tomcat.start();
        return tomcat;
    }

    /** The data access objects and caches the services look up; built after the entities are loaded. */
    private static void registerDaos(@NotNull DbEntityManager entityManager) {
        // Most DAOs receive the entity manager directly; the ones built without arguments are
        // given nothing here.
        RestoServiceLocator.register(TransactionsDao.class, new DbTransactionsDao(entityManager));
        RestoServiceLocator.register(UsersDao.class, new DbUsersDao(entityManager));
        RestoServiceLocator.register(DocumentsDao.class, new DocumentsDao(entityManager));
        RestoServiceLocator.register(DocumentNumberManager.class, new DocumentNumberManager());
        RestoServiceLocator.register(ItemSaleEventsDao.class, new ItemSaleEventsDao(entityManager));
        RestoServiceLocator.register(OrderPaymentEventsDao.class, new OrderPaymentEventsDao());
        RestoServiceLocator.register(LoadedOrderPaymentEvents.class, new LoadedOrderPaymentEvents(entityManager));
        RestoServiceLocator.register(LoadedAccountsStoresDao.class, new LoadedAccountsStoresDao(entityManager));
        RestoServiceLocator.register(LoadedIncentiveData.class, new LoadedIncentiveData(entityManager));
        RestoServiceLocator.register(SalarySettingsDao.class, new SalarySettingsDao(entityManager));
        LoadedSavedImageDao savedImageDao = new LoadedSavedImageDao();
        RestoServiceLocator.register(SavedImageDao.class, savedImageDao);
        // One object under two keys, so both lookups share the same saved images.
        RestoServiceLocator.register(LoadedSavedImageDao.class, savedImageDao);
        // Hooks the listener onto the entity manager's commits; it needs the manager built and
        // loaded.
        new WithSavedImageOnCommitListener(entityManager).initialize();
        RestoServiceLocator.register(IndependentPriceListTable.class, new IndependentPriceListTable());
        RestoServiceLocator.register(PriceListItemDao.class, new PriceListItemDao());
        RestoServiceLocator.register(PriceListTable.class, new PriceListTable());
        RestoServiceLocator.register(StreetDao.class, new StreetDao());
        RestoServiceLocator.register(CustomerDao.class, new CustomerDao());
        RestoServiceLocator.register(DeliveryDao.class, new DeliveryDao());
        RestoServiceLocator.register(ReservesDao.class, new ReservesDao());
        RestoServiceLocator.register(LoadedQuickLabelsDao.class, new LoadedQuickLabelsDao(entityManager));
        RestoServiceLocator.register(EntitiesReferenceChecker.class, new EntitiesReferenceChecker());
        // The same ReplicationDao is passed to the ReplicationMonitor below.
        ReplicationDao replicationDao = new ReplicationDaoImpl(entityManager);
        RestoServiceLocator.register(ReplicationDao.class, replicationDao);
        RestoServiceLocator.register(ReplicationMonitor.class, new ReplicationMonitor(entityManager, replicationDao));
        RestoServiceLocator.register(DataReplicator.class, ReplicationComponents.newDataReplicator(entityManager));
    }

    private static void stop(@NotNull Tomcat tomcat, @NotNull RestoRuntimeManager runtimeManager) {
        // The runtime manager is shut down before the web server stops.
        runtimeManager.shutdown();
        try {
            tomcat.stop();
            tomcat.destroy();
        } catch (LifecycleException e) {
            LOG.warn.format(e, "Web server did not stop cleanly");
        }
    }
}
