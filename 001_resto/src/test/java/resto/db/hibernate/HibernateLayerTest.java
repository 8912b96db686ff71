/*
 * Exercises the Hibernate and JDBC helpers against a PostgreSQL database made once for the class.
 * Before that, the locator gets an EntityManager proxy that answers only get(Held.class, HELD's
 * id), which is how a reference column turns a stored id back into HELD. The tests cover schema
 * generation and type-change detection, column types for references, Guids, XML values and
 * numbers, typed criteria, rollback and error decoding, the DDL helpers and the database locale
 * check. All of them share the one database.
 */
package resto.db.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Entity;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.datasource.RestoDataSource;
import resto.db.maintenance.DatabaseErrorCode;
import resto.db.upgrade.DdlInfo;
import resto.event.RestoEvent;
import resto.front.payment.SessionFullReport;
import resto.localization.DbLocaleAccessor;
import resto.localization.LocaleMismatchException;
import resto.utils.Pair;

/**
 * The Hibernate and JDBC layer against a database of its own on the local PostgreSQL.
 */
class HibernateLayerTest {
    /**
     * Set in createDatabase and used by the schema test to generate update scripts.
     */
    private static HibernateConfiguration configuration;

    /** A cached entity that the stand-in entity manager holds. */
    static class Held extends resto.db.Entity {
        Held(Guid id) {
            super(id);
        }
    }

