/*
 * Turns saved-image descriptors into their image ids and skips null descriptors and null ids.
 */
package resto.back.images;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

/**
 * The private constructor stops instances; the class only has static helpers.
 */
public final class SavedImageUtil {
    private SavedImageUtil() {
    }

    /** A new mutable set of the ids of the images given; nulls are skipped. */
    @NotNull
    public static Set<Guid> makeImageIdSet(SavedImageInfo... images) {
        // A HashSet collapses duplicate ids, and a call with no images gives an empty set.
        Set<Guid> result = new HashSet<>();
        for (SavedImageInfo image : images) {
            Guid id = extractImageId(image);
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }

    @Nullable
    public static Guid extractImageId(@Nullable SavedImageInfo image) {
        // A null descriptor gives null instead of failing.
        return image == null ? null : image.getImageId();
    }
}
