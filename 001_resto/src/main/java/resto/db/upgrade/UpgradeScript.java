package resto.db.upgrade;

import com.google.common.collect.ImmutableList;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.customization.EditionManager;
import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.utils.Pair;

/**
 * A change of the stored data or schema made once when a database is upgraded, before the
 * Hibernate schema update and before the entity manager loads; it works on the JDBC connection and
 * the entity XML of its context (see {@link UpgradeScriptRunner}). Its id is recorded in
 * UpgradeScripts once it has run.
 */
public abstract class UpgradeScript {
    /** Where forced-replication marks are kept until replication takes them. */
    private static final String FORCED_REPLICATION_TABLE = "ForcedReplication";
    private static final List<String> USER_DEPENDENCIES = ImmutableList.of("Role");
    private static final List<String> PRODUCT_DEPENDENCIES =
            ImmutableList.of("ProductGroup", "ProductCategory", "MeasureUnit", "TaxCategory");

    @Nullable
    private UpgradeScriptContext context;

    public abstract void runUpgradeScript() throws Exception;

    /**
     * The id recorded in UpgradeScripts (at most 100 characters): the simple class name. A script
     * whose class may be renamed pins its id by overriding this.
     */
    @NotNull
    public String getId() {
        return getClass().getSimpleName();
    }

    void setContext(@Nullable UpgradeScriptContext context) {
        this.context = context;
    }

    @NotNull
    private UpgradeScriptContext getContext() {
        if (context == null) {
            throw RestoException.format("Upgrade script %s is not running", getId());
        }
        return context;
    }

    @NotNull
    public Connection getConnection() {
        return getContext().getConnection();
    }

    @NotNull
    public XMLEntityDao getXmlDao() {
        return getContext().getXmlDao();
    }

    /**
     * Whether this is a restaurant server bound to a chain (not the chain, and its ServerInstance
     * names a chain node): it takes the data the script changes from the chain.
     */
    protected boolean isReplicatingRMS() {
        if (EditionManager.getInstance().current().isChain()) {
            return false;
        }
        XMLEntity serverInstance = getXmlDao().tryLoadSingleton("ServerInstance");
        return serverInstance != null && !serverInstance.isPropertyNull("chainNode");
    }

    /** The chain server, or a restaurant server that is not bound to a chain. */
    protected boolean isChainOrStandaloneRMS() {
        return !isReplicatingRMS();
    }

    /** Asks replication to take every entity of the class from the chain again. */
    protected void addForcedReplicationClass(@NotNull String className) {
        addForcedReplicationClass(className, false, false);
    }

    /**
     * @param dependency       the class is forced for the entities of other forced classes that refer to it
     * @param withDependencies the classes the class refers to are to be taken too
     */
    protected void addForcedReplicationClass(@NotNull String className, boolean dependency, boolean withDependencies) {
        Connection connection = getConnection();
        boolean postgreSQL = DBUtil.isPostgreSQL(connection);
        String bool = postgreSQL ? "boolean" : "bit";
        DBUtil.createOrAlterTable(connection, FORCED_REPLICATION_TABLE,
                Pair.create("className", (postgreSQL ? "varchar(100)" : "nvarchar(100)") + " primary key"),
                Pair.create("dependency", bool + " not null"),
                Pair.create("withDependencies", bool + " not null"));
        // A class asked for both as a dependency and on its own is forced on its own.
        String and = postgreSQL ? "AND" : "&";
        String or = postgreSQL ? "OR" : "|";
        int updated = new QueryBuilder(String.format("UPDATE ForcedReplication SET dependency = dependency %s ?, "
                + "withDependencies = withDependencies %s ? WHERE className = ?", and, or), dependency, withDependencies, className)
                .executeUpdate(connection);
        if (updated == 0) {
            new QueryBuilder("INSERT INTO ForcedReplication (className, dependency, withDependencies) VALUES (?, ?, ?)",
                    className, dependency, withDependencies).executeUpdate(connection);
        }
    }

    /** The classes a user refers to, as dependencies. */
    protected void addForcedReplicationUserDependencies() {
        USER_DEPENDENCIES.forEach(className -> addForcedReplicationClass(className, true, false));
    }

    /** The classes a product refers to, as dependencies. */
    protected void addForcedReplicationProductDependencies() {
        PRODUCT_DEPENDENCIES.forEach(className -> addForcedReplicationClass(className, true, false));
    }

    /** The map's keys and values as text (null for null), in document order. */
    @NotNull
    protected static Map<String, String> decodeMap(@NotNull Map<XMLValue, XMLValue> map) {
        Map<String, String> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key.getStringValue(), value.getStringValue()));
        return result;
    }

    /** Detached values of the map's keys and values, for {@link XMLValue#setMapValue}. */
    @NotNull
    protected static Map<XMLValue, XMLValue> encodeMap(@NotNull Map<String, String> map) {
        Map<XMLValue, XMLValue> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(text(key), text(value)));
        return result;
    }

    @NotNull
    private static XMLValue text(@Nullable String text) {
        XMLValue value = XMLValue.fromOuterXml("<i/>");
        value.setStringValue(text);
        return value;
    }

    @Override
    public String toString() {
        return getId();
    }
}
