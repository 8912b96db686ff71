/*
 * Builds a test database with initial data and the store services the tests need. start creates
 * the schema and registers a properties object whose edition reads the mutable field. It then
 * starts the entity manager, registers it and the DAOs and tables built on it, fills the initial
 * data and logs in as admin. Tests call start once before their cases and stop once after, sharing
 * the static em and the thread's session in between. tx, saved and entity are small helpers for
 * transactions, saving and building entities from XML.
 */
package resto.back.store;

import java.util.function.Predicate;
import java.util.function.Supplier;

import resto.RestoProperties;
import resto.back.accounting.dao.DbTransactionsDao;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentsDao;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.store.pricelist.IndependentPriceListTable;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.XMLConverter;
import resto.db.hibernate.TestDatabase;
import resto.devices.Terminal;
import resto.front.InitialData;
import resto.front.User;
import resto.rpc.ServiceAuthorizer;

/** A test database with the initial data and the store services, as the server start registers them. */
public final class StoreTestSupport {
    /**
     * Set by start and null until then, so every helper below needs start to have run first.
     */
    public static DbEntityManager em;
    /** The edition the settings give ("rms" or "chain"). */
    public static volatile String edition = "rms";

    private StoreTestSupport() {
    }

    public static void start() throws Exception {
        TestDatabase.create();
        // Keeps the properties registered at this point so the wrapper can still delegate the
        // database name to them while only the edition is overridden.
        RestoProperties db = RestoServiceLocator.get(RestoProperties.class);
        RestoServiceLocator.register(RestoProperties.class, new RestoProperties() {
            @Override
            public String getDbName() {
                return db.getDbName();
            }

            @Override
            public String getEdition() {
                return edition;
            }
        });
        // The manager must exist before the DAOs below, which take it in their constructors.
        em = TestDbEntityManager.start();
        RestoServiceLocator.register(AbstractMemoryEntityManager.class, em);
        RestoServiceLocator.register(TransactionsDao.class, new DbTransactionsDao(em));
        RestoServiceLocator.register(DocumentNumberManager.class, new DocumentNumberManager());
        RestoServiceLocator.register(DocumentsDao.class, new DocumentsDao(em));
        RestoServiceLocator.register(IndependentPriceListTable.class, new IndependentPriceListTable());
        // Initial data must be in place before loginAs, which searches the saved users and throws
        // if none passes.
        InitialData.createIfDatabaseEmpty(em);
        loginAs(user -> "admin".equals(user.getLoginName()));
    }

    public static void stop() throws Exception {
        // The thread's session is dropped before the database, so no session outlives the data it
        // points at.
        TerminalSessionImpl.forgetLocally();
        TestDatabase.drop();
    }

    /**
     * Both tx overloads run the action in one transaction of the shared manager; a lambda that
     * returns a value resolves to this one and gets its result back.
     */
    public static <T> T tx(Supplier<T> action) {
        return em.callTransacted(action);
    }

    public static void tx(Runnable action) {
        em.runTransacted(action);
    }

    /**
     * Returns the same instance so a save can be written inline, as in tx(() -> saved(...)).
     */
    public static <T extends CachedEntity> T saved(T entity) {
        entity.save();
        return entity;
    }

    /** A new entity of the class named so, with the fields (XML elements) given, as a client sends it. */
    public static <T> T entity(Class<T> cls, String name, String fields) {
        // For name "Milk" and fields "<type>GOODS</type>" the text is
        // "<r><id>…</id><name><customValue>Milk</customValue></name><type>GOODS</type></r>", so
        // fields must be well-formed elements.
        return XMLConverter.INSTANCE.fromXmlString(cls, "<r><id>" + Guid.next() + "</id><name><customValue>" + name
                + "</customValue></name>" + fields + "</r>");
    }

    /** Makes the first user that passes the test the user of the calls on this thread. */
    public static void loginAs(Predicate<User> which) {
        // orElseThrow fails with NoSuchElementException when no user passes the test.
        User user = em.getAll(User.class).stream().filter(which).findFirst().orElseThrow();
        TerminalSessionImpl session = new TerminalSessionImpl((Terminal) null);
        // The authorizer ignores the terminal, which is null here, and always answers with the
        // chosen user.
        session.back().authorize(new ServiceAuthorizer(null) {
            @Override
            public User authorize(Terminal terminal) {
                return user;
            }
        });
        // Stored only after authorize, so the session kept for the thread already carries the
        // user.
        session.rememberLocally();
    }
}
