package resto.db.upgrade;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.helpers.AffectedIndexes;
import resto.db.upgrade.properties.UpgradeOptions;

/**
 * What one upgrade script runs with: the connection of its transaction, the entity XML store on
 * it, and the index changes and options of its accelerated tables.
 */
public class UpgradeScriptContext {
    @NotNull
    private final Connection connection;
    @NotNull
    private final XMLEntityDao xmlDao;
    private final AffectedIndexes affectedIndexes = new AffectedIndexes(new HashMap<>(), new HashMap<>());
    /** Table -> options of that table. */
    private final Map<String, Map<String, UpgradeOptions>> options = new HashMap<>();

    public UpgradeScriptContext(@NotNull Connection connection) {
        this.connection = connection;
        this.xmlDao = new XMLEntityDao(connection);
    }

    @NotNull
    public Connection getConnection() {
        return connection;
    }

    @NotNull
    public XMLEntityDao getXmlDao() {
        return xmlDao;
    }

    @NotNull
    public AffectedIndexes getAffectedIndexes() {
        return affectedIndexes;
    }

    @NotNull
    public Map<String, Map<String, UpgradeOptions>> getOptions() {
        return options;
    }
}
