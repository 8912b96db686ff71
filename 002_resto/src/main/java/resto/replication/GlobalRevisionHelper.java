package resto.replication;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.revisions.RevisionManager;

/** Global revisions of entities received from a peer, whose revisions count on the peer. */
public final class GlobalRevisionHelper {

    private GlobalRevisionHelper() {
    }

    /**
     * Gives the imported entity this server's last committed global revision in place of the
     * peer's, so it is ordered among the local entities until its own commit stamps it.
     */
    public static void updateGlobalRevision(@NotNull CachedEntity entity) {
        entity.setRevision(RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision());
    }
}
