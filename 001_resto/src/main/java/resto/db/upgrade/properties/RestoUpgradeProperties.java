package resto.db.upgrade.properties;

import org.jetbrains.annotations.NotNull;

/**
 * The options of the accelerated upgrades (see {@link resto.db.upgrade.annotations.AcceleratedUpgrade}).
 * Every script and table takes the defaults: work and index changes in one transaction, the
 * table's fill factor kept, removed indexes restored.
 */
public class RestoUpgradeProperties {
    private static final UpgradeOptions DEFAULT = new UpgradeOptions(true, 100, true);

    /**
     * @param columnsUpdater the table is updated through a {@link resto.db.upgrade.updaters.ColumnsUpdater}
     */
    @NotNull
    public UpgradeOptions getUpgradeOptions(@NotNull String scriptId, @NotNull String table, boolean postgreSQL,
                                            boolean columnsUpdater) {
        return DEFAULT;
    }
}
