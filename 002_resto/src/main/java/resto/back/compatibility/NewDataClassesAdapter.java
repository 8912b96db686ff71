package resto.back.compatibility;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

/**
 * A change that added entity classes: an update sent to a peer without it loses every record of
 * those classes.
 */
public abstract class NewDataClassesAdapter extends DowngradableRawEntitiesUpdateFilter {

    protected NewDataClassesAdapter(@NotNull String changeId, @NotNull String... classNames) {
        super(changeId, allRecordsOf(classNames));
    }

    @NotNull
    private static Map<String, Predicate<XMLValue>> allRecordsOf(@NotNull String... classNames) {
        // A null predicate removes every record of the class.
        Map<String, Predicate<XMLValue>> result = new HashMap<>();
        for (String className : classNames) {
            result.put(className, null);
        }
        return result;
    }
}
