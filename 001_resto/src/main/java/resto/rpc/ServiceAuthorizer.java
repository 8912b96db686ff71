/*
 * Decides whether a remote call may proceed, reading only the headers of the HTTP request it was
 * built with. The checks run in a fixed order: client version, edition, user credentials, then the
 * terminal's token. Each failed check throws an AuthException or a subclass naming the reason, so
 * the first failing check ends authorization. Version and edition are skipped when the client
 * omits their header, and so is the token check; the login and password are always required.
 */
package resto.rpc;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

import resto.Version;
import resto.back.employees.dao.UsersDao;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.Guid;
import resto.devices.Terminal;
import resto.devices.TerminalTokenValidator;
import resto.front.User;
import resto.permissions.AuthException;
import resto.permissions.IncorrectClientVersionException;
import resto.permissions.IncorrectEditionException;
import resto.permissions.IncorrectServerVersionException;
import resto.permissions.TerminalTokenInvalidException;
import resto.server.VersionPart;

/**
 * Checks the credentials of a remote call from its headers: the client's version and edition,
 * the user's login and password, and the terminal's token when one is presented.
 */
public class ServiceAuthorizer {
    @NotNull
    private final HttpServletRequest request;

    public ServiceAuthorizer(@NotNull HttpServletRequest request) {
        this.request = request;
    }

    /**
     * @return the user logged in
     * @throws AuthException (or a subclass naming the reason) when the call may not proceed
     */
    @NotNull
    public User authorize(@NotNull Terminal terminal) {
        // Version and edition come first, so a mismatched client is refused before its password is
        // checked; the token is checked only after the user is known.
        checkVersion();
        checkEdition();
        User user = checkUser();
        checkTerminalToken(terminal);
        return user;
    }

    /** Client and server must agree in major and minor version; a client that sends none is not checked. */
    private void checkVersion() {
        String clientVersion = request.getHeader(RPCHeaders.BACK_VERSION.getName());
        // No version header means the version check is skipped entirely.
        if (clientVersion == null) {
            return;
        }
        if (!Version.isValidLongDescription(clientVersion)) {
            throw new IncorrectClientVersionException("Malformed client version: " + clientVersion);
        }
        Version server = Version.getCurrentVersion();
        // Compares up to the minor part: a client at 8.3 against a server at 8.4 gives a negative
        // result and is reported as an old client, while 8.5 against 8.4 reports an old server.
        int compare = Version.fromLongDescription(clientVersion).compareTo(server, VersionPart.MINOR);
        if (compare < 0) {
            throw new IncorrectClientVersionException(String.format("Client version %s is older than server version %s", clientVersion, server));
        }
        if (compare > 0) {
            throw new IncorrectServerVersionException(String.format("Server version %s is older than client version %s", server, clientVersion));
        }
    }

    private void checkEdition() {
        String clientEdition = request.getHeader(RPCHeaders.EDITION.getName());
        String serverEdition = EditionManager.getInstance().current().getId();
        // A missing edition header passes; only an edition that is sent must equal the server's.
        if (clientEdition != null && !clientEdition.equals(serverEdition)) {
            throw new IncorrectEditionException(String.format("Client edition '%s' differs from server edition '%s'", clientEdition, serverEdition));
        }
    }

    @NotNull
    private User checkUser() {
        String login = request.getHeader(RPCHeaders.LOGIN.getName());
        // A missing login header gives no user, and deleted users are never matched, so both fail
        // below as wrong credentials.
        User user = login == null ? null : RestoServiceLocator.get(UsersDao.class).getUserByLogin(login, u -> !u.isDeleted());
        // A missing password header is passed as null to the password check; an unknown login and
        // a wrong password give the same message.
        if (user == null || !user.isPasswordValid(request.getHeader(RPCHeaders.PASSWORD.getName()))) {
            throw new AuthException(String.format("Wrong login or password for '%s'", login));
        }
        return user;
    }

    private void checkTerminalToken(@NotNull Terminal terminal) {
        String secret = request.getHeader(RPCHeaders.TERMINAL_TOKEN.getName());
        // Without a token header the terminal is not checked at all.
        if (secret == null) {
            return;
        }
        Guid parsed;
        try {
            // Any parse failure of the secret becomes TerminalTokenInvalidException, so callers
            // see one reason for every bad token.
            parsed = Guid.parseUUID(secret);
        } catch (RuntimeException e) {
            throw new TerminalTokenInvalidException("Malformed terminal token");
        }
        if (!TerminalTokenValidator.isValid(terminal, parsed)) {
            throw new TerminalTokenInvalidException(String.format("Terminal token is not valid for %s", terminal));
        }
    }
}
