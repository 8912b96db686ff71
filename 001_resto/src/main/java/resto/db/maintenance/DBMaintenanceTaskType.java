package resto.db.maintenance;

/** The database maintenance task running now ({@link #NOTHING} when none is). */
public enum DBMaintenanceTaskType {
    NOTHING,
    BACKUP,
    CLEAREVENTS,
    CLEARSAVEDIMAGE,
    CLEARLOG,
    CLEARDB,
    RESTART,
    REBUILDINDEX
}
