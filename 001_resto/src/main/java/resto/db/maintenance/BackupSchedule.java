package resto.db.maintenance;

import java.time.Duration;
import java.time.LocalTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Which maintenance tasks of the database run, and when; a task without a time does not run. */
public class BackupSchedule {
    /** Full backup each day (SQL Server). */
    @Nullable
    private LocalTime fullBackupTime;

    /** Differential backup each day (SQL Server). */
    @Nullable
    private LocalTime partialBackupTime;

    /** Transaction log backups between the full and differential ones (SQL Server, full recovery model). */
    private boolean logBackupEnabled;

    @NotNull
    private Duration logBackupInterval = Duration.ofHours(1);

    /** Shrink of the log file each day (SQL Server). */
    @Nullable
    private LocalTime shrinkLogTime;

    private boolean shrinkLogInSimpleRecoveryModel;

    /** Shrink of the database each day (SQL Server). */
    @Nullable
    private LocalTime shrinkDatabaseTime;

    /** Index rebuild each day (on PostgreSQL the tables are rewritten). */
    @Nullable
    private LocalTime rebuildIndexesTime;

    /** Rebuild every index, whatever its size and fragmentation and however long it takes. */
    private boolean rebuildIndexesForce;

    /** Otherwise rebuild those fragmented by at least 1/divider, starting none after the soft limit. */
    private int rebuildIndexesDivider = 10;

    private int rebuildIndexesDurationLimitSoftSec = 3600;

    @Nullable
    public LocalTime getFullBackupTime() {
        return fullBackupTime;
    }

    @Nullable
    public LocalTime getPartialBackupTime() {
        return partialBackupTime;
    }

    public boolean isLogBackupEnabled() {
        return logBackupEnabled;
    }

    @NotNull
    public Duration getLogBackupInterval() {
        return logBackupInterval;
    }

    @Nullable
    public LocalTime getShrinkLogTime() {
        return shrinkLogTime;
    }

    public boolean isShrinkLogInSimpleRecoveryModel() {
        return shrinkLogInSimpleRecoveryModel;
    }

    @Nullable
    public LocalTime getShrinkDatabaseTime() {
        return shrinkDatabaseTime;
    }

    @Nullable
    public LocalTime getRebuildIndexesTime() {
        return rebuildIndexesTime;
    }

    public boolean isRebuildIndexesForce() {
        return rebuildIndexesForce;
    }

    public int getRebuildIndexesDivider() {
        return rebuildIndexesDivider;
    }

    public int getRebuildIndexesDurationLimitSoftSec() {
        return rebuildIndexesDurationLimitSoftSec;
    }
}
