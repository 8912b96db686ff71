package resto.server;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.RestoRuntimeManager;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.SystemEnvironment;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.metadata.ClassResolver;
import resto.db.metadata.ClassesRegistry;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.licensing.LicenseService;
import resto.utils.log4j.RestoLogger;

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

        Tomcat tomcat = startWebServer(properties.getHttpPort());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(tomcat, runtimeManager), "shutdown"));
        runtimeManager.setStarted();
        LOG.info.format("Server started: http://localhost:%d/resto/", properties.getHttpPort());
        tomcat.getServer().await();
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
