/*
 * Checks that DatabaseTasksTimer runs the cleaning and backup tasks when given a time at which
 * they are due, on the shared store database. Start adds a background task tracker and SQL Server
 * connection properties to the StoreTestSupport services. Each test changes CafeSetup settings in
 * a transaction, then calls runDueTasks with an explicit time instead of waiting for a clock.
 */
package resto.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static resto.back.store.StoreTestSupport.tx;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.back.store.StoreTestSupport;
import resto.core.RestoServiceLocator;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.cleaning.events.CleanEventsSettings;
import resto.db.hibernate.HibernateSession;
import resto.db.maintenance.BackupSettings;
import resto.db.maintenance.DbMaintenanceTasks;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.event.UserActionEvent;
import resto.event.UserActionEventType;
import resto.front.CafeSetup;

/** The maintenance that the settings of CafeSetup schedule runs at its time. */
class DatabaseTasksTimerTest {
    @BeforeAll
    static void start() throws Exception {
        StoreTestSupport.start();
        RestoServiceLocator.register(BackgroundTaskTracker.class, new BackgroundTaskTracker());
        RestoServiceLocator.register(SQLServerConnectionProperties.class, new SQLServerConnectionProperties(RestoServiceLocator.get(RestoProperties.class)));
    }

    @AfterAll
    static void stop() throws Exception {
        StoreTestSupport.stop();
    }

    @Test
    void atItsTimeTheEventsOlderThanTheDaysKeptGo() {
        tx(() -> {
            // Events 40 and 20 days old, with cleaning enabled at 03:00 keeping 30 days.
            event(40, "old");
            event(20, "new");
            CafeSetup.getCafe().setCleanEventsSettings(XMLConverter.INSTANCE.fromXmlString(CleanEventsSettings.class,
                    "<r><enabled>true</enabled><time>03:00</time><keepDays>30</keepDays></r>"));
        });
        // A run at the current time is expected to delete nothing.
        DatabaseTasksTimer.INSTANCE.runDueTasks(LocalDate.now().atTime(LocalTime.now()));
        assertEquals(List.of("new", "old"), comments());
        // At 03:00 the next day cleaning is due, and only the 40-day-old event is older than the
        // 30 days kept.
        DatabaseTasksTimer.INSTANCE.runDueTasks(LocalDate.now().plusDays(1).atTime(3, 0));
        assertEquals(List.of("new"), comments());
    }

    /** On PostgreSQL a scheduled full backup only warns: it does not run, so it does not fail. */
    @Test
    void scheduledFullBackupOnPostgresOnlyWarns() {
        tx(() -> CafeSetup.getCafe().setBackupSettings(XMLConverter.INSTANCE.fromXmlString(BackupSettings.class,
                "<r><backupSchedule><fullBackupTime>02:00</fullBackupTime></backupSchedule></r>")));
        // 02:00 the next day is the scheduled full-backup time.
        DatabaseTasksTimer.INSTANCE.runDueTasks(LocalDate.now().plusDays(1).atTime(2, 0));
        assertNull(DbMaintenanceTasks.INSTANCE.getLastFullBackupException());
    }

    private static void event(int daysAgo, String comment) {
        // The long literal keeps the product from overflowing: 40 * 86,400,000 is 3,456,000,000,
        // above the int limit of 2,147,483,647.
        UserActionEvent event = new UserActionEvent(new Date(System.currentTimeMillis() - daysAgo * 86_400_000L), UserActionEventType.ADVANCE, null);
        event.setComment(comment);
        event.save();
    }

    private static List<String> comments() {
        // Filtering on ADVANCE keeps events from other sources, such as the initial data, out of
        // the list.
        return HibernateSession.execReadonly(() -> HibernateSession.get().createQuery(
                "select comment from UserActionEvent where type = :type order by comment", String.class)
                .setParameter("type", UserActionEventType.ADVANCE).list());
    }
}
