package resto.permissions;

/** The client expects another edition than the server runs (WRONG_EDITION). */
public class IncorrectEditionException extends AuthException {
    public IncorrectEditionException(String message) {
        super(message);
    }
}
