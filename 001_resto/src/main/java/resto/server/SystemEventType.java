package resto.server;

/** Server life events recorded beside the database lock, for those who share the database. */
public enum SystemEventType {
    SERVER_STARTING,
    SERVER_STOPPED,
    DB_UPGRADE_SCRIPTS,
    DB_UPGRADE_SCHEMA,
    WATCHDOG_DB_LOCK
}
