package resto.devices;

import java.util.Map;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.rpc.RemoteService;

/**
 * The tokens a terminal application authorizes with (its secret goes in the terminal token header),
 * and the synchronization tokens of cash registers. A secret is answered only when it is made.
 */
@RemoteService(name = "terminalTokens")
public class TerminalTokenService {

    /** @return the new token's id ("token") and its secret ("secret") */
    @Op
    public static Map<String, Guid> issueToken(@Arg(value = "terminal", req = true) Terminal terminal) {
        Guid secret = TerminalToken.generateSecret();
        TerminalToken token = new TerminalToken(terminal, secret, null);
        token.save();
        return Map.of("token", token.getId(), "secret", secret);
    }

    @Op
    public static void revokeToken(@Arg(value = "token", req = true) TerminalToken token) {
        token.revoke();
    }

    @Op
    public static void deleteToken(@Arg(value = "token", req = true) TerminalToken token) {
        token.softDelete();
    }

    /** @return the token's new secret; the old one no longer authorizes */
    @Op
    public static Guid rotateSecret(@Arg(value = "token", req = true) TerminalToken token) {
        Guid secret = TerminalToken.generateSecret();
        token.updateSecretHash(secret);
        return secret;
    }

    /** Deletes the register's valid tokens and makes it a new one, valid for a day; answers it whole. */
    @Op
    public static ByValue<CashRegisterToken> renewCashRegisterToken(@Arg(value = "cashRegister", req = true) CashRegister cashRegister) {
        RestoServiceLocator.get(EntityManager.class).getAll(CashRegisterToken.class).stream()
                .filter(t -> t.getCashRegister().equals(cashRegister) && t.isValid())
                .forEach(CashRegisterToken::markAsDeleted);
        return ByValue.wrap(CashRegisterToken.updateToken(cashRegister));
    }
}
