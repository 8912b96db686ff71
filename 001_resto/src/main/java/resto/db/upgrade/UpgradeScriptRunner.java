package resto.db.upgrade;

import java.sql.Connection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.ResultProcessor;
import resto.utils.log4j.LoggingUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Runs upgrade scripts one after another, each in a context of its own (one connection, one
 * transaction) that is bound to the script while it runs.
 */
public abstract class UpgradeScriptRunner {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String stepName;

    protected UpgradeScriptRunner(@NotNull String stepName) {
        this.stepName = stepName;
    }

    /**
     * Runs the scripts in the given order and stops at the first that fails; the failed script's
     * uncommitted work is rolled back.
     */
    public void runScripts(@NotNull List<UpgradeScript> scripts) {
        for (UpgradeScript script : scripts) {
            LOG.info.format("Upgrade step %s: running script %s", stepName, script.getId());
            long start = System.nanoTime();
            try {
                runWithContextCreation(context -> {
                    script.setContext(context);
                    try {
                        run(script, context);
                    } finally {
                        script.setContext(null);
                    }
                });
            } catch (Exception e) {
                throw RestoException.wrap(e).format("Upgrade script %s failed (step %s)", script.getId(), stepName);
            }
            LOG.info.format("Upgrade step %s: script %s done (elapsed time: %s)", stepName, script.getId(),
                    LoggingUtils.formatElapsedString(start));
        }
    }

    /** Creates a context (see {@link #createContext}) and hands it to the processor. */
    public abstract void runWithContextCreation(@NotNull ResultProcessor<UpgradeScriptContext> processor) throws Exception;

    /** Runs one script in the context bound to it. */
    public abstract void run(@NotNull UpgradeScript upgradeScript, @NotNull UpgradeScriptContext context) throws Exception;

    @NotNull
    protected UpgradeScriptContext createContext(@NotNull Connection connection) {
        return new UpgradeScriptContext(connection);
    }
}
