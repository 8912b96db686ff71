package resto.db.maintenance;

/** The database backup settings kept in CafeSetup. */
public class BackupSettings {
}
