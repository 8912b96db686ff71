package resto.front;

/** When the kitchen starts the dishes of later courses. */
public enum CourseDishesCookingMode {
    START_COOKING_AFTER_DELAY
}
