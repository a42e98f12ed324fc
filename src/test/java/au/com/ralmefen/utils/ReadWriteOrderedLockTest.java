/*
 * Tests the ordered read/write lock with one lock per test, held by the test thread while a second
 * thread probes it. otherThreadGets tries a read or write lock from a fresh thread and releases
 * anything it gets, so a probe never changes the lock's state. waiting starts a thread and returns
 * only once that thread is parked, which lets a test queue waiters in a known order. The tests
 * cover shared readers, reentrant writers, turning a write lock into a read lock, first-come
 * service, interrupted waiters and refused misuse.
 */
package au.com.ralmefen.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import org.junit.jupiter.api.Test;

/** The ordered read/write lock. */
class ReadWriteOrderedLockTest {

    /**
     * JUnit creates a new test instance for each test method, so each test starts with an unheld
     * lock.
     */
    private final ReadWriteOrderedLock lock = new ReadWriteOrderedLock();

    /** Runs a try lock on another thread, releasing what it gets. */
    private boolean otherThreadGets(boolean write) throws Exception {
        // A FutureTask carries the try lock's result back to the test thread, because a lock
        // granted on the test thread would say nothing about other threads.
        FutureTask<Boolean> task = new FutureTask<>(() -> {
            boolean got = write ? lock.requestWriteTryLock() : lock.requestReadTryLock();
            if (got) lock.releaseLock();
            return got;
        });
        new Thread(task).start();
        return task.get();
    }

    /**
     * Polls until the new thread is WAITING, so it is already queued on the lock before the caller
     * starts the next waiter or releases.
     */
    private Thread waiting(Runnable body) throws InterruptedException {
        Thread t = new Thread(body);
        t.start();
        while (t.getState() != Thread.State.WAITING) Thread.sleep(5);
        return t;
    }

    @Test
    void readersShareAndExcludeWriters() throws Exception {
        lock.requestReadLock();
        // The same thread takes a second read hold, so two releases are needed before a writer can
        // get in.
        assertTrue(lock.requestReadTryLock());
        assertTrue(otherThreadGets(false));
        assertFalse(otherThreadGets(true));
        lock.releaseLock();
        // One read hold is still left, so a writer is still shut out.
        assertFalse(otherThreadGets(true));
        lock.releaseLock();
        assertTrue(otherThreadGets(true));
    }

    @Test
    void writeLockIsReentrantUntilTheLastRelease() throws Exception {
        lock.requestWriteLock();
        assertTrue(lock.requestWriteTryLock());
        assertFalse(otherThreadGets(false));
        lock.releaseLock();
        assertFalse(otherThreadGets(false));
        lock.releaseLock();
        assertTrue(otherThreadGets(false));
    }

    @Test
    void swapTurnsTheWriteLockIntoAReadLock() throws Exception {
        lock.requestWriteLock();
        // The thread now holds a read lock, so other readers are admitted but writers are not.
        lock.swapWriteToReadLock();
        assertTrue(otherThreadGets(false));
        assertFalse(otherThreadGets(true));
        lock.releaseLock();
        assertTrue(otherThreadGets(true));
    }

    @Test
    void waitingThreadsAreServedFirstComeFirstServed() throws Exception {
        List<String> order = new CopyOnWriteArrayList<>();
        lock.requestWriteLock();
        Thread writer = waiting(() -> {
            try {
                lock.requestWriteLock();
                order.add("writer");
                // The sleep gives the queued reader time to jump ahead if it could; the expected
                // order shows it waits until the writer is done.
                Thread.sleep(50);
                order.add("writer done");
                lock.releaseLock();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        Thread reader = waiting(() -> {
            try {
                lock.requestReadLock();
                order.add("reader");
                lock.releaseLock();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // Releasing here hands the lock to the writer, which was queued first.
        lock.releaseLock();
        writer.join();
        reader.join();
        assertEquals(List.of("writer", "writer done", "reader"), order);
    }

    @Test
    void anInterruptedWaiterLeavesTheLockFree() throws Exception {
        // Interrupting and releasing race each other, so the test repeats 20 times to hit both
        // outcomes: the waiter throws, or it is granted the lock and releases it.
        for (int i = 0; i < 20; i++) {
            lock.requestWriteLock();
            Thread writer = waiting(() -> {
                try {
                    lock.requestWriteLock();
                    lock.releaseLock();
                } catch (InterruptedException e) {
                    // Thrown or granted, the waiter must not keep the lock.
                }
            });
            // The interrupt comes before the release, so the waiter may be woken by either one.
            writer.interrupt();
            lock.releaseLock();
            writer.join();
            assertTrue(otherThreadGets(true));
        }
    }

    @Test
    void misuseIsRefused() throws Exception {
        // With nothing held, both releasing and swapping are refused.
        assertThrows(IllegalStateException.class, lock::releaseLock);
        assertThrows(IllegalStateException.class, lock::swapWriteToReadLock);
        lock.requestWriteLock();
        assertTrue(lock.requestWriteTryLock());
        // Swapping is refused while the write lock is held twice.
        assertThrows(IllegalStateException.class, lock::swapWriteToReadLock);
        lock.releaseLock();
        // One write hold is still left, and a read request from the write holder is refused.
        assertThrows(IllegalStateException.class, lock::requestReadLock);
        assertThrows(IllegalStateException.class, lock::requestReadTryLock);
        lock.releaseLock();
        lock.requestReadLock();
        // A read holder cannot ask for the write lock, by blocking or by try.
        assertThrows(IllegalStateException.class, lock::requestWriteLock);
        assertThrows(IllegalStateException.class, lock::requestWriteTryLock);
        lock.releaseLock();
    }
}
