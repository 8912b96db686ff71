package resto.back.notices;

import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.TestDbEntityManager;
import resto.db.hibernate.TestDatabase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NoticeTest {
    @BeforeAll
    static void createDatabase() throws Exception {
        TestDatabase.create();
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        TestDatabase.drop();
    }

    @Test
    void aNoticeIsCachedUnreadAfterARestartUntilMarkedRead() {
        Notice notice = new Notice(Guid.next(), "Stock is low", NoticeType.SYSTEM, new Date(), new Date(), 2, null);
        TestDbEntityManager.start().runTransacted(notice::save);

        DbEntityManager em = TestDbEntityManager.start();
        Notice loaded = em.getStrict(Notice.class, notice.getId());
        assertTrue(loaded.isUnread());
        assertEquals(NoticeType.SYSTEM, loaded.getType());
        em.runTransacted(() -> loaded.setUnread(false));

        assertFalse(TestDbEntityManager.start().getStrict(Notice.class, notice.getId()).isUnread());
    }
}
