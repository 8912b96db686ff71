/*
 * Builds proxy HttpServletRequests that carry client-type, terminal-id and login headers, and
 * resolves them to a Terminal through RestoSessionAccessor.buildFromRequest against a test
 * database. One DbEntityManager, started once, runs the transactions of every test. The other
 * tests create terminals and tokens in transactions and check TerminalTokenValidator and
 * TerminalTokenService: issuing, rotating and revoking secrets, and renewing register tokens.
 */
package resto.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RestoException;
import resto.caller.RestoSessionAccessor;
import resto.caller.TerminalSessionImpl;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TestDatabase;

class TerminalTest {
    /**
     * Started once in start and shared by every test, so the terminals created in one test stay
     * visible to the others.
     */
    private static DbEntityManager em;

    @BeforeAll
    static void start() throws Exception {
        TestDatabase.create();
        em = TestDbEntityManager.start();
    }

    @AfterAll
    static void drop() throws Exception {
        TestDatabase.drop();
    }

    private static Terminal resolve(String clientType, String terminalId, boolean allowAnonymous) throws Exception {
        // The login is always "ann"; only the client type and terminal id vary.
        Map<String, String> headers = Map.of("X-Resto-Client-Type", clientType, "X-Resto-Terminal-Id", terminalId, "X-Resto-Login", "ann");
        // The proxy answers getHeader from the map and getRemoteAddr with the loopback address;
        // every other call gets null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(TerminalTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getHeader") ? headers.get((String) args[0])
                                : method.getName().equals("getRemoteAddr") ? "127.0.0.1" : null);
        return ((TerminalSessionImpl) RestoSessionAccessor.buildFromRequest(request, allowAnonymous)).getTerminal();
    }

    @Test
    void unknownTerminalIsCreatedAnonymousOnceAndRestoredAfterDeletionWhileBackIsAlwaysServed() throws Exception {
        // An unknown FRONT terminal with anonymous access allowed is created anonymous, with
        // access, and with the header id as its launcher id.
        Terminal front = resolve("FRONT", "T-1", true);
        assertTrue(front.isAnonymous() && front.isAllowedAccess());
        assertEquals("T-1", front.getLauncherId());
        // The same instance comes back once it exists, even with anonymous access refused.
        assertSame(front, resolve("FRONT", "T-1", false));

        // A deleted terminal is resolved to the same instance and is no longer deleted.
        em.runTransacted(front::markDeleted);
        assertSame(front, resolve("FRONT", "T-1", false));
        assertFalse(front.isDeleted());

        // An unknown id with anonymous access refused throws.
        assertThrows(RestoException.class, () -> resolve("FRONT", "T-2", false));
        // A BACK client is served under the name "BACK:" plus the login.
        assertEquals("BACK:ann", resolve("BACK", "T-3", false).getName());
    }

    @Test
    void tokenAuthorizesWithItsSecretOnlyUntilRevoked() {
        Terminal terminal = em.callTransacted(() -> new Terminal(Guid.next(), "T-9", "Bar", true, false, "pc"));
        Guid secret = TerminalToken.generateSecret();
        TerminalToken token = em.callTransacted(() -> {
            TerminalToken t = new TerminalToken(terminal, secret, null);
            t.save();
            return t;
        });
        // Only a hash of the secret is kept, with this fixed prefix.
        assertTrue(token.getSecretHash().startsWith("$2a$09$"), token.getSecretHash());
        // The matching secret validates; a random one does not.
        assertTrue(TerminalTokenValidator.isValid(terminal, secret));
        assertFalse(TerminalTokenValidator.isValid(terminal, Guid.next()));

        em.runTransacted(token::revoke);
        assertFalse(TerminalTokenValidator.isValid(terminal, secret));
        // After revoking, the stored hash is replaced by text starting "REVOKED ON", read back in
        // a fresh read-only session.
        assertTrue(HibernateSession.execReadonly(() -> HibernateSession.get().get(TerminalToken.class, token.getId()).getSecretHash())
                .startsWith("REVOKED ON"));
    }

    @Test
    void serviceIssuesAndRotatesSecretsAndRenewsRegisterTokens() {
        Terminal terminal = em.callTransacted(() -> new Terminal(Guid.next(), "T-8", "Bar", true, false, "pc"));
        // Returns the new token's id under "token" and its raw secret under "secret".
        Map<String, Guid> issued = em.callTransacted(() -> TerminalTokenService.issueToken(terminal));
        assertTrue(TerminalTokenValidator.isValid(terminal, issued.get("secret")));
        // Rotating makes the issued secret invalid and the returned one valid.
        Guid rotated = em.callTransacted(() -> TerminalTokenService.rotateSecret(em.get(TerminalToken.class, issued.get("token"))));
        assertFalse(TerminalTokenValidator.isValid(terminal, issued.get("secret")));
        assertTrue(TerminalTokenValidator.isValid(terminal, rotated));

        CashRegister register = em.callTransacted(() -> new CashRegister(Guid.next(), Guid.next(), new CashRegisterTest.Driver(),
                "Register", 1, 0, true, false, new ArrayList<>(), false));
        // Each renewal replaces the register's token: the first one turns invalid and only the
        // second stays valid.
        CashRegisterToken first = em.callTransacted(() -> TerminalTokenService.renewCashRegisterToken(register)).value();
        CashRegisterToken second = em.callTransacted(() -> TerminalTokenService.renewCashRegisterToken(register)).value();
        assertFalse(first.isValid());
        assertTrue(second.isValid());
    }
}
