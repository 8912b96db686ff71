package resto.back.cache;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.EntitiesUpdateItem;
import resto.db.Guid;
import resto.utils.LocalRevisionHelper;

/**
 * The entities a client lacks: those changed after the revision it holds, up to {@link #getRevision()}
 * (or all of them, {@link #isFullUpdate()}). A partial update is one batch of such a delta; its
 * {@link #getLocalRevision()} is where the next batch starts.
 */
public class EntitiesUpdate {
    private int revision;
    @Nullable
    private Guid serverInstanceId;
    private boolean fullUpdate;
    private List<EntitiesUpdateItem> items = new ArrayList<>();
    private boolean partial;
    private long localRevision;

    public EntitiesUpdate(int revision, @Nullable Guid serverInstanceId, boolean fullUpdate) {
        this(revision, serverInstanceId, fullUpdate, new ArrayList<>());
    }

    /** @param items in local revision order; the local revision is that of the last one */
    public EntitiesUpdate(int revision, @Nullable Guid serverInstanceId, boolean fullUpdate, @NotNull List<EntitiesUpdateItem> items) {
        this.revision = revision;
        this.serverInstanceId = serverInstanceId;
        this.fullUpdate = fullUpdate;
        this.items = items;
        this.localRevision = LocalRevisionHelper.getLastLocalRevision(items, (long) revision << 32);
    }

    /** The update holds the whole delta: the client has every part of {@link #getRevision()} after it. */
    public void updateLocalRevision() {
        localRevision = (long) revision << 32 | Integer.MAX_VALUE;
    }

    public int getRevision() {
        return revision;
    }

    @Nullable
    public Guid getServerInstanceId() {
        return serverInstanceId;
    }

    public boolean isFullUpdate() {
        return fullUpdate;
    }

    @NotNull
    public List<EntitiesUpdateItem> getItems() {
        return items;
    }

    public boolean isPartial() {
        return partial;
    }

    public void setPartial(boolean partial) {
        this.partial = partial;
    }

    public long getLocalRevision() {
        return localRevision;
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
