package resto.replication.conversion;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

/**
 * One change of the replicated model, named by its change id: brings an entity's XML from a peer
 * whose build lacks the change up to this model, and this model's XML down for such a peer. Types
 * are simple class names (or "EntitiesUpdate" for a whole update).
 */
public interface ModelChangeAdapter {

    @NotNull
    String getChangeId();

    @NotNull
    Set<String> getDowngradeableClasses();

    @NotNull
    Set<String> getUpgradeableClasses();

    /** @return whether the XML was changed */
    boolean upgrade(@NotNull XMLValue xml);

    /** @return whether the XML was changed */
    boolean downgrade(@NotNull XMLValue xml);

    /**
     * Classes whose stored entities the upgrade reads (to restore what the peer's model lost), so
     * an import preloads them first.
     */
    @NotNull
    default Set<String> getReplicatedClassesToPreload() {
        return Collections.emptySet();
    }
}
