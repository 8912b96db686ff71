package resto.db.maintenance;

import resto.ErrorCode;
import resto.localization.LocalizedMessages;

/**
 * What kind of database failure an error is, as told apart by
 * {@link resto.db.hibernate.HibernateUtil#decodeDatabaseError}; each code is also the key of its
 * text in the DatabaseErrorCode bundle.
 */
public enum DatabaseErrorCode implements ErrorCode, LocalizedMessages {
    /** Any other failure reported by the database. */
    DB_ERROR,
    /** A table, column or other object the statement needs is missing or different. */
    DB_SCHEMA_ERROR,
    /** The database is damaged (SQL Server: marked suspect). */
    DB_SUSPECT,
    /** The transaction log (PostgreSQL: the disk) is full. */
    DB_LOG_IS_FULL,
    /** The database cannot be reached or the connection broke. */
    DB_NO_CONNECTION,
    /** The transaction was chosen as a deadlock victim or could not be serialised. */
    DB_DEADLOCK_OCCURRED,
    /** The server process serving the connection was terminated. */
    DB_PROCESS_LOST,
    /** Not a database failure. */
    INTERNAL_ERROR
}
