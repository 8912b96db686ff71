/*
 * Checks a Corporation on a fresh test database. Creating it and then changing its currency must
 * leave one created and one updated user-action event. Its money precision starts at 2 and is
 * clamped into 0 to 4. Making it its own parent gives exactly one validation error.
 */
package resto.chain.corporation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TestDatabase;
import resto.event.UserActionEventType;
import resto.front.currency.Currency;
import resto.validate.SimpleValidationInfo;

class CorporationTest {
    @BeforeAll
    static void createDatabase() throws Exception {
        TestDatabase.create();
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void corporationIsAnnouncedOnceClampsItsPrecisionAndHasNoParent() throws Exception {
        // Each run starts its own entity manager on the database that createDatabase made.
        DbEntityManager em = TestDbEntityManager.start();
        Corporation corporation = em.callTransacted(() -> new Corporation(Guid.next(), "Chain", new Currency()));
        em.runTransacted(() -> corporation.setCurrency(new Currency()));
        assertEquals(List.of(UserActionEventType.CORPORATION_CREATED, UserActionEventType.CORPORATION_UPDATED),
                HibernateSession.execReadonly(() -> HibernateSession.get()
                        .createQuery("select type from UserActionEvent order by type", UserActionEventType.class).list()));

        assertEquals(2, corporation.getMoneyPrecision());
        corporation.setMoneyPrecision(7);
        // Worked values: 7 is stored as 4 and -1 as 0, so the setter clamps instead of rejecting.
        assertEquals(4, corporation.getMoneyPrecision());
        corporation.setMoneyPrecision(-1);
        assertEquals(0, corporation.getMoneyPrecision());

        SimpleValidationInfo info = new SimpleValidationInfo();
        // The same info collects both runs and ends with one error, so this first, parentless
        // check is expected to add none.
        corporation.validate(info);
        // The private parent field of CorporatedEntity is set by reflection to the corporation
        // itself to make a self-parent.
        Field parent = CorporatedEntity.class.getDeclaredField("parent");
        parent.setAccessible(true);
        parent.set(corporation, corporation);
        corporation.validate(info);
        assertEquals(1, info.getErrors().size());
    }
}
