/*
 * Saves a notification configuration to the database and mirrors it into an XML file under the
 * server home directory, so that a copy can still be read when the database read fails. update
 * writes the entity in a transaction and then rewrites the file. load reads the database
 * singleton, and if anything in that transaction throws, it parses the file instead. File reads
 * and writes go through one static lock that all instances share.
 */
package resto.watchdog.notification;

import java.io.File;

import org.jetbrains.annotations.NotNull;

import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.XMLConverter;
import resto.utils.FileUtil;
import resto.utils.log4j.RestoLogger;

public class NotificationConfigurationDao {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Static, so every DAO instance, whatever its file name, serializes backup-file access through
     * this one monitor.
     */
    private static final Object CONFIG_BACKUP_LOCK = new Object();

    // Файл-дубликат, в котором конфигурация хранится в XML, чтобы
    // она вступила в силу даже если не поднята БД
    private final String backupFileName;
    private final EntityManager entityManager;

    public NotificationConfigurationDao(@NotNull String backupFileName, @NotNull EntityManager entityManager) {
        this.backupFileName = backupFileName;
        this.entityManager = entityManager;
    }

    /**
     * The database write comes first, and an exception from it propagates and skips the file. The
     * file write after it is best-effort: its failure is only logged, so the caller still returns
     * normally.
     */
    public void update(@NotNull final ByValue<NotificationConfiguration> configuration) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            NotificationConfiguration configuration2 = EntityUtil.updateEntity(configuration);
        });

        try {
            saveToFile(configuration.value());
        } catch (Exception e) {
            LOG.error.format(e, "Cannot save configuration to file: %s", backupFileName);
        }
    }

    /**
     * Returns a deep clone made inside the transaction after initialization, not the managed
     * singleton itself. Only exceptions from the transaction trigger the file fallback, and
     * exceptions from loadFromFile itself propagate to the caller.
     */
    public NotificationConfiguration load() {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        try {
            return entityManager.callTransacted(() -> {
                NotificationConfiguration config = entityManager.getSingleton(NotificationConfiguration.class);
                EntityUtil.ensureInitialized(config);
                return EntityUtil.deepClone(config);
            });
        } catch (Exception e) {
            LOG.error.format(e, "Cannot load configuration from database");
            return loadFromFile();
        }
    }


    private void saveToFile(NotificationConfiguration configuration) {
        // XML is built before taking the lock, so only the file write is held under it.
        String xml = XMLConverter.INSTANCE.getXml(NotificationConfiguration.class, configuration);
        synchronized (CONFIG_BACKUP_LOCK) {
            FileUtil.putFileContents(getBackupFile(), xml);
        }
    }

    private NotificationConfiguration loadFromFile() {
        String configXml;
        synchronized (CONFIG_BACKUP_LOCK) {
            configXml = FileUtil.getFileContents(getBackupFile());
        }
        // Only the raw read is under the lock, so it cannot interleave with a save from this
        // process; parsing runs after release.
        return XMLConverter.INSTANCE.fromXmlString(NotificationConfiguration.class, configXml);
    }

    private File getBackupFile() {
        SystemEnvironment environment = RestoServiceLocator.get(SystemEnvironment.class);
        // The path is resolved against the server home on every call.
        return FileUtil.resolvePath(environment.getRestoServerHome(), backupFileName);
    }
}
