package au.com.ralmefen.utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ReadWriteOrderedLock lets any number of readers or a single writer hold the lock.<br>
 * <br>
 * Threads that have to wait are granted the lock in the order in which they asked for it.
 * A thread that holds the write lock may request it again; every granted request must be
 * matched by a call to releaseLock(), preferably in a finally block.
 */
public class ReadWriteOrderedLock {

    /**
     * Counts read grants. Readers and writers are never both active.
     */
    private int activeReaders = 0;
    /**
     * Counts write grants, all held by one thread. It rises above 1 only when that thread requests
     * the write lock again.
     */
    private int activeWriters = 0;
    private boolean showWaitingTime = false;
    /**
     * FIFO queue of ReadLock and WriteLock requests from blocked threads; index 0 is served next.
     */
    private ArrayList waitingThreads;
    /**
     * Keyed by thread; holds at most one entry, the current writer.
     */
    private HashMap activeWriterThreads;
    /**
     * Keyed by thread; one entry per thread holding a read lock.
     */
    private HashMap activeReaderThreads;

    /**
     * Creates a new read/write lock with showTimeWaiting=false
     */
    public ReadWriteOrderedLock() {
        this(false);
    }

    /**
     * Creates a new read/write lock
     */
    public ReadWriteOrderedLock(boolean showWaiting) {
        waitingThreads = new ArrayList();
        activeWriterThreads = new HashMap(5);
        activeReaderThreads = new HashMap(100);

        showWaitingTime(showWaiting);
    }

    /**
     * Turn Verbose mode on or off. Turing Verbose mode on
     * will cause time waiting information to get sent to the
     * System.out stream. Default is turned off.
     *
     * @param showTimeWaiting true to print waiting information
     */
    public void showWaitingTime(boolean showTimeWaiting) {
        this.showWaitingTime = showTimeWaiting;
    }

    /**
     * Request a reader lock, wait until it is available
     *
     * @exception InterruptedException if the thread was interrupted before the reader lock
     * request was granted.
     */
    public void requestReadLock() throws InterruptedException {
        //A thread holding a write lock may not also request a read lock
        Object writeLock = activeWriterThreads.get(Thread.currentThread());
        if (writeLock != null) {
            throw new IllegalStateException(
                    "Thread:'" + Thread.currentThread().getName() +
                    "' called requestReadLock() when it already had a WriteLock.");
        }

        ReadWriteLocalLock rw = new ReadLock();
        InterruptedException interrupted;
        // Same order as requestWriteLock: rw's monitor is taken first and kept until wait(), so
        // notify_next, which takes rw while holding this lock, only notifies once this thread
        // waits.
        synchronized (rw) {
            synchronized (this) {	//Can't have this changing from other threads
                if (showWaitingTime) {
                    System.out.println("RequestReadLock Current active readers:" + activeReaders + " writers:" + activeWriters);
                }

                //Readers may enter as long as no writer is active
                if (activeWriters == 0) {
                    if (showWaitingTime) {
                        System.out.println(rw.timeWaiting());
                    }
                    activeReaders++;
                    ReadWriteLocalLock held = (ReadWriteLocalLock) activeReaderThreads.put(Thread.currentThread(), rw);
                    if (held != null) {
                        rw.holds += held.holds;
                    }
                    return;
                } else {
                    //notify_next will grant the lock and register this thread
                    waitingThreads.add(rw);
                }
            }

            try {
                // When woken, notify_next has already counted this reader and stored it in
                // activeReaderThreads.
                while (!rw.granted) {
                    rw.wait();
                }
                return;
            } catch (InterruptedException e) {
                interrupted = e;
            }
        }
        //If we are still queued, remove ourself before re-throwing; otherwise notify_next has
        //already granted the lock, so give it back. This runs after rw's monitor is released,
        //because notify_next takes this lock before rw's.
        synchronized (this) {
            if (!waitingThreads.remove(rw)) {
                releaseLock();
            }
        }
        throw interrupted;
    }

