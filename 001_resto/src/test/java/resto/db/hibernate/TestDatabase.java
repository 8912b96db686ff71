/*
 * Makes and removes a PostgreSQL database for one test class. create() names it from
 * System.nanoTime() and creates it through the server's postgres database. It then registers
 * settings returning that name, a class resolver and a Hibernate configuration, and runs the
 * update script so the mapped tables exist. drop() closes the session factory and drops the
 * database by the stored name, so it must follow create() of the same class.
 */
package resto.db.hibernate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.datasource.RestoDataSource;
import resto.db.metadata.ClassResolver;
import resto.db.metadata.ClassesRegistry;

/**
 * A uniquely named database on the local PostgreSQL (user postgres) for one test class, holding
 * the tables of every mapped class; the locator gets its settings, class resolver and Hibernate
 * configuration.
 */
public final class TestDatabase {
    private static String name;
    private static HibernateConfiguration configuration;

    private TestDatabase() {
    }

    public static HibernateConfiguration create() throws Exception {
        name = "resto_test_" + System.nanoTime();
        execOnServer("CREATE DATABASE " + name);
        RestoProperties properties = new RestoProperties() {
            @Override
            public String getDbName() {
                return name;
            }
        };
        RestoServiceLocator.register(RestoProperties.class, properties);
        ClassesRegistry classes = new ClassesRegistry();
        RestoServiceLocator.register(ClassResolver.class, new ClassResolver(classes));
        configuration = new HibernateConfiguration(properties, classes);
        RestoServiceLocator.register(HibernateConfiguration.class, configuration);
        // On an empty database the update script is the whole schema, so executing each statement
        // creates every mapped table.
        DBUtil.runInAutoCommitMode(RestoDataSource.USER_CONNECTION, c ->
                configuration.generateUpdateScript(c, null).forEach(ddl -> DBUtil.execute(c, ddl.getDdl())));
        return configuration;
    }

    public static void drop() throws Exception {
        configuration.getSessionFactoryImplementor().close();
        // WITH (FORCE) has PostgreSQL end sessions that are still connected, so the drop does not
        // fail on them.
        execOnServer("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
    }

    public static String getName() {
        return name;
    }

    private static void execOnServer(String sql) throws SQLException {
        // DROP DATABASE cannot run while connected to the database it drops, so both statements go
        // through the postgres database.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "")) {
            c.createStatement().execute(sql);
        }
    }
}
