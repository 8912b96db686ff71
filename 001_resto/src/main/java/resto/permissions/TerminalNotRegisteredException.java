package resto.permissions;

/** The calling terminal is not registered and anonymous terminals are not allowed (TERMINAL_NOT_REGISTERED). */
public class TerminalNotRegisteredException extends AuthException {
    public TerminalNotRegisteredException(String message) {
        super(message);
    }
}
