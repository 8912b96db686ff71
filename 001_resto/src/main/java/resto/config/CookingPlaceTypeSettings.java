package resto.config;

/** Where a group sends the dishes of one cooking place type. */
public class CookingPlaceTypeSettings {
}
