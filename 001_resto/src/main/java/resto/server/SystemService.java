/*
 * Offers server-wide operations: the watchdog results for the user of the current call, and
 * stopping or starting the SQL Server Windows service the configured connection points at. Both
 * service operations derive the service name from the connection URL and run the system command
 * net, waiting for it to finish.
 */
package resto.server;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.DbVendor;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.watchdog.CheckResult;
import resto.watchdog.SystemWatchDog;

/** Server-wide operations. */
public final class SystemService {
    /**
     * Case-insensitive; it captures the value after ";instanceName=" up to the next semicolon,
     * allowing spaces around the equals sign.
     */
    private static final Pattern INSTANCE_NAME = Pattern.compile("(?i);\\s*instanceName\\s*=\\s*([^;]+)");

    private SystemService() {
    }

    /** The watchdog's problems due to be shown to the user of the current call. */
    @NotNull
    public static Collection<CheckResult> getWatchdogCheckResults() {
        return RestoServiceLocator.get(SystemWatchDog.class)
                .getResultsForUser(TerminalSessionImpl.getUserSafe(), TerminalSessionImpl.getOpDate());
    }

    /** Stops the Windows service of the local SQL Server instance the server works on. */
    public static void stopSQLServer() {
        sqlServerService("stop");
    }

    public static void startSQLServer() {
        sqlServerService("start");
    }

    private static void sqlServerService(@NotNull String command) {
        SQLServerConnectionProperties connection = RestoServiceLocator.get(SQLServerConnectionProperties.class);
        // Only the MSSQL vendor is handled; any other vendor fails at once.
        if (connection.getDbVendor() != DbVendor.MSSQL) {
            throw RestoException.format("Not supported for PostgreSQL");
        }
        Matcher instance = INSTANCE_NAME.matcher(connection.getUserConnectionUrl());
        // Example: a URL holding ";instanceName = EXPRESS1;databaseName=x" gives "MSSQL$EXPRESS1",
        // while a URL without instanceName gives the default service MSSQLSERVER.
        String service = instance.find() ? "MSSQL$" + instance.group(1).trim() : "MSSQLSERVER";
        boolean done;
        try {
            Process process = new ProcessBuilder("net", command, service).inheritIO().start();
            // Output goes to the server's console. The call waits up to ten minutes, and it counts
            // as done only if net exits within that time with code 0.
            done = process.waitFor(10, TimeUnit.MINUTES) && process.exitValue() == 0;
        } catch (IOException | InterruptedException e) {
            throw RestoException.wrap(e).format("Cannot %s SQL Server service %s", command, service);
        }
        // A timeout and a non-zero exit both end up here with the same error.
        if (!done) {
            throw RestoException.format("net %s %s failed", command, service);
        }
    }
}
