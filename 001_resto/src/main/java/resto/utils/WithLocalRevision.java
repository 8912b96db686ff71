package resto.utils;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

/**
 * Something stamped with a revision and a part within it; together they form its local revision
 * (see {@link LocalRevisionHelper}). Entities and update items implement it.
 */
public interface WithLocalRevision {

    /** Ascending local revision: by revision, then by revision part. */
    Comparator<WithLocalRevision> LOCAL_REVISION_COMPARATOR = Comparator.comparingLong(LocalRevisionHelper::getLocalRevision);

    int getRevision();

    int getRevisionPart();

    /** Whether the item comes after the given revision and part. */
    static boolean isGreaterThan(@NotNull WithLocalRevision item, int revision, int revisionPart) {
        return LocalRevisionHelper.getLocalRevision(item) > LocalRevisionHelper.toLocalRevision(revision, revisionPart);
    }

    /** An entity whose revision part can be set; the part is derived from its id. */
    interface Writable extends WithLocalRevision {
        @NotNull
        Guid getId();

        void setRevisionPart(int revisionPart);
    }
}
