/*
 * Checks the rules LocalTaxService.updateLocalTaxes applies before storing local taxes. The rules
 * are: a logged-in user is required, a replicating RMS may change only how a tax is calculated, a
 * tax included in the price needs VAT included in dish prices, the order type set must not be
 * empty, and taxes must not include each other in a loop. It runs on a test database with initial
 * data. The replicating check is switched through EditionManager, and the admin's terminal session
 * is remembered locally and forgotten at teardown.
 */
package resto.back.localTax;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.brand.out.BrandInfo;
import resto.caller.TerminalSessionImpl;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.hibernate.TestDatabase;
import resto.devices.Terminal;
import resto.front.CafeSetup;
import resto.front.InitialData;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.ServiceAuthorizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalTaxServiceTest {
    private static DbEntityManager em;

    @BeforeAll
    static void start() throws Exception {
        TestDatabase.create();
        em = TestDbEntityManager.start();
        InitialData.createIfDatabaseEmpty(em);
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        // The remembered session is forgotten before the database is dropped.
        TerminalSessionImpl.forgetLocally();
        TestDatabase.drop();
    }

    @Test
    void eachTaxIsCheckedBeforeItIsWritten() {
        // The replicating-RMS rule is switched off for the first part of the test.
        EditionManager.INSTANCE.setReplicatingRmsCheck(() -> false);
        CafeSetup cafe = em.getSingleton(CafeSetup.class);
        Account account = cafe.getAccounts().getRevenuesAccount();
        LocalTax cityTax = new LocalTax(Guid.next(), "City tax", account);
        // No session has been authorized yet, so the update is refused.
        assertThrows(DisplayableException.class, () -> update(cityTax));
        logIn(cafe.getAdministrator());
        update(cityTax);
        assertNotNull(em.get(LocalTax.class, cityTax.getId()));

        // A restaurant server of a chain may change only how a tax is calculated.
        EditionManager.INSTANCE.setReplicatingRmsCheck(() -> true);
        // Same id, but a different account, so the change is refused with the RMS and chain brand
        // names as the message arguments.
        LocalTax moved = new LocalTax(cityTax.getId(), "City tax", cafe.getAccounts().getCashAssets());
        assertRefused(RestoServerErrors.LocalTaxChangingOnReplicatingRms, new Object[]{BrandInfo.RMS, BrandInfo.CHAIN}, moved);
        // Same id and account, and only the calculation flag changes, so the update is accepted
        // and stored.
        LocalTax recalculated = new LocalTax(cityTax.getId(), "City tax", account);
        recalculated.setIncludeDishVatInCalculationBase(true);
        update(recalculated);
        assertTrue(em.getStrict(LocalTax.class, cityTax.getId()).isIncludeDishVatInCalculationBase());
        EditionManager.INSTANCE.setReplicatingRmsCheck(() -> false);

        // Dish prices no longer include VAT, so a tax marked as included in the price is refused,
        // with the tax name as the argument.
        em.runTransacted(() -> cafe.setIncludeNdsInDishPrice(false));
        LocalTax resortFee = new LocalTax(Guid.next(), "Resort fee", account);
        resortFee.setIncludedInPrice(true);
        assertRefused(RestoServerErrors.LocalTaxVatIsNotIncludedInPrice, new Object[]{"Resort fee"}, resortFee);
        resortFee.setIncludedInPrice(false);
        // An empty set of order types is refused; setting it back to null below lets the batch get
        // past this rule.
        resortFee.setOrderTypes(Set.of());
        assertRefused(RestoServerErrors.LocalTaxNoOrderTypeSelected, new Object[]{"Resort fee"}, resortFee);

        resortFee.setOrderTypes(null);
        // Each tax includes the other. The pair is refused as circular, and the new resort fee is
        // not stored.
        resortFee.setIncludedLocalTaxes(Map.of(recalculated, true));
        recalculated.setIncludedLocalTaxes(Map.of(resortFee, true));
        assertRefused(RestoServerErrors.LocalTaxCircularDependencies, new Object[]{"Resort fee"}, resortFee, recalculated);
        assertNull(em.get(LocalTax.class, resortFee.getId()));
    }

    private static void logIn(User user) {
        TerminalSessionImpl session = new TerminalSessionImpl(new Terminal("test"));
        // The authorizer returns the given user for any terminal.
        session.back().authorize(new ServiceAuthorizer(null) {
            @Override
            public User authorize(Terminal terminal) {
                return user;
            }
        });
        session.rememberLocally();
    }

    private static void assertRefused(RestoServerErrors error, Object[] args, LocalTax... taxes) {
        assertEquals(LocalizationUtil.getMessage(error, args),
                assertThrows(DisplayableException.class, () -> update(taxes)).getMessage());
    }

    private static void update(LocalTax... taxes) {
        // All the taxes go to the service as one batch inside one transaction.
        List<ByValue<LocalTax>> batch = Stream.of(taxes).map(ByValue::wrap).collect(Collectors.toList());
        em.runTransacted(() -> LocalTaxService.updateLocalTaxes(batch, null, null));
    }
}
