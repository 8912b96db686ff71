package resto.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.google.common.collect.Iterables;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Local revisions: {@code revision << 32 | revisionPart} in one long, ordered by revision and then
 * by part. One revision can stamp very many entities (a large import), so its entities are spread
 * over parts by the hash of their ids, and clients fetch them in batches that end between parts.
 * Parts are positive, which keeps the packing order-preserving and leaves part 0 below every entity
 * of a revision.
 */
public final class LocalRevisionHelper {

    private static final int MIN_REVISION_PART = 1;

    private LocalRevisionHelper() {
    }

    public static long getLocalRevision(@NotNull WithLocalRevision item) {
        return toLocalRevision(item.getRevision(), item.getRevisionPart());
    }

    static long toLocalRevision(int revision, int revisionPart) {
        return (long) revision << 32 | (revisionPart & 0xFFFFFFFFL);
    }

    public static int extractRevision(long localRevision) {
        return (int) (localRevision >> 32);
    }

    public static int extractRevisionPart(long localRevision) {
        return (int) localRevision;
    }

    /** Maps any int (a hash) onto the parts from minValue up to Integer.MAX_VALUE. */
    public static int trimRevisionPart(int value, int minValue) {
        return Math.max(value & Integer.MAX_VALUE, minValue);
    }

    /** Sets the part from the given value, typically the hash of the entity's id. */
    public static void updateRevisionPart(@NotNull WithLocalRevision.Writable entity, int value) {
        entity.setRevisionPart(trimRevisionPart(value, MIN_REVISION_PART));
    }

    /** Sets the part from the hash of the entity's id. */
    public static void updateRevisionPart(@NotNull WithLocalRevision.Writable entity) {
        updateRevisionPart(entity, entity.getId().hashCode());
    }

    /**
     * Cuts a batch, sorted by local revision and fetched with one item over batchSize, so that no
     * local revision is split between this batch and the next: when the batch is full, the items
     * sharing the local revision of the first item left out are dropped too. The result is empty
     * when a single local revision holds more than batchSize items.
     */
    @NotNull
    public static <T extends WithLocalRevision> List<T> cropBatchByRevisionPart(@NotNull List<T> items, int batchSize) {
        if (items.size() <= batchSize) {
            return items;
        }
        long firstLeftOut = getLocalRevision(items.get(batchSize));
        int end = batchSize;
        while (end > 0 && getLocalRevision(items.get(end - 1)) == firstLeftOut) {
            end--;
        }
        return new ArrayList<>(items.subList(0, end));
    }

    /** The local revision of the last item, or the given one when there are no items. */
    @Nullable
    public static Long getLastLocalRevision(@NotNull Collection<? extends WithLocalRevision> items, @Nullable Long whenEmpty) {
        return items.isEmpty() ? whenEmpty : getLocalRevision(Iterables.getLast(items));
    }
}
