package resto.db.lock;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/** The lock this server held is gone: another server holds it, or its row was removed. */
public class DbLockStolenException extends RestoException {
    @Nullable
    private final DBLock existingDbLock;

    public DbLockStolenException(@Nullable DBLock existingDbLock) {
        super(existingDbLock == null ? "Database lock lost: its row was removed"
                : "Database lock taken over by another server: " + existingDbLock);
        this.existingDbLock = existingDbLock;
    }

    /** The lock as another server holds it now; null when no one does. */
    @Nullable
    public DBLock getExistingDbLock() {
        return existingDbLock;
    }
}
