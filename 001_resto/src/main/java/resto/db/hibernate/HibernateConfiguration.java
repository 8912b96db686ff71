package resto.db.hibernate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Entity;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.model.naming.ImplicitNamingStrategyComponentPathImpl;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.config.spi.ConfigurationService;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Table;
import org.hibernate.resource.jdbc.spi.StatementInspector;
import org.hibernate.tool.schema.TargetType;
import org.hibernate.tool.schema.internal.ExceptionHandlerHaltImpl;
import org.hibernate.tool.schema.spi.ExceptionHandler;
import org.hibernate.tool.schema.spi.ExecutionOptions;
import org.hibernate.tool.schema.spi.SchemaManagementTool;
import org.hibernate.tool.schema.spi.ScriptTargetOutput;
import org.hibernate.tool.schema.spi.TargetDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.db.DBUtil;
import resto.db.DbVendor;
import resto.db.datasource.RestoDataSource;
import resto.db.jdbc.JdbcTableMetadata;
import resto.db.metadata.ClassesRegistry;
import resto.db.upgrade.DdlInfo;
import resto.db.upgrade.IndexesHelper;

/**
 * The Hibernate mapping of every {@code @Entity} class of the build and its session factory. Names
 * follow the code's SQL: a table is named after the entity's simple class name, a column after
 * its field, and a column of an embedded value after its path ({@code from_account}); they are
 * unquoted but for SQL keywords. Amounts are stored with scale 9, the finest the server computes with. Also compares
 * the mapping with an existing database to build the schema change statements of the upgrade.
 */
public class HibernateConfiguration {
    /** Scale of numeric columns: the finest scale of DecimalUtils' strategies. */
    private static final int NUMERIC_SCALE = 9;

    private static final Pattern STATEMENT_TABLE = Pattern.compile(
            "(?i)^\\s*(?:create table|alter table(?: if exists)?)\\s+(\\S+)");

    @NotNull
    private final StandardServiceRegistry registry;
    @NotNull
    private final Metadata metadata;
    @NotNull
    private final SessionFactoryImplementor sessionFactory;
    @NotNull
    private final Map<String, Table> tableMappings = new HashMap<>();
    private final boolean forceFillFactor;

    public HibernateConfiguration(@NotNull RestoProperties properties, @NotNull ClassesRegistry classesRegistry) {
        boolean sqlServer = properties.getDbVendor() == DbVendor.MSSQL;
        forceFillFactor = properties.isDbForceApplicationDefinedFillfactor();
        StandardServiceRegistryBuilder settings = new StandardServiceRegistryBuilder()
                .applySetting(AvailableSettings.DIALECT, properties.getDbVendorDialect())
                .applySetting(AvailableSettings.CONNECTION_PROVIDER, new UserConnectionProvider())
                .applySetting(AvailableSettings.USE_NATIONALIZED_CHARACTER_DATA, sqlServer)
                // Fields named like SQL keywords (user, value) get their column names quoted.
                .applySetting(AvailableSettings.KEYWORD_AUTO_QUOTING_ENABLED, true)
                // The dialect is given, so building needs no connection (the database may not exist yet).
                .applySetting("hibernate.temp.use_jdbc_metadata_defaults", false);
        if (sqlServer) {
            settings.applySetting(AvailableSettings.STATEMENT_INSPECTOR,
                    (StatementInspector) RestrictionUtils::applySqlServerOptions);
        }
        registry = settings.build();
        try {
            MetadataSources sources = new MetadataSources(registry);
            classesRegistry.getAnnotatedClasses(Entity.class).forEach(sources::addAnnotatedClass);
            metadata = sources.getMetadataBuilder()
                    .applyImplicitNamingStrategy(ImplicitNamingStrategyComponentPathImpl.INSTANCE)
                    .build();
            for (Table table : metadata.collectTableMappings()) {
                tableMappings.put(DBUtil.toSafeCase(table.getName()), table);
                for (Iterator<Column> columns = table.getColumnIterator(); columns.hasNext(); ) {
                    Column column = columns.next();
                    if (column.getSqlTypeCode(metadata) == Types.NUMERIC) {
                        column.setScale(NUMERIC_SCALE);
                    }
                }
            }
            sessionFactory = (SessionFactoryImplementor) metadata.buildSessionFactory();
        } catch (RuntimeException e) {
            StandardServiceRegistryBuilder.destroy(registry);
            throw e;
        }
    }

    @NotNull
    public Metadata getMetadata() {
        return metadata;
    }

    @NotNull
    public SessionFactoryImplementor getSessionFactoryImplementor() {
        return sessionFactory;
    }

    /** Every mapped table by its name as the database stores it ({@link DBUtil#toSafeCase}). */
    @NotNull
    public Map<String, Table> getTableMappings() {
        return Collections.unmodifiableMap(tableMappings);
    }

    /**
     * The fill factor of the indexes of tables that have their own, by table name as in
     * {@link #getTableMappings()}; the other tables take the default group's. No mapped class
     * declares its own.
     */
    @NotNull
    public Map<String, Integer> getTableFillFactors() {
        return Collections.emptyMap();
    }

