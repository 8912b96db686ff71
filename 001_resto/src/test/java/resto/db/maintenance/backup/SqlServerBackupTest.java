/*
 * Registers properties, SQL Server connection properties that name the user database "resto", and
 * an EntityManager proxy, then drives SqlBackupHelper.backup and MultiPartDatabaseBackup.restore
 * against a proxy Connection. Every JDBC object that fake hands out appends the SQL it runs to the
 * shared statements list and serves a fixed six-row backup header from its result sets, so the
 * assertions compare exact T-SQL text. The file path and the backup names are generated by the
 * code under test, so they are read back out of the recorded statements before they are compared.
 */
package resto.db.maintenance.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.DbVendor;
import resto.db.EntityManager;
import resto.db.maintenance.BackupMode;
import resto.db.maintenance.DatabaseRestoreOptions;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlBackupHelper;

/** The T-SQL of backups and of a restore along the backup chain, on a connection that records it. */
class SqlServerBackupTest {
    /**
     * Shared by every proxy that fake creates; it holds the SQL in run order and is cleared
     * between the backup phase and the restore phase.
     */
    private final List<String> statements = new ArrayList<>();
    /**
     * SQL given to the last prepareStatement call, recorded when that prepared statement's
     * no-argument execute runs.
     */
    private String prepared;

    @Test
    void backupsAndTheRestoreChain() {
        RestoProperties properties = new RestoProperties();
        RestoServiceLocator.register(RestoProperties.class, properties);
        RestoServiceLocator.register(SystemEnvironment.class, new SystemEnvironment(properties));
        RestoServiceLocator.register(SQLServerConnectionProperties.class, new SQLServerConnectionProperties(properties) {
            @Override
            public DbVendor getDbVendor() {
                return DbVendor.MSSQL;
            }

            @Override
            public String getUserDbName() {
                return "resto";
            }
        });
        // The proxy runs the Runnable passed to runTransacted inline on the calling thread; any
        // other method returns null.
        RestoServiceLocator.register(EntityManager.class, (EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EntityManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("runTransacted")) {
                        ((Runnable) args[0]).run();
                    }
                    return null;
                }));
        Connection connection = fake(Connection.class);
        // Per the assertion below, the manual full backup comes out as COPY_ONLY and the automatic
        // differential comes out as DIFFERENTIAL, both to the same file.
        SqlBackupHelper.backup(connection, BackupMode.MANUAL, DatabaseBackupType.DATABASE, null);
        SqlBackupHelper.backup(connection, BackupMode.AUTOMATIC, DatabaseBackupType.DATABASE_DIFFERENTIAL, null);
        // The regex captures the path between TO DISK=N' and the next quote; if the pattern did
        // not match, the whole statement would be kept and the assertion would fail.
        String file = statements.get(0).replaceAll(".*TO DISK=N'([^']*)'.*", "$1");
        // name(i) reads the name from the very statement it is compared with, so this checks the
        // statement's shape and not the generated name text.
        assertEquals(List.of("BACKUP DATABASE [resto] TO DISK=N'" + file + "'  WITH NAME = N'" + name(0) + "', COPY_ONLY",
                "BACKUP DATABASE [resto] TO DISK=N'" + file + "'  WITH NAME = N'" + name(1) + "', DIFFERENTIAL"), statements);

        // Cleared so that the next assertion sees only what the restore runs.
        statements.clear();
        new MultiPartDatabaseBackup(new java.io.File(file)).restore("resto", new DatabaseRestoreOptions(false, true), connection);
        String restore = "RESTORE %s [resto] FROM DISK=N'" + file + "'  WITH FILE=%d, %s";
        // The restore backs up the tail log WITH NORECOVERY, then reads the header and restores
        // header rows 1, 3, 4 and 5 as FILE 2, 4, 5 and 6. The restores skip the first full backup
        // and the "other" database's row, and only the last one uses RECOVERY.
        assertEquals(List.of("BACKUP LOG [resto] TO DISK=N'" + file + "'  WITH NAME = N'" + name(0) + "', NORECOVERY",
                "RESTORE HEADERONLY FROM DISK=N'" + file + "'",
                String.format(restore, "DATABASE", 2, "NORECOVERY"), String.format(restore, "DATABASE", 4, "NORECOVERY"),
                String.format(restore, "LOG", 5, "NORECOVERY"), String.format(restore, "LOG", 6, "RECOVERY")), statements);
    }

    /**
     * Returns the WITH NAME value of the recorded statement at that index; replaceAll returns the
     * whole statement if it has no name.
     */
    private String name(int statement) {
        return statements.get(statement).replaceAll(".*WITH NAME = N'([^']*)'.*", "$1");
    }

    /** A JDBC object answering as SQL Server, recording each statement; the backup file holds two full backups, a differential, a log and a tail log. */
    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type) {
        // Each row gives DatabaseName, the int answered for any getInt, and the boolean answered
        // for any getBoolean; 1, 5 and 2 are the HEADERONLY backup types for full, differential
        // and log, which is why rows 3 to 5 restore as DATABASE, DATABASE and LOG.
        Object[][] header = {{"resto", 1, false}, {"resto", 1, false}, {"other", 5, false}, {"resto", 5, false}, {"resto", 2, false}, {"resto", 2, true}};
        // A one-element array so the lambda can advance it; each fake call gets its own array, so
        // every result set starts before its first row.
        int[] row = {-1};
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getMetaData":
                    return fake(java.sql.DatabaseMetaData.class);
                case "getDatabaseProductName":
                    return "Microsoft SQL Server";
                case "prepareStatement":
                    prepared = (String) args[0];
                    return fake(java.sql.PreparedStatement.class);
                case "createStatement":
                    return fake(java.sql.Statement.class);
                case "execute":
                    // A PreparedStatement's execute has no arguments and records the SQL captured
                    // at prepare time; Statement.execute(String) records its argument.
                    statements.add(args == null ? prepared : (String) args[0]);
                    return false;
                case "executeQuery":
                    statements.add((String) args[0]);
                    return fake(java.sql.ResultSet.class);
                case "next":
                    // Answers true six times, once per header row, and false after that.
                    return ++row[0] < header.length;
                case "getString":
                    // BackupName is "part" plus the row index; any other column label gets null
                    // from the map.
                    return Map.of("BackupName", "part" + row[0], "DatabaseName", header[row[0]][0]).get(args[0]);
                case "getInt":
                    return header[row[0]][1];
                case "getBoolean":
                    return header[row[0]][2];
                case "getTimestamp":
                    return new Timestamp(0);
                default:
                    // Unhandled calls answer 0 for int, false for boolean and null otherwise, so
                    // setters, close and similar calls do nothing.
                    return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
            }
        });
    }
}
