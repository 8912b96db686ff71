package resto.db.loaders;

/** How a commit treats the revision of an entity its loader writes. */
public enum RevisionIncrementMode {
    /** The entity gets the revision of the commit. */
    NEED_UPDATE
}
