/*
 * Checks how LocalRevisionHelper packs a revision and a revision part into one long that orders
 * first by revision and then by part. It also checks how batches are cut so that items sharing one
 * local revision are never split across batches, and what the last local revision of a list is.
 */
package resto.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LocalRevisionHelperTest {

    /**
     * The record's component accessors, getRevision and getRevisionPart, supply the
     * WithLocalRevision methods directly.
     */
    private record Item(int getRevision, int getRevisionPart) implements WithLocalRevision {
    }

    /**
     * Reads the arguments in pairs of revision and part, so the count must be even.
     */
    private static List<Item> items(int... revisionAndParts) {
        List<Item> result = new ArrayList<>();
        for (int i = 0; i < revisionAndParts.length; i += 2) {
            result.add(new Item(revisionAndParts[i], revisionAndParts[i + 1]));
        }
        return result;
    }

    @Test
    void packsRevisionAndPart() {
        // The largest possible part still round-trips, and it stays below every part of the next
        // revision.
        long local = LocalRevisionHelper.getLocalRevision(new Item(7, Integer.MAX_VALUE));
        assertEquals(7, LocalRevisionHelper.extractRevision(local));
        assertEquals(Integer.MAX_VALUE, LocalRevisionHelper.extractRevisionPart(local));
        // Any part of a revision sorts below the next revision.
        assertTrue(local < LocalRevisionHelper.getLocalRevision(new Item(8, 1)));
        // Hashes become positive parts.
        assertEquals(1, LocalRevisionHelper.trimRevisionPart(0, 1));
        assertEquals(Integer.MAX_VALUE, LocalRevisionHelper.trimRevisionPart(-1, 1));
        // The comparison is lexicographic on (revision, part): 5/3 is above 5/2 but not above
        // itself, and 6/1 is above even 5/MAX_VALUE.
        assertTrue(WithLocalRevision.isGreaterThan(new Item(5, 3), 5, 2));
        assertFalse(WithLocalRevision.isGreaterThan(new Item(5, 3), 5, 3));
        assertTrue(WithLocalRevision.isGreaterThan(new Item(6, 1), 5, Integer.MAX_VALUE));

        // 2/1, 1/9, 1/3 sort to 1/3, 1/9, 2/1: first by revision, then by part.
        List<Item> sorted = items(2, 1, 1, 9, 1, 3);
        sorted.sort(WithLocalRevision.LOCAL_REVISION_COMPARATOR);
        assertEquals(items(1, 3, 1, 9, 2, 1), sorted);
    }

    @Test
    void cropsBatchesBetweenLocalRevisions() {
        // Three fit; the fourth (one over) shares 2/5 with the third, so both 2/5 items wait.
        assertEquals(items(1, 1, 2, 4), LocalRevisionHelper.cropBatchByRevisionPart(items(1, 1, 2, 4, 2, 5, 2, 5), 3));
        // Here the fourth item starts a new local revision (3/1), so the first three, including
        // the only 2/5, are kept whole.
        assertEquals(items(1, 1, 2, 4, 2, 5), LocalRevisionHelper.cropBatchByRevisionPart(items(1, 1, 2, 4, 2, 5, 3, 1), 3));
        // A list within the limit comes back whole.
        assertEquals(items(1, 1), LocalRevisionHelper.cropBatchByRevisionPart(items(1, 1), 3));
        // One local revision bigger than a batch leaves nothing.
        assertTrue(LocalRevisionHelper.cropBatchByRevisionPart(items(2, 5, 2, 5, 2, 5), 2).isEmpty());

        // The last item's local revision (2/5) is returned; an empty list gives back the default
        // passed in.
        assertEquals(LocalRevisionHelper.getLocalRevision(new Item(2, 5)),
                LocalRevisionHelper.getLastLocalRevision(items(1, 1, 2, 5), 0L));
        assertEquals(42L, LocalRevisionHelper.getLastLocalRevision(Arrays.asList(), 42L));
    }
}
