package resto.front.processing;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.config.Conception;
import resto.db.Guid;

/**
 * What sets a document made from a cash session's sales apart from the session's other documents:
 * sales with equal headers go into one document.
 */
public abstract class DocumentHeader {
    @NotNull
    private final DateTime dateIncoming;
    @Nullable
    private final Conception conception;
    @Nullable
    private final Guid sessionId;
    /** The parts the kind of document adds to the header (stores, accounts...). */
    @NotNull
    private final List<Object> parts;

    protected DocumentHeader(@NotNull DateTime dateIncoming, @Nullable Conception conception, @Nullable Guid sessionId,
                             Object... parts) {
        this.dateIncoming = dateIncoming;
        this.conception = conception;
        this.sessionId = sessionId;
        this.parts = Arrays.asList(parts);
    }

    @NotNull
    public DateTime getDateIncoming() {
        return dateIncoming;
    }

    @Nullable
    public Guid getSessionId() {
        return sessionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DocumentHeader that = (DocumentHeader) o;
        return dateIncoming.isEqual(that.dateIncoming) && Objects.equals(conception, that.conception)
                && Objects.equals(sessionId, that.sessionId) && parts.equals(that.parts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dateIncoming.getMillis(), conception, sessionId, parts);
    }
}