    /**
     * The statements that bring the database on {@code connection} to the mapping: missing tables,
     * columns and constraints, columns whose type differs from the mapped one ("ALTER TABLE t
     * ALTER COLUMN c TYPE type" on PostgreSQL), and the declared indexes (see {@link IndexesHelper}).
     * Nothing is run. Statements that remove elements the mapping no longer uses (unused indexes; not
     * columns, which are left to the upgrade scripts) go to {@code dropScripts} when given.
     */
    @NotNull
    public List<DdlInfo> generateUpdateScript(@NotNull Connection connection, @Nullable List<DdlInfo> dropScripts) {
        List<DdlInfo> result = new ArrayList<>();
        Map<String, Object> options = new HashMap<>(registry.getService(ConfigurationService.class).getSettings());
        options.put(AvailableSettings.HBM2DDL_CONNECTION, connection);
        registry.getService(SchemaManagementTool.class).getSchemaMigrator(options).doMigration(metadata,
                new ExecutionOptions() {
                    @Override
                    public Map getConfigurationValues() {
                        return options;
                    }

                    @Override
                    public boolean shouldManageNamespaces() {
                        return false;
                    }

                    @Override
                    public ExceptionHandler getExceptionHandler() {
                        return ExceptionHandlerHaltImpl.INSTANCE;
                    }
                },
                new TargetDescriptor() {
                    @Override
                    public java.util.EnumSet<TargetType> getTargetTypes() {
                        return java.util.EnumSet.of(TargetType.SCRIPT);
                    }

                    @Override
                    public ScriptTargetOutput getScriptTargetOutput() {
                        return new ScriptTargetOutput() {
                            @Override
                            public void prepare() {
                            }

                            @Override
                            public void accept(String command) {
                                Matcher matcher = STATEMENT_TABLE.matcher(command);
                                result.add(new DdlInfo(command, matcher.find() ? matcher.group(1) : null));
                            }

                            @Override
                            public void release() {
                            }
                        };
                    }
                });
        try {
            result.addAll(generateColumnTypeChanges(connection));
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
        result.addAll(IndexesHelper.getIndexesUpgradeScript(metadata, getTableMappings(), getTableFillFactors(),
                metadata.getDatabase().getDialect(), sessionFactory.getSqlStringGenerationContext(), connection,
                forceFillFactor, dropScripts == null ? new ArrayList<>() : dropScripts));
        return result;
    }

    /** ALTER statements for the existing columns of mapped tables whose type is not the mapped one. */
    @NotNull
    private List<DdlInfo> generateColumnTypeChanges(@NotNull Connection connection) throws SQLException {
        List<DdlInfo> result = new ArrayList<>();
        boolean postgreSQL = DBUtil.isPostgreSQL(connection);
        Dialect dialect = metadata.getDatabase().getDialect();
        for (Table table : tableMappings.values()) {
            Map<String, String[]> existing = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            try (ResultSet columns = connection.getMetaData().getColumns(connection.getCatalog(), connection.getSchema(),
                    postgreSQL ? table.getName().toLowerCase(Locale.ROOT) : table.getName(), "%")) {
                while (columns.next()) {
                    existing.put(columns.getString("COLUMN_NAME"),
                            new String[]{columns.getString("DATA_TYPE"), columns.getString("TYPE_NAME")});
                }
            }
            for (Iterator<Column> columns = table.getColumnIterator(); columns.hasNext(); ) {
                Column column = columns.next();
                String[] found = existing.get(column.getName());
                if (found == null) {
                    continue;
                }
                String mappedType = column.getSqlType(dialect, metadata);
                // The test Hibernate's own schema validator makes: same JDBC type, or the same type name.
                boolean matches = column.getSqlTypeCode(metadata) == Integer.parseInt(found[0])
                        || mappedType.toLowerCase(Locale.ROOT).startsWith(found[1].toLowerCase(Locale.ROOT));
                if (!matches) {
                    result.add(new DdlInfo(String.format(postgreSQL ? "ALTER TABLE %s ALTER COLUMN %s TYPE %s"
                            : "ALTER TABLE %s ALTER COLUMN %s %s", table.getQuotedName(dialect), column.getQuotedName(dialect), mappedType),
                            table.getName()));
                }
            }
        }
        return result;
    }

    /**
     * SQL Server keeps the case of table names: statements that rename the tables whose stored name
     * differs from the mapped one only in case. PostgreSQL folds them all, so it gets none.
     */
    @NotNull
    public List<DdlInfo> generateRestoreTableNamesCaseScripts(@NotNull Connection connection) {
        List<DdlInfo> result = new ArrayList<>();
        if (DBUtil.isPostgreSQL(connection)) {
            return result;
        }
        Map<String, Table> mapped = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        mapped.putAll(tableMappings);
        try {
            for (JdbcTableMetadata existing : DBUtil.getExistingUserTables(connection)) {
                Table table = mapped.get(existing.getTable());
                if (table != null && !table.getName().equals(existing.getTable())) {
                    result.add(new DdlInfo(String.format("EXEC sp_rename '%s', '%s'", existing.getTable(),
                            table.getName()), table.getName()));
                }
            }
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
        return result;
    }

    /** Hibernate's connections: new ones to the user database, closed when Hibernate releases them. */
    private static final class UserConnectionProvider implements ConnectionProvider {
        @Override
        public Connection getConnection() throws SQLException {
            return RestoDataSource.USER_CONNECTION.create();
        }

        @Override
        public void closeConnection(Connection connection) throws SQLException {
            connection.close();
        }

        @Override
        public boolean supportsAggressiveRelease() {
            return false;
        }

        @Override
        public boolean isUnwrappableAs(Class unwrapType) {
            return false;
        }

        @Override
        public <T> T unwrap(Class<T> unwrapType) {
            throw new org.hibernate.service.UnknownUnwrapTypeException(unwrapType);
        }
    }
}
