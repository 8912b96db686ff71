package resto.db;

import java.util.ArrayList;

/**
 * A list of entities handed to the clients' data model as a list of its own type.
 */
public class EntityList<T extends Entity> extends ArrayList<T> {
}
