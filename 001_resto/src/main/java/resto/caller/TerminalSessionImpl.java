package resto.caller;

import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.devices.Terminal;
import resto.front.User;
import resto.rpc.ServiceAuthorizer;

public class TerminalSessionImpl implements TerminalSession {
    private static final ThreadLocal<TerminalSessionImpl> CURRENT = new ThreadLocal<>();

    @NotNull
    private final Terminal terminal;
    private final Back back = new Back();
    private String clientType;
    private String clientVersion;
    private Locale locale;
    /** When the current call began: every change of one call carries the same operation date. */
    private Date opDate;

    public TerminalSessionImpl(@NotNull Terminal terminal) {
        this.terminal = terminal;
    }

    /** The session bound to the current thread, or null outside a client call. */
    @Nullable
    public static TerminalSession tryGet() {
        return CURRENT.get();
    }

    public static void forgetLocally() {
        CURRENT.remove();
    }

    /** The user of the current call, or null when no user is logged in on this thread (server tasks). */
    @Nullable
    public static User getUserSafe() {
        TerminalSessionImpl session = CURRENT.get();
        return session == null ? null : session.back.getUserSafe();
    }

    /** The date of the current operation: the start of the current call, or now outside a call. */
    @NotNull
    public static Date getOpDate() {
        TerminalSessionImpl session = CURRENT.get();
        return session == null ? new Date() : new Date(session.opDate.getTime());
    }

    @Override
    public void rememberLocally() {
        opDate = new Date();
        CURRENT.set(this);
    }

    @Override
    @NotNull
    public Terminal getTerminal() {
        return terminal;
    }

    @Override
    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    @Override
    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    @NotNull
    public Back back() {
        return back;
    }

    /** The back-office part of a session: the user it is authorized for. */
    public class Back {
        private User user;

        /** Checks the request's credentials for this terminal; throws an AuthException when they fail. */
        public void authorize(@NotNull ServiceAuthorizer authorizer) {
            user = authorizer.authorize(terminal);
        }

        @Nullable
        public User getUserSafe() {
            return user;
        }
    }
}
