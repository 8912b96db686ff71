/*
 * Walks one RestoExecutor through its contexts on the current thread: outside any, inside a
 * read-only one, then a writable one entered twice, checking the assertions in each state.
 */
package resto.core;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class RestoExecutorTest {
    @Test
    void tracksContextsOfTheCurrentThread() {
        RestoExecutor executor = new RestoExecutor();
        executor.assertNotInsideContextAndReadonlyContext();
        assertThrows(IllegalStateException.class, executor::assertInsideContextOrReadonlyContext);
        executor.enterReadonlyContext();
        executor.assertInsideContextOrReadonlyContext();
        assertThrows(IllegalStateException.class, executor::assertInsideContext);
        // Upgrading a read lock would wait forever; it must fail instead.
        assertThrows(IllegalStateException.class, executor::enterContext);
        executor.leaveReadonlyContext();
        // The writable context nests: entered twice it needs two leaves, and after one leave the
        // thread is still inside.
        executor.enterContext();
        executor.enterContext();
        executor.leaveContext();
        executor.assertInsideContext();
        executor.leaveContext();
        assertDoesNotThrow(executor::assertNotInsideContextAndReadonlyContext);
    }
}
