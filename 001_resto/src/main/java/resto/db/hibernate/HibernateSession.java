package resto.db.hibernate;

import java.sql.Connection;
import java.util.concurrent.Callable;

import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.utils.log4j.RestoLogger;

/**
 * The Hibernate session of the current thread, always with an open transaction. It is opened on
 * first use and lives until it is committed, rolled back or closed; {@link #exec} and
 * {@link #execReadonly} give a piece of work a session of its own, or join the one already open.
 * The entity manager's write transaction is this session's transaction: it ends it with
 * {@link #commit()} or {@link #rollback()}.
 */
public final class HibernateSession {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();

    /** Work in a session that returns nothing. */
    @FunctionalInterface
    public interface Work {
        void run() throws Exception;
    }

    private HibernateSession() {
    }

    public static boolean isOpened() {
        return CURRENT.get() != null;
    }

    /** The thread's session; opens one, with a transaction, if none is open. */
    @NotNull
    public static Session get() {
        Session session = CURRENT.get();
        if (session == null) {
            session = RestoServiceLocator.get(HibernateConfiguration.class).getSessionFactoryImplementor().openSession();
            try {
                session.beginTransaction();
            } catch (RuntimeException e) {
                session.close();
                throw e;
            }
            CURRENT.set(session);
        }
        return session;
    }

    /** The JDBC connection of the thread's session (opened if needed), inside its transaction. */
    @NotNull
    public static Connection getJDBCConnection() {
        return ((SharedSessionContractImplementor) get()).connection();
    }

    /** Flushes and commits the thread's session, if one is open, and closes it. */
    public static void commit() {
        Session session = CURRENT.get();
        if (session != null) {
            try {
                session.getTransaction().commit();
            } finally {
                close();
            }
        }
    }

    /** Discards the work of the thread's session, if one is open, and closes it. */
    public static void rollback() {
        close();
    }

    /** Closes the thread's session, if one is open, rolling back what was not committed. */
    public static void close() {
        Session session = CURRENT.get();
        if (session == null) {
            return;
        }
        CURRENT.remove();
        try {
            Transaction transaction = session.getTransaction();
            if (transaction.getStatus().canRollback()) {
                transaction.rollback();
            }
        } catch (RuntimeException e) {
            // The connection may be gone already; the session is closed all the same.
            LOG.warn.format(e, "Cannot roll back Hibernate session");
        } finally {
            session.close();
        }
    }

    /**
     * Runs {@code work} in the thread's session. If none was open, one is opened for it and
     * committed when the work returns (rolled back when it throws).
     */
    public static <T> T exec(@NotNull Callable<T> work) {
        return run(work, false);
    }

    public static void exec(@NotNull Work work) {
        run(toCallable(work), false);
    }

    /**
     * Runs {@code work} in the thread's session. If none was open, a read-only one is opened for it
     * and rolled back at the end.
     */
    public static <T> T execReadonly(@NotNull Callable<T> work) {
        return run(work, true);
    }

    public static void execReadonly(@NotNull Work work) {
        run(toCallable(work), true);
    }

    private static <T> T run(@NotNull Callable<T> work, boolean readonly) {
        if (isOpened()) {
            return call(work);
        }
        Session session = get();
        if (readonly) {
            session.setDefaultReadOnly(true);
            session.setHibernateFlushMode(FlushMode.MANUAL);
        }
        boolean done = false;
        try {
            T result = call(work);
            done = true;
            return result;
        } finally {
            // The work may have ended this session and opened another; whatever is open now ends here.
            if (done && !readonly) {
                commit();
            } else {
                close();
            }
        }
    }

    private static <T> T call(@NotNull Callable<T> work) {
        try {
            return work.call();
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    @NotNull
    private static Callable<Void> toCallable(@NotNull Work work) {
        return () -> {
            work.run();
            return null;
        };
    }
}
