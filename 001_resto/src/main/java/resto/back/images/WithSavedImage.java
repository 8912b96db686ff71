package resto.back.images;

import java.util.Set;

import resto.db.Guid;

/** An entity that refers to saved images, so that images nobody refers to can be removed. */
public interface WithSavedImage {
    /** The ids of the images referred to now. */
    Set<Guid> getImageIds();
}