    /**
     * Request a read lock, if lock is not available than return false
     *
     * @return true if reader lock request granted, or false if reader lock cannot be
     * granted.
     */
    public synchronized boolean requestReadTryLock() {
        //A thread holding a write lock may not also request a read lock
        Object writeLock = activeWriterThreads.get(Thread.currentThread());
        if (writeLock != null) {
            throw new IllegalStateException(
                    "Thread:'" + Thread.currentThread().getName() +
                    "' called requestReadTryLock() when it already had a WriteLock.");
        }

        ReadWriteLocalLock rw = new ReadLock();
        //Readers may enter as long as no writer is active
        if (activeWriters == 0) {
            if (showWaitingTime) {
                System.out.println(rw.timeWaiting());
            }
            activeReaders++;
            ReadWriteLocalLock held = (ReadWriteLocalLock) activeReaderThreads.put(Thread.currentThread(), rw);
            if (held != null) {
                rw.holds += held.holds;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Release the lock held by the thread requesting the release.
     * Will also notify the next threads that request permission
     * that they can start reading or writing. This is done
     * based on who started waiting first.
     *
     * @exception IllegalStateException if thread did not have a lock.
     */
    public synchronized void releaseLock() {

        if (showWaitingTime) {
            System.out.println("ReleaseLock Current active readers:" + activeReaders + " writers:" + activeWriters);
        }
        // A thread never holds a read and a write lock at once, so whichever map has an entry
        // tells which kind to release.
        ReadWriteLocalLock rw = (ReadWriteLocalLock) activeReaderThreads.remove(Thread.currentThread());
        // A reader that asked more than once keeps its entry until its last release.
        if (rw != null && --rw.holds > 0) {
            activeReaderThreads.put(Thread.currentThread(), rw);
        }
        //If rw==null check to see if it's a writer thread
        if (rw == null) {
            // get rather than remove: the writer entry must stay while re-entrant write grants are
            // still outstanding.
            rw = (ReadWriteLocalLock) activeWriterThreads.get(Thread.currentThread());
        }

        if (rw instanceof ReadLock) {	//If a ReaderLock
            //release a lock from the active ReaderLocks
            this.activeReaders--;

            // Only the last reader leaves the lock free for a queued writer.
            if (activeReaders == 0) {
                notify_next();
            }

        } else if (rw instanceof WriteLock) {
            //release a lock from the active WriterLocks
            this.activeWriters--;

            // activeWriters counts the repeated grants of the one writer thread; its entry is
            // dropped only when the last grant is released.
            if (activeWriters == 0) {
                //All write requests of this thread are released, so it no longer owns the lock
                activeWriterThreads.remove(Thread.currentThread());

                //Wake up the next thread
                notify_next();

            }
        } else if (rw == null) {
            //Thread relesing lock did not have one
            throw new IllegalStateException(
                    "Thread:'" + Thread.currentThread().getName() +
                    "' called releaseLock() when it did not have a Lock.");
        }
    }

    /**
     * Request a write lock, if lock is not available than return false
     *
     * @return true if writer lock request granted, or false if writer lock cannot be
     * granted
     */
    public synchronized boolean requestWriteTryLock() {
        Object readLock = activeReaderThreads.get(Thread.currentThread());
        if (readLock != null) {
            throw new IllegalStateException(
                    "Thread:'" + Thread.currentThread().getName() +
                    "' called requestWriteTryLock() when it already had a ReadLock.");
        }

        //Granted if nobody reads and either nobody writes or this thread already writes
        if (activeReaders == 0 && (activeWriters == 0 || activeWriterThreads.get(Thread.currentThread()) instanceof WriteLock)) {
            if (showWaitingTime) {
                System.out.println(new WriteLock().timeWaiting());
            }
            activeWriters++;

            //First lockee gets the lock and thread setup
            if (activeWriters == 1) {
                activeWriterThreads.put(Thread.currentThread(), new WriteLock());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Request a writer lock, wait until it is available
     *
     * @exception InterruptedException if the thread was interrupted before the writer lock
     * request was granted.
     */
    public void requestWriteLock() throws InterruptedException {
        ReadWriteLocalLock rw = new WriteLock();
        InterruptedException interrupted;
        // The request object's monitor is held from before it is queued until rw.wait() releases
        // it. notify_next holds this lock and then takes rw's monitor, so it cannot call notify()
        // before this thread is waiting, and the wakeup is never lost.
        synchronized (rw) {	//Hold our own lock object so a notify cannot be missed
            synchronized (this) {
                Object readLock = activeReaderThreads.get(Thread.currentThread());
                if (readLock != null) {
                    throw new IllegalStateException(
                            "Thread:'" + Thread.currentThread().getName() +
                            "' called requestWriteLock() when it already had a ReadLock.");
                }

                if (showWaitingTime) {
                    System.out.println("RequestWriteLock Current active readers:" + activeReaders + " writers:" + activeWriters);
                }

                //Granted if nobody reads and either nobody writes or this thread already writes
                if (activeReaders == 0 && (activeWriters == 0 || activeWriterThreads.get(Thread.currentThread()) instanceof WriteLock)) {
                    if (showWaitingTime) {
                        System.out.println(rw.timeWaiting());
                    }

                    activeWriters++;

                    //First lockee gets the lock and thread setup
                    if (activeWriters == 1) {
                        activeWriterThreads.put(Thread.currentThread(), rw);
                    }
                    return;
                } else {
                    //notify_next will grant the lock and register this thread
                    waitingThreads.add(rw);
                }
            }

            try {
                // When woken, notify_next has already incremented activeWriters and stored this
                // request in activeWriterThreads.
                while (!rw.granted) {
                    rw.wait();
                }
                return;
            } catch (InterruptedException e) {
                interrupted = e;
            }
        }
        //If we are still queued, remove ourself before re-throwing; otherwise notify_next has
        //already granted the lock, so give it back. This runs after rw's monitor is released,
        //because notify_next takes this lock before rw's.
        synchronized (this) {
            if (!waitingThreads.remove(rw)) {
                releaseLock();
            }
        }
        throw interrupted;
    }

    /**
     * Turns the write lock of the current thread into a read lock and
     * wakes up waiting threads that may now proceed.
     */
    public synchronized void swapWriteToReadLock() {
        if (showWaitingTime) {
            System.out.println("swapWriteToReadLock Currently active readers:" + activeReaders + " writers:" + activeWriters);
        }

        ReadWriteLocalLock rw = (ReadWriteLocalLock) activeWriterThreads.get(Thread.currentThread());
        if (rw == null) {
            throw new IllegalStateException(
                    "Thread:'" + Thread.currentThread().getName() +
                    "' called swapWriteToReadLock() when it did not have a Write Lock.");

        } else if (rw instanceof ReadLock) {
            throw new IllegalStateException(
                    "Thread:'" + Thread.currentThread().getName() +
                    "' called swapWriteToReadLock() when it did not have a Write Lock.");

        } else if (rw instanceof WriteLock) {
            //The write lock must have been held exactly once
            if (activeWriters != 1) {
                throw new IllegalStateException(
                        "Thread:'" + Thread.currentThread().getName() +
                        "' called releaseLock() when there were more then one active Writer threads.");
            }
            activeWriterThreads.remove(Thread.currentThread());
            activeWriters--;

            //Register the current thread as a reader
            rw = new ReadLock();
            activeReaders++;
            activeReaderThreads.put(Thread.currentThread(), rw);

            //Let waiting readers in
            notify_next();
        }
    }

    /**
     * Grants the lock to waiting threads in the order they arrived: a waiting
     * writer when nothing is active, waiting readers while no writer is active.
     */
    private void notify_next() {
        // Waiters are granted only from the head of the queue, and the loop stops at the first one
        // that cannot proceed. A run of readers at the head is admitted together, and a writer at
        // the head holds back every request behind it.
        while (waitingThreads.size() > 0) {
            ReadWriteLocalLock rw = (ReadWriteLocalLock) waitingThreads.get(0);
            if (rw instanceof WriteLock) {
                if (activeReaders == 0 && activeWriters == 0) {
                    this.activeWriters++;
                    // Registered under the thread stored in rw, because that thread is blocked in
                    // wait() and cannot register itself.
                    activeWriterThreads.put(rw.getThread(), rw);
                    waitingThreads.remove(0);

                    //The sync area so that we sync on notify with rw.wait()
                    synchronized (rw) {
                        if (showWaitingTime) {
                            System.out.println(rw.timeWaiting());
                        }
                        rw.granted = true;
                        rw.notify();
                    }
                } else {	//The lock is still in use so the writer has to keep waiting
                    break;
                }
            } else if (rw instanceof ReadLock) {	//If a ReaderLock
                if (activeWriters == 0) {
                    this.activeReaders++;
                    activeReaderThreads.put(rw.getThread(), rw);
                    waitingThreads.remove(0);

                    //The sync area so that we sync on notify with rw.wait()
                    synchronized (rw) {
                        if (showWaitingTime) {
                            System.out.println(rw.timeWaiting());
                        }
                        rw.granted = true;
                        rw.notify();
                    }
                } else {	//We have active writers so we need to block all further readers
                    break;
                }
            } else {
                throw new IllegalStateException("Waiting lock not a ReaderLock or a WriterLock");
            }
        }
    }

    /**
     * ReadLock represents the notion of a Reader Lock
     * that can be grabbed once a Writer Lock is completed
     */
    class ReadLock extends ReadWriteLocalLock {
    }

    /**
     * WriteLock represents the notion of a Writer Lock
     * that will never be grabbed until all ReaderLocks
     * are completed
     */
    class WriteLock extends ReadWriteLocalLock {
    }

    /**
     * Common implementation of ReadLock and WriteLock
     */
    class ReadWriteLocalLock {

        private long creationTimeInMilliSeconds;
        private Thread owner;
        /** Set by notify_next, under this object's monitor, when it grants the request. */
        boolean granted = false;
        /** Read grants held by the owner under this one entry. */
        int holds = 1;

        /**
         * Basic constructor to record the time of creation
         *
         */
        public ReadWriteLocalLock() {
            creationTimeInMilliSeconds = System.currentTimeMillis();
            // The owner is the constructing thread, so a request object must be created by the
            // thread asking for the lock; notify_next grants the lock to this thread.
            owner = Thread.currentThread();
        }

        /**
         * Simple getThread method
         *
         * @return Thread, owner of this object
         */
        Thread getThread() {
            return owner;
        }

        /**
         * Method returns as string how long ago this object was created
         *
         * @return String, elapsed time formatted as hh:mm:ss with optional fraction
         */
        String timeWaiting() {
            // Time elapsed since this request object was created, that is since the lock was asked
            // for.
            long time = System.currentTimeMillis() - creationTimeInMilliSeconds;
            long mod10;
            long mod100;
            long mod1000;
            long mod60000;
            long mod3600000;
            long miliseconds;
            long seconds;
            long minutes;
            long hours;

            String units = "Thread " + owner.getName() + " was " + (this instanceof WriteLock ? "write locked for " : "read locked for ");
            //Split off the millisecond, centisecond and decisecond digits
            mod10 = time / 10;
            miliseconds = time - mod10 * 10;
            mod100 = mod10 / 10;
            mod10 = mod10 - mod100 * 10;
            mod1000 = mod100 / 10;
            mod100 = mod100 - mod1000 * 10;

            //mod1000 now holds whole seconds
            mod60000 = mod1000 / 60;
            seconds = mod1000 - mod60000 * 60;
            mod3600000 = mod60000 / 60;
            minutes = mod60000 - mod3600000 * 60;
            hours = mod3600000;

            if (hours != 0) {
                if (hours < 10) {
                    units = units + "0";
                }
                units = units + hours + ":";
            } else {
                units = units + "00:";
            }

            if (minutes != 0) {
                if (minutes < 10) {
                    units = units + "0";
                }
                units = units + minutes + ":";
            } else {
                units = units + "00:";
            }
            // Seconds are not zero-padded, and hours above 99 are printed in full: 3723456 ms
            // prints "01:02:3.456".
            units = units + seconds;

            // Trailing zero digits of the fraction are dropped: 1500 ms prints "00:00:1.5" and
            // 1000 ms prints "00:00:1".
            if (miliseconds == 0) {
                if (mod10 == 0) {
                    if (mod100 != 0) {
                        units = units + "." + mod100;
                    }
                } else {
                    units = units + "." + mod100 + mod10;
                }

            } else {
                units = units + "." + mod100 + mod10 + miliseconds;
            }
            return units + " (hh:mm:ss)";
        }
    }
}
