package resto.permissions;

/** The client's version does not fit the server (INCORRECT_BACK_VERSION). */
public class IncorrectClientVersionException extends AuthException {
    public IncorrectClientVersionException(String message) {
        super(message);
    }
}
