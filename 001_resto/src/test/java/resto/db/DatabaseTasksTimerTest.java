package resto.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static resto.back.store.StoreTestSupport.tx;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.back.store.StoreTestSupport;
import resto.core.RestoServiceLocator;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.cleaning.events.CleanEventsSettings;
import resto.db.hibernate.HibernateSession;
import resto.event.UserActionEvent;
import resto.event.UserActionEventType;
import resto.front.CafeSetup;

/** The cleaning that the settings of CafeSetup schedule runs at its time. */
class DatabaseTasksTimerTest {
    @BeforeAll
    static void start() throws Exception {
        StoreTestSupport.start();
        RestoServiceLocator.register(BackgroundTaskTracker.class, new BackgroundTaskTracker());
    }

    @AfterAll
    static void stop() throws Exception {
        StoreTestSupport.stop();
    }

    @Test
    void atItsTimeTheEventsOlderThanTheDaysKeptGo() {
        tx(() -> {
            event(40, "old");
            event(20, "new");
            CafeSetup.getCafe().setCleanEventsSettings(XMLConverter.INSTANCE.fromXmlString(CleanEventsSettings.class,
                    "<r><enabled>true</enabled><time>03:00</time><keepDays>30</keepDays></r>"));
        });
        DatabaseTasksTimer.INSTANCE.runDueTasks(LocalDate.now().atTime(LocalTime.now()));
        assertEquals(List.of("new", "old"), comments());
        DatabaseTasksTimer.INSTANCE.runDueTasks(LocalDate.now().plusDays(1).atTime(3, 0));
        assertEquals(List.of("new"), comments());
    }

    private static void event(int daysAgo, String comment) {
        UserActionEvent event = new UserActionEvent(new Date(System.currentTimeMillis() - daysAgo * 86_400_000L), UserActionEventType.ADVANCE, null);
        event.setComment(comment);
        event.save();
    }

    private static List<String> comments() {
        return HibernateSession.execReadonly(() -> HibernateSession.get().createQuery(
                "select comment from UserActionEvent where type = :type order by comment", String.class)
                .setParameter("type", UserActionEventType.ADVANCE).list());
    }
}
