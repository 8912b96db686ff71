package resto.permissions;

/** The calling terminal's token is not valid; the servlet answers 401 with this message. */
public class TerminalTokenInvalidException extends AuthException {
    public TerminalTokenInvalidException(String message) {
        super(message);
    }
}
