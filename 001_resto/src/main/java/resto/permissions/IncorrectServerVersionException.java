package resto.permissions;

/** The server's version does not fit the client (INCORRECT_SERVER_VERSION). */
public class IncorrectServerVersionException extends AuthException {
    public IncorrectServerVersionException(String message) {
        super(message);
    }
}
