/*
 * A lock-free task queue built from a chain of QueueSegment objects, with the volatile _cur field
 * pointing at the segment in use. Each operation reads that segment through Unsafe and tries the
 * operation there. When the segment cannot serve it, the operation swings _cur to next() and
 * retries.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import sun.misc.Unsafe;

public class LockFreeQueue {
    public static final AtomicReferenceFieldUpdater CUR_UPDATER = AtomicReferenceFieldUpdater.newUpdater(LockFreeQueue.class, Object.class, "_cur$volatile");

    public static final long CUR_OFFSET;

    static {
        try {
            // The raw field offset lets Unsafe read and compare-and-swap _cur directly; rethrow
            // passes on any failure of the lookup unchanged.
            CUR_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(LockFreeQueue.class.getDeclaredField("_cur$volatile"));
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    private volatile Object _cur$volatile = new QueueSegment(8, false);

    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    public final boolean addTask(Runnable runnable) {
        while (true) {
            QueueSegment queueSegment = (QueueSegment) UnsafeAccess.UNSAFE.getObjectVolatile(this, CUR_OFFSET);
            // Status 0 ends with true, 1 moves to the next segment and retries, and 2 returns
            // false; any other value retries on the same segment.
            int status = queueSegment.addTask(runnable);
            if (status == 0) {
                break;
            }
            if (status == 1) {
                QueueSegment next = queueSegment.next();
                Unsafe unsafe;
                // The swap is retried only while _cur still holds the old segment; if another
                // thread already moved it, this thread goes on with that value.
                do {
                    unsafe = UnsafeAccess.UNSAFE;
                } while (!unsafe.compareAndSwapObject(this, CUR_OFFSET, queueSegment, next)
                        && unsafe.getObjectVolatile(this, CUR_OFFSET) == queueSegment);
            } else if (status == 2) {
                return false;
            }
        }
        return true;
    }

    public final void closeQueue() {
        while (true) {
            QueueSegment queueSegment = (QueueSegment) UnsafeAccess.UNSAFE.getObjectVolatile(this, CUR_OFFSET);
            // Loops until the segment in _cur reports closed, advancing past each segment that
            // does not.
            if (!queueSegment.isClosed()) {
                QueueSegment next = queueSegment.next();
                Unsafe unsafe;
                do {
                    unsafe = UnsafeAccess.UNSAFE;
                } while (!unsafe.compareAndSwapObject(this, CUR_OFFSET, queueSegment, next)
                        && unsafe.getObjectVolatile(this, CUR_OFFSET) == queueSegment);
            } else {
                return;
            }
        }
    }

    public final int size() {
        QueueSegment queueSegment = (QueueSegment) UnsafeAccess.UNSAFE.getObjectVolatile(this, CUR_OFFSET);
        queueSegment.getClass();
        long state = QueueSegment.STATE_UPDATER.get(queueSegment);
        // The state packs two 30-bit counters, in bits 30 to 59 and bits 0 to 29. Their
        // difference, masked to 30 bits, stays correct after wraparound; for example, upper 1 and
        // lower 1073741822 give 3.
        return ((int) ((state & 1152921503533105152L) >> 30) - (int) (state & 1073741823L)) & 1073741823;
    }

    public final Object removeFirst() {
        while (true) {
            QueueSegment queueSegment = (QueueSegment) UnsafeAccess.UNSAFE.getObjectVolatile(this, CUR_OFFSET);
            Object removeFirstOrClosed = queueSegment.removeFirstOrClosed();
            // Any value other than CLOSED is returned as is; CLOSED moves on to the next segment.
            if (removeFirstOrClosed != QueueSegment.CLOSED) {
                return removeFirstOrClosed;
            }
            QueueSegment next = queueSegment.next();
            Unsafe unsafe;
            do {
                unsafe = UnsafeAccess.UNSAFE;
            } while (!unsafe.compareAndSwapObject(this, CUR_OFFSET, queueSegment, next)
                    && unsafe.getObjectVolatile(this, CUR_OFFSET) == queueSegment);
        }
    }
}
