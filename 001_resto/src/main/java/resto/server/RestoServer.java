package resto.server;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import java.util.Collections;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.RestoRuntimeManager;
import resto.back.cache.UpdateManager;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.SystemEnvironment;
import resto.customization.EditionManager;
import resto.db.AbstractMemoryEntityManager;
import resto.db.AsyncEntityManager;
import resto.db.AsyncEntityManagerUtil;
import resto.db.DBUtil;
import resto.db.DbEntityManager;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.datasource.RestoDataSource;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.metadata.ClassResolver;
import resto.db.metadata.ClassesRegistry;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionDaoImpl;
import resto.db.revisions.RevisionManager;
import resto.front.InitialData;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.licensing.LicenseService;
import resto.localization.DbLocaleAccessor;
import resto.localization.LocaleAccessor;
import resto.localization.LocalizationUtil;
import resto.localization.RestoMessageSourceAccessor;
import resto.monitoring.activity.ActivityManager;
import resto.replication.ServerInstance;
import resto.rpc.ServiceMethodCallerUtility;
import resto.rpc.ServiceMethodCallerUtilityImpl;
import resto.rpc.ServicesRegistry;
import resto.rpc.ServicesServlet;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.SystemWatchDog;
import resto.web.JspLogFilter;
import resto.web.RestoServletRequestListener;

/**
 * Starts the server: settings, database, the registrations of the service locator and the
 * embedded web server with the context {@code /resto}; then runs until the process is stopped.
 */
public final class RestoServer {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private RestoServer() {
    }

