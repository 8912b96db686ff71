package resto.franchise;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

/**
 * An entity copied between franchise servers. The copies keep the ids that tie them to their
 * origin, since each server gives its copy an id of its own.
 */
public interface FranchiseReplicatableEntity {
    /** The id shared by all copies of the entity. */
    @Nullable
    Guid getFranchiseUniqueId();

    void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId);

    /** The id the entity has on the server it was copied from. */
    @Deprecated
    @Nullable
    Guid getFranchiseOriginalId();

    @Deprecated
    void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId);

    /** The id of the copy on the master server, used to resolve references to it. */
    @Nullable
    Guid getFranchiseMasterId();

    void setFranchiseMasterId(@Nullable Guid franchiseMasterId);
}
