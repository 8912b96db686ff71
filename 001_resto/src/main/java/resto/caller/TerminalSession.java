package resto.caller;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.devices.Terminal;

/** The session of a client terminal for one request: who calls, from where, with which client. */
public interface TerminalSession {
    @NotNull
    Terminal getTerminal();

    @Nullable
    String getClientType();

    @Nullable
    String getClientVersion();

    @Nullable
    Locale getLocale();

    /** The back-office part: the user logged in. */
    @NotNull
    TerminalSessionImpl.Back back();

    /** Binds this session to the current thread until {@link TerminalSessionImpl#forgetLocally()}. */
    void rememberLocally();
}
