package resto.db.upgrade;

import org.jetbrains.annotations.NotNull;

import resto.db.hibernate.HibernateConfiguration;
import resto.db.lock.DbLockManager;
import resto.db.metadata.ClassesRegistry;
import resto.db.revisions.RevisionDao;

/**
 * The server's upgrade manager: the upgrade scripts of the build (see
 * {@link UpgradeScriptsConfiguration}), all run before the schema update.
 */
public class RestoUpgradeManager extends UpgradeManager {

    public RestoUpgradeManager(@NotNull ClassesRegistry classesRegistry,
                               @NotNull HibernateConfiguration hibernateConfiguration,
                               @NotNull RevisionDao revisionDao,
                               @NotNull DbLockManager dbLockManager) {
        super(new UpgradeScriptsConfiguration(classesRegistry), hibernateConfiguration, revisionDao, dbLockManager);
    }

    /**
     * No script of this build runs after the schema update. The pending scripts ran before it
     * (the schema update needed to know they were pending), so the database is now up to date.
     */
    @Override
    protected void runUpgradeScriptsAfterSchemaInit() {
        clearNotExecutedScripts();
    }

    /** No script of this build runs after the server has started. */
    @Override
    public void runUpgradeScriptsAfterServerInitialization() {
    }
}
