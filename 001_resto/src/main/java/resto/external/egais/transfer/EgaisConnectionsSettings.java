/*
 * Mutable settings for all EGAIS connections: a set of EgaisConnectionSettings together with flags
 * for unsealing write-offs, automatic sending, a pending-document send interval, a mark retention
 * count and an optional stop-updating time. Each field initializer matches the value in its
 * default annotation, so a new instance starts with rmsManagedConnection true, an interval of 32,
 * the other flags false and no stop time. getStopUpdatingTimeEffective turns the optional stop
 * time into a value that is never null. equals and hashCode cover the same nine fields.
 */
package resto.external.egais.transfer;

import com.google.common.collect.Sets;

import java.time.LocalTime;
import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.external.egais.EgaisTimeConstants;

@DataClassEntityField
public class EgaisConnectionsSettings {

    @DefaultBool(true)
    private boolean rmsManagedConnection = true;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<EgaisConnectionSettings> connections = Sets.newHashSet();

    @DefaultBool(false)
    private boolean unsealMarkedWriteoffFromStore;

    @DefaultBool(false)
    private boolean unsealUnmarkedWriteoffFromStore;

    @DefaultNull
    @Nullable
    private LocalTime stopUpdatingTime;

    @DefaultBool(false)
    private boolean autoSend;

    @DefaultBool(false)
    private boolean autoSendToday;

    @DefaultNumber(32)
    private int pendingDocumentsSendIntervalMinutes = 32;

    /**
     * Unlike the other fields, this one has no default annotation, and it starts at 0 through the
     * Java default for int.
     */
    private int markKeepDays;

    public boolean isRmsManagedConnection() {
        return rmsManagedConnection;
    }

    public void setRmsManagedConnection(boolean rmsManagedConnection) {
        this.rmsManagedConnection = rmsManagedConnection;
    }

    @org.jetbrains.annotations.NotNull
    public Set<EgaisConnectionSettings> getConnections() {
        // Returns the live set, not a copy. Adding or removing connections through it changes this
        // object and its equals and hashCode results.
        return connections;
    }

    public void setConnections(@org.jetbrains.annotations.NotNull Set<EgaisConnectionSettings> connections) {
        // Keeps the caller's set reference as given, so later changes the caller makes to that set
        // show up here.
        this.connections = connections;
    }

    public boolean isUnsealMarkedWriteoffFromStore() {
        return unsealMarkedWriteoffFromStore;
    }

    public void setUnsealMarkedWriteoffFromStore(boolean unsealMarkedWriteoffFromStore) {
        this.unsealMarkedWriteoffFromStore = unsealMarkedWriteoffFromStore;
    }

    public boolean isUnsealUnmarkedWriteoffFromStore() {
        return unsealUnmarkedWriteoffFromStore;
    }

    public void setUnsealUnmarkedWriteoffFromStore(boolean unsealUnmarkedWriteoffFromStore) {
        this.unsealUnmarkedWriteoffFromStore = unsealUnmarkedWriteoffFromStore;
    }

    @Nullable
    public LocalTime getStopUpdatingTime() {
        return stopUpdatingTime;
    }

    /**
     * Возвращает заданное время остановки обновления ЕГАИС.
     * Если такое время не установлено, то возвращается время по умолчанию {@link EgaisTimeConstants#DEFAULT_STOP_UPDATING_TIME}.
     *
     * @return заданное время остановки обновления либо время по умолчанию.
     */
    @org.jetbrains.annotations.NotNull
    public LocalTime getStopUpdatingTimeEffective() {
        LocalTime time = getStopUpdatingTime();
        // With no time set, this returns the constant's getTime() value. With 02:00 set, it
        // returns 02:00 unchanged.
        return time == null ? EgaisTimeConstants.DEFAULT_STOP_UPDATING_TIME.getTime() : time;
    }

    public void setStopUpdatingTime(@Nullable LocalTime stopUpdatingTime) {
        this.stopUpdatingTime = stopUpdatingTime;
    }

    public boolean isAutoSend() {
        return autoSend;
    }

    public void setAutoSend(boolean autoSend) {
        this.autoSend = autoSend;
    }

    public boolean isAutoSendToday() {
        return autoSendToday;
    }

    public void setAutoSendToday(boolean autoSendToday) {
        this.autoSendToday = autoSendToday;
    }

    public int getPendingDocumentsSendIntervalMinutes() {
        return pendingDocumentsSendIntervalMinutes;
    }

    public void setPendingDocumentsSendIntervalMinutes(int pendingDocumentsSendIntervalMinutes) {
        // The value is stored without a range check, and 32 stays in effect until this setter is
        // called.
        this.pendingDocumentsSendIntervalMinutes = pendingDocumentsSendIntervalMinutes;
    }

    public int getMarkKeepDays() {
        return markKeepDays;
    }

    public void setMarkKeepDays(int markKeepDays) {
        this.markKeepDays = markKeepDays;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EgaisConnectionsSettings that = (EgaisConnectionsSettings) o;
        // Compares the primitive fields with == first, then the connection sets element by
        // element. stopUpdatingTime goes through Objects.equals, so two null times count as equal.
        return rmsManagedConnection == that.rmsManagedConnection &&
                unsealMarkedWriteoffFromStore == that.unsealMarkedWriteoffFromStore &&
                unsealUnmarkedWriteoffFromStore == that.unsealUnmarkedWriteoffFromStore &&
                autoSend == that.autoSend &&
                autoSendToday == that.autoSendToday &&
                pendingDocumentsSendIntervalMinutes == that.pendingDocumentsSendIntervalMinutes &&
                markKeepDays == that.markKeepDays &&
                connections.equals(that.connections) &&
                Objects.equals(stopUpdatingTime, that.stopUpdatingTime);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal objects get equal hashes.
        // Every field is mutable, so the hash changes whenever a setter runs or the live
        // connections set changes.
        return Objects.hash(
                rmsManagedConnection,
                connections,
                unsealMarkedWriteoffFromStore,
                unsealUnmarkedWriteoffFromStore,
                stopUpdatingTime,
                autoSend,
                autoSendToday,
                pendingDocumentsSendIntervalMinutes,
                markKeepDays
        );
    }

}
