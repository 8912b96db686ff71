package resto.permissions;

/** A request whose caller could not be authenticated; the servlet answers it with AUTH_FAILED. */
public class AuthException extends RuntimeException {
    public AuthException(String message) {
        super(message);
    }
}
