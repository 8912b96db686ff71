package resto.config.tableseditor;

import resto.db.DataClassEntityField;

/** Something placed on a hall's layout schema. */
@DataClassEntityField
public abstract class RestaurantSectionObject {
}
