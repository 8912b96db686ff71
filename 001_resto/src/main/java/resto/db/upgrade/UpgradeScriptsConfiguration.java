package resto.db.upgrade;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.metadata.ClassesRegistry;

/**
 * The upgrade scripts of the build: every concrete class of the packages
 * {@code resto.db.upgrade.script.v<major>_<minor>}, ordered by version (numerically), then by
 * simple class name. Later scripts may rely on earlier ones (a column added in one version and
 * dropped in the next, a permission renamed after it was added).
 */
public class UpgradeScriptsConfiguration {
    private static final Pattern VERSION_PACKAGE = Pattern.compile("resto\\.db\\.upgrade\\.script\\.v(\\d+)_(\\d+)");

    @NotNull
    private final List<UpgradeScript> upgradeScripts;

    public UpgradeScriptsConfiguration(@NotNull ClassesRegistry classesRegistry) {
        List<Class<? extends UpgradeScript>> classes = new ArrayList<>();
        for (Class<? extends UpgradeScript> cls : classesRegistry.getSubClasses(UpgradeScript.class)) {
            if (!Modifier.isAbstract(cls.getModifiers()) && VERSION_PACKAGE.matcher(cls.getPackageName()).matches()) {
                classes.add(cls);
            }
        }
        classes.sort(Comparator.<Class<?>>comparingInt(cls -> version(cls, 1))
                .thenComparingInt(cls -> version(cls, 2))
                .thenComparing(Class::getSimpleName));
        upgradeScripts = Collections.unmodifiableList(classes.stream()
                .map(UpgradeScriptsConfiguration::newScript)
                .collect(Collectors.toList()));
    }

    /** The scripts in the order they run. */
    @NotNull
    public List<UpgradeScript> getUpgradeScripts() {
        return upgradeScripts;
    }

    /** The script that runs before the pending ones; this build has none. */
    @Nullable
    public UpgradeScript getMigrationScript() {
        return null;
    }

    /** Fails if two scripts share an id (the key of UpgradeScripts). */
    public void validateIdUniqueness() {
        Map<String, List<UpgradeScript>> byId = upgradeScripts.stream().collect(Collectors.groupingBy(UpgradeScript::getId));
        List<String> duplicates = byId.entrySet().stream()
                .filter(entry -> entry.getValue().size() > 1)
                .map(entry -> entry.getKey() + " " + entry.getValue().stream()
                        .map(script -> script.getClass().getName()).collect(Collectors.toList()))
                .collect(Collectors.toList());
        if (!duplicates.isEmpty()) {
            throw RestoException.format("Upgrade scripts with the same id: %s", duplicates);
        }
    }

    private static int version(@NotNull Class<?> cls, int group) {
        Matcher matcher = VERSION_PACKAGE.matcher(cls.getPackageName());
        matcher.matches();
        return Integer.parseInt(matcher.group(group));
    }

    @NotNull
    private static UpgradeScript newScript(@NotNull Class<? extends UpgradeScript> cls) {
        try {
            // Some scripts have protected constructors.
            Constructor<? extends UpgradeScript> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw RestoException.wrap(e).format("Cannot create upgrade script %s", cls.getName());
        }
    }
}
