package resto.server;

/** The parts of a {@link resto.Version}, most significant first. */
public enum VersionPart {
    MAJOR,
    MINOR,
    BUILD,
    REVISION
}
