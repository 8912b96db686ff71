package resto.config.tableseditor;

import org.jetbrains.annotations.Nullable;

import resto.back.images.SavedImageInfo;
import resto.db.DataClassEntityField;

/** A picture placed on a hall's layout schema. */
@DataClassEntityField
public class RestaurantSectionImage extends RestaurantSectionObject {
    @Nullable
    private SavedImageInfo image;

    @Nullable
    public SavedImageInfo getImage() {
        return image;
    }
}
