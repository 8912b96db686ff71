package resto;

/**
 * A machine-readable code carried by a {@link DisplayableException} so that a client can tell kinds
 * of failure apart; implemented by enums such as {@link Err}.
 */
public interface ErrorCode {
    String name();
}
