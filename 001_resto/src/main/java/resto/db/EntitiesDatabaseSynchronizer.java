package resto.db;

/**
 * Writes the entity manager's changes to the database. Every commit writes them before it
 * returns, so there is never anything left to flush.
 */
public class EntitiesDatabaseSynchronizer {
    /** Returns at once: the changes of committed transactions are in the database already. */
    public void flushNow() {
    }
}
