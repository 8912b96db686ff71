package resto.db.revisions;

/** The global revision and the cleaning mark kept in the DBVersion row (inside the thread's Hibernate session). */
public interface RevisionDao {
    /** Creates the row on the first start (revision 0); returns the stored revision. */
    int initDbVersion();

    /** The revision of the last committed transaction. */
    int getGlobalRevision();

    /** Moves the revision forward (never back). */
    void updateGlobalRevision(int revision);

    /** The revision up to which DeletedEntity rows were cleaned away: clients older than it need a full update. */
    int getMaxCleanedRevision();

    void updateMaxCleanedRevision(int revision);

    /** The highest revision whose data may be exported: no transaction below it is still running. */
    int getMaxExportableRevision();
}
