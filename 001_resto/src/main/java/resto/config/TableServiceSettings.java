package resto.config;

/** How a group serves guests at tables. */
public class TableServiceSettings {
}