    public static void main(String[] args) throws Exception {
        RestoProperties properties = new RestoProperties();
        RestoServiceLocator.register(RestoProperties.class, properties);
        RestoServiceLocator.DB_MODE = true;
        RestoRuntimeManager runtimeManager = new RestoRuntimeManager();
        runtimeManager.setLicenseCheck(LicenseService::isLicensed);
        RestoServiceLocator.register(RestoRuntimeManager.class, runtimeManager);
        RestoServiceLocator.register(RuntimeManager.class, runtimeManager);
        RestoServiceLocator.register(SystemEnvironment.class, new SystemEnvironment(properties));

        SQLServerConnectionProperties connectionProperties = new SQLServerConnectionProperties(properties);
        RestoServiceLocator.register(SQLServerConnectionProperties.class, connectionProperties);
        createDatabaseIfAbsent(connectionProperties);

        ClassesRegistry classesRegistry = new ClassesRegistry();
        RestoServiceLocator.register(ClassesRegistry.class, classesRegistry);
        RestoServiceLocator.register(ClassResolver.class, new ClassResolver(classesRegistry));
        HibernateConfiguration hibernateConfiguration = new HibernateConfiguration(properties, classesRegistry);
        RestoServiceLocator.register(HibernateConfiguration.class, hibernateConfiguration);
        DBUtil.runInAutoCommitMode(RestoDataSource.USER_CONNECTION, c ->
                hibernateConfiguration.generateUpdateScript(c, null).forEach(ddl -> DBUtil.execute(c, ddl.getDdl())));

        DbLocaleAccessor localeAccessor = new DbLocaleAccessor(properties);
        localeAccessor.init();
        localeAccessor.checkLocale();
        RestoServiceLocator.register(DbLocaleAccessor.class, localeAccessor);
        RestoServiceLocator.register(LocaleAccessor.class, localeAccessor);
        RestoMessageSourceAccessor messageSourceAccessor = new RestoMessageSourceAccessor(localeAccessor);
        RestoServiceLocator.register(RestoMessageSourceAccessor.class, messageSourceAccessor);
        LocalizationUtil.setMessageSourceAccessor(messageSourceAccessor);

        DbEntityManager entityManager = startEntityManager(classesRegistry);
        InitialData.createIfDatabaseEmpty(entityManager);
        EditionManager.INSTANCE.setReplicatingRmsCheck(() -> ServerInstance.getCurrent().isReplicatingRMS());

        RestoServiceLocator.register(ActivityManager.class, new ActivityManager());
        RestoServiceLocator.register(ServiceMethodCallerUtility.class, new ServiceMethodCallerUtilityImpl());
        SystemWatchDog watchDog = new SystemWatchDog();
        RestoServiceLocator.register(SystemWatchDog.class, watchDog);
        RestoServiceLocator.register("startupAllowedMethods", Collections.<String>emptySet());
        LOG.info.format("Remote services: %s", ServicesRegistry.INSTANCE.getServices());

        Tomcat tomcat = startWebServer(properties.getHttpPort());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(tomcat, runtimeManager), "shutdown"));
        runtimeManager.setStarted();
        LOG.info.format("Server started: http://localhost:%d/resto/", properties.getHttpPort());
        tomcat.getServer().await();
    }

    /**
     * The global revision, then one entity manager holding every root cached entity, registered
     * under each key the code asks for, and the services built on it.
     */
    @NotNull
    private static DbEntityManager startEntityManager(@NotNull ClassesRegistry classesRegistry) {
        RestoExecutor executor = new RestoExecutor();
        RestoServiceLocator.register(RestoExecutor.class, executor);
        RevisionDao revisionDao = new RevisionDaoImpl();
        RestoServiceLocator.register(RevisionDao.class, revisionDao);
        RevisionManager revisionManager = new RevisionManager(HibernateSession.exec(revisionDao::initDbVersion));
        RestoServiceLocator.register(RevisionManager.class, revisionManager);

        DbEntityManager entityManager = new DbEntityManager(executor, revisionDao, revisionManager, classesRegistry);
        RestoServiceLocator.register(EntityManager.class, entityManager);
        RestoServiceLocator.register(DbEntityManager.class, entityManager);
        RestoServiceLocator.register(AbstractMemoryEntityManager.class, entityManager);
        RestoServiceLocator.register(AsyncEntityManager.class, entityManager);
        AsyncEntityManagerUtil entityManagerUtil = new AsyncEntityManagerUtil();
        RestoServiceLocator.register(AsyncEntityManagerUtil.class, entityManagerUtil);
        entityManager.setPeriodSources(entityManagerUtil::getPeriodStartDate, entityManagerUtil::getClientPeriodStartDate);
        entityManager.loadAll();

        RestoServiceLocator.register(EntitiesDatabaseSynchronizer.class, new EntitiesDatabaseSynchronizer());
        RestoServiceLocator.register(UpdateManager.class, new UpdateManager(entityManager, revisionDao, revisionManager));
        RestoServiceLocator.register(TerminalStateManager.class, new TerminalStateManager());
        return entityManager;
    }

    private static void createDatabaseIfAbsent(@NotNull SQLServerConnectionProperties connectionProperties) throws Exception {
        String dbName = connectionProperties.getUserDbName();
        try (Connection connection = connectionProperties.createMasterConnection();
             PreparedStatement exists = connection.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
            exists.setString(1, dbName);
            try (ResultSet rs = exists.executeQuery()) {
                if (rs.next()) {
                    LOG.info.format("Database found: %s", dbName);
                    return;
                }
            }
            try (Statement statement = connection.createStatement()) {
                // An identifier can't be a statement parameter; quoting keeps the configured name intact.
                statement.execute("CREATE DATABASE \"" + dbName.replace("\"", "\"\"") + "\"");
            }
            LOG.info.format("Database created: %s", dbName);
        }
    }

    @NotNull
    private static Tomcat startWebServer(int port) throws LifecycleException, java.io.IOException {
        File baseDir = Files.createTempDirectory("resto-tomcat").toFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(baseDir.getPath());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context context = tomcat.addContext("/resto", baseDir.getPath());
        context.addApplicationListener(RestoServletRequestListener.class.getName());
        Tomcat.addServlet(context, "services", new ServicesServlet());
        context.addServletMappingDecoded("/services/*", "services");
        // Serves everything else (a 404 for an unknown page), so that *.jsp requests reach JspLogFilter.
        Tomcat.addServlet(context, "default", DefaultServlet.class.getName());
        context.addServletMappingDecoded("/", "default");
        FilterDef jspFilter = new FilterDef();
        jspFilter.setFilterName("jspLogFilter");
        jspFilter.setFilterClass(JspLogFilter.class.getName());
        context.addFilterDef(jspFilter);
        FilterMap jspFilterMap = new FilterMap();
        jspFilterMap.setFilterName("jspLogFilter");
        jspFilterMap.addURLPattern("*.jsp");
        context.addFilterMap(jspFilterMap);
        tomcat.start();
        return tomcat;
    }

    private static void stop(@NotNull Tomcat tomcat, @NotNull RestoRuntimeManager runtimeManager) {
        runtimeManager.shutdown();
        try {
            tomcat.stop();
            tomcat.destroy();
        } catch (LifecycleException e) {
            LOG.warn.format(e, "Web server did not stop cleanly");
        }
    }
}