    /** A row that references a held entity. */
    @Entity
    static class Referrer extends resto.db.Entity {
        /**
         * Stored as the entity's id; on load the registered EntityManager is asked for it, hence
         * the proxy in createDatabase.
         */
        @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
        Held held;
        @Type(type = "resto.db.hibernate.type.GuidType")
        Guid other;
        /**
         * The list is written as XML into one column; the parameters name this class and field.
         */
        @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
                @Parameter(name = "className", value = "Referrer"), @Parameter(name = "fieldName", value = "values")})
        List<Object> values;
        BigDecimal amount;
        int quantity;

        Referrer() {
        }
    }

    /**
     * The one entity the proxy returns; saved rows and lookups use its id, fixed when the class
     * loads.
     */
    private static final Held HELD = new Held(Guid.next());

    @BeforeAll
    static void createDatabase() throws Exception {
        RestoServiceLocator.register(EntityManager.class, (EntityManager) Proxy.newProxyInstance(
                EntityManager.class.getClassLoader(), new Class<?>[]{EntityManager.class}, (proxy, method, args) -> {
                    // Any other call, or a get for another class or id, throws, so a test fails if
                    // the layer asks the manager for more.
                    if (method.getName().equals("get") && args[0] == Held.class && HELD.getId().equals(args[1])) {
                        return HELD;
                    }
                    throw new UnsupportedOperationException(method.getName());
                }));
        configuration = TestDatabase.create();
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void schemaOfMappedClassesIsCreatedThenUpToDateThenTypeChangesFound() throws Exception {
        // Auto-commit makes each ALTER take effect at once, so the next generateUpdateScript sees
        // it.
        DBUtil.runInAutoCommitMode(RestoDataSource.USER_CONNECTION, c -> {
            for (String table : List.of("entity", "DBVersion", "DeletedEntity", "RestoTemp", "SessionFullReport")) {
                assertTrue(DBUtil.tableExists(c, table), table);
            }
            // An empty script right after creation means that schema and mapping agree.
            assertEquals(List.of(), configuration.generateUpdateScript(c, null));
            DBUtil.execute(c, "ALTER TABLE SessionFullReport ALTER COLUMN htmlText TYPE int USING 0");
            // With htmlText as int, the script must contain exactly one statement, turning the
            // column back into text.
            assertEquals(List.of("ALTER TABLE SessionFullReport ALTER COLUMN htmlText TYPE text"),
                    configuration.generateUpdateScript(c, null).stream().map(DdlInfo::getDdl).collect(Collectors.toList()));
            // Puts the column back so the SessionFullReport rows saved by the criteria test fit
            // it.
            DBUtil.execute(c, "ALTER TABLE SessionFullReport ALTER COLUMN htmlText TYPE text");
        });
    }

    @Test
    void referenceGuidXmlAndNumericColumnsAreStoredAndReloaded() {
        Referrer referrer = new Referrer();
        referrer.setId(Guid.next());
        referrer.held = HELD;
        referrer.other = Guid.next();
        referrer.values = new ArrayList<>(List.of(new BigDecimal("1.50"), "x"));
        referrer.amount = new BigDecimal("0.123456789");
        referrer.quantity = 2;
        // Each exec runs its own session and commits, so the next one reads the row from the
        // database.
        HibernateSession.exec(() -> HibernateSession.get().save(referrer));
        // A change inside the stored value is seen by the dirty check.
        HibernateSession.exec(() -> HibernateSession.get().get(Referrer.class, referrer.getId()).values.add(referrer.other));
        Referrer loaded = HibernateSession.execReadonly(() -> HibernateSession.get().get(Referrer.class, referrer.getId()));
        // assertSame: the reference column loads through the proxy, giving the held object itself.
        assertSame(HELD, loaded.held);
        assertEquals(referrer.other, loaded.other);
        assertEquals(List.of(new BigDecimal("1.50"), "x", referrer.other), loaded.values);
        // compareTo ignores scale, so only the numeric value 0.123456789 has to survive.
        assertEquals(0, referrer.amount.compareTo(loaded.amount));
        // An integer column sums to its own type.
        TypedProjection<Integer> quantity = new ComparableProperty<Integer>("quantity").typedSum();
        // This is the only Referrer row saved in the database, so the sum is its quantity, 2, read
        // back as an Integer.
        assertEquals(2, (int) HibernateSession.execReadonly(() -> new ProjectionBuilder().append(quantity)
                .buildAndList(HibernateSession.get().createCriteria(Referrer.class)).get(0).get(quantity)));
    }

    @Test
    void typedCriteriaWithAndOrSelectsTheRightRows() {
        Guid a = Guid.next();
        Guid b = Guid.next();
        HibernateSession.exec(() -> {
            HibernateSession.get().save(new SessionFullReport(a, "a"));
            HibernateSession.get().save(new SessionFullReport(b, "b1"));
            HibernateSession.get().save(new SessionFullReport(b, "b2"));
        });
        // Reads as: session a, or (session in [b] and date not after now and text not b2); b2
        // fails the last part, which leaves a and b1.
        Set<String> texts = HibernateSession.execReadonly(() -> TypedCriteria.forClass(SessionFullReport.class)
                .add(HibernateUtil.or(
                        SessionFullReport.SESSION_ID.isEqualTo(a),
                        HibernateUtil.and(SessionFullReport.SESSION_ID.isIn(List.of(b)),
                                RestoEvent.DATE.lessOrEquals(new Date()),
                                new Property<String>("htmlText").isNotEqualTo("b2"))))
                .list().stream().map(SessionFullReport::getHtmlText).collect(Collectors.toSet()));
        assertEquals(Set.of("a", "b1"), texts);
        // An OR of nothing matches nothing; an IN of null restricts nothing.
        assertEquals(List.of(), HibernateSession.execReadonly(() ->
                TypedCriteria.forClass(SessionFullReport.class).add(HibernateUtil.or(List.of())).list()));
        // The 3 is every report this test saved; it holds only while no other test stores
        // SessionFullReport rows.
        assertEquals(3, HibernateSession.execReadonly(() -> PropertyUtil.split1(null, part ->
                TypedCriteria.forClass(SessionFullReport.class).add(SessionFullReport.SESSION_ID.isIn(part)).list())).size());
    }

    @Test
    void failedWorkIsRolledBackAndItsErrorsDecoded() {
        String insert = "INSERT INTO RestoTemp (id) VALUES (?)";
        Guid id = Guid.next();
        // The second insert of the same id fails, so exec throws, and the first insert, made in
        // the same transaction, must not stay.
        RuntimeException duplicate = assertThrows(RuntimeException.class, () -> HibernateSession.exec(() -> {
            new QueryBuilder(insert, id).executeUpdate(HibernateSession.getJDBCConnection());
            new QueryBuilder(insert, id).executeUpdate(HibernateSession.getJDBCConnection());
        }));
        // The session is closed even though the work threw.
        assertFalse(HibernateSession.isOpened());
        // Counted on a separate connection outside Hibernate: zero rows means nothing was
        // committed.
        assertEquals(0L, (long) DBUtil.callReadonlyUnchecked(RestoDataSource.USER_CONNECTION,
                c -> new QueryBuilder("SELECT COUNT(*) FROM RestoTemp").uniqueResult(c, 0L)));
        assertEquals(DatabaseErrorCode.DB_ERROR, HibernateUtil.decodeDatabaseError(duplicate));

        // Port 1 refuses the connection; wrapped in a RuntimeException, the SQLException is still
        // found by the decoder.
        SQLException refused = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:postgresql://127.0.0.1:1/" + TestDatabase.getName(), "postgres", ""));
        assertEquals(DatabaseErrorCode.DB_NO_CONNECTION, HibernateUtil.decodeDatabaseError(new RuntimeException(refused)));
        assertEquals(DatabaseErrorCode.INTERNAL_ERROR, HibernateUtil.decodeDatabaseError(new IllegalStateException()));
    }

    @Test
    void columnHelpersCreateAlterAndDrop() {
        DBUtil.runInAutoCommitModeUnchecked(RestoDataSource.USER_CONNECTION, c -> {
            // The first call creates Scratch_T with only id; the second finds the table and adds
            // the missing a_b column.
            DBUtil.createOrAlterTable(c, "Scratch_T", Pair.create("id", DBUtil.getGuidTypeName(c) + " primary key"));
            DBUtil.createOrAlterTable(c, "Scratch_T", Pair.create("id", "uuid"), Pair.create("a_b", DBUtil.getCharTypeName(c, 5)));
            // false makes the column NOT NULL, as the query below checks with is_nullable = 'NO'.
            DBUtil.createOrAlterColumn(c, "Scratch_T", "a_b", DBUtil.getTextTypeName(c), false);
            // PostgreSQL folds unquoted names to lower case, so information_schema lists
            // scratch_t.
            assertEquals("text", DBUtil.executeQuery(c, "SELECT data_type FROM information_schema.columns"
                    + " WHERE table_name = 'scratch_t' AND column_name = 'a_b' AND is_nullable = 'NO'").get(0)[0]);
            assertFalse(DBUtil.columnExists(c, "Scratch_T", "aXb"));
            DBUtil.dropColumnIfExists(c, "Scratch_T", "a_b");
            // Dropping a column that is already gone is not an error.
            DBUtil.dropColumnIfExists(c, "Scratch_T", "a_b");
            assertFalse(DBUtil.columnExists(c, "Scratch_T", "a_b"));
        });
    }

    @Test
    void dbLocaleIsSavedWhenEmptyAndChecked() {
        // Gives the UPDATE below a DBVersion row to change.
        HibernateSession.exec(() -> HibernateSession.get().save(new resto.db.DBVersion()));
        DbLocaleAccessor accessor = new DbLocaleAccessor(RestoServiceLocator.get(RestoProperties.class));
        accessor.init();
        // The saved row has no language yet, so this stores the current one and the check passes.
        accessor.updateDbLocaleIfEmpty();
        accessor.checkLocale();
        DBUtil.runInAutoCommitModeUnchecked(RestoDataSource.USER_CONNECTION, c ->
                DBUtil.prepareAndExecuteUpdate(c, "UPDATE DBVersion SET userLanguage = ?", "xx"));
        // The column is no longer empty, so xx stays and checkLocale finds a mismatch.
        accessor.updateDbLocaleIfEmpty();
        assertThrows(LocaleMismatchException.class, accessor::checkLocale);
    }
}
