package resto.replication.conversion;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

/**
 * A change that converts nothing: it only makes its change id part of the model change set, so
 * that peers can tell whether a build has it.
 */
public abstract class AbstractModelChangeAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.emptySet();
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.emptySet();
    }

    @Override
    public boolean upgrade(@NotNull XMLValue xml) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue xml) {
        return false;
    }
}
