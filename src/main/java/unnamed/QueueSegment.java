package unnamed;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A fixed ring of task slots for LockFreeQueue. Its state word holds the head index (bits 0-29), the
 * tail index (bits 30-59), a frozen bit and a closed bit, and every change to it is one CAS. A full
 * segment freezes: adds and removes then fail over to next(), which copies what is left into a
 * segment twice the size.
 */
public final class QueueSegment {
  public static final Object CLOSED = new Object();
  public static final AtomicLongFieldUpdater<QueueSegment> STATE_UPDATER =
      AtomicLongFieldUpdater.newUpdater(QueueSegment.class, "state");
  private static final AtomicReferenceFieldUpdater<QueueSegment, QueueSegment> NEXT_UPDATER =
      AtomicReferenceFieldUpdater.newUpdater(QueueSegment.class, QueueSegment.class, "next");
  private static final long MASK = (1L << 30) - 1;
  private static final long FROZEN = 1L << 60;
  private static final long CLOSED_BIT = 1L << 61;

  private volatile long state;
  private volatile QueueSegment next;
  private final int capacity;
  private final boolean singleConsumer;
  private final AtomicReferenceArray<Slot> slots;

  /** A task with the index it was added at, so a slot left from an earlier lap is never taken. */
  private static final class Slot {
    final long index;
    final Object task;

    Slot(long index, Object task) {
      this.index = index;
      this.task = task;
    }
  }

  public QueueSegment(int capacity, boolean singleConsumer) {
    this.capacity = capacity;
    this.singleConsumer = singleConsumer;
    this.slots = new AtomicReferenceArray<>(capacity);
  }

  /** 0 when added, 1 when this segment is frozen (go on to next()), 2 when closed. */
  public int addTask(Runnable task) {
    while (true) {
      long s = state;
      if ((s & CLOSED_BIT) != 0) {
        return 2;
      }
      if ((s & FROZEN) != 0) {
        return 1;
      }
      long head = s & MASK;
      long tail = s >> 30 & MASK;
      if ((tail - head & MASK) >= capacity) {
        STATE_UPDATER.compareAndSet(this, s, s | FROZEN);
        continue;
      }
      if (STATE_UPDATER.compareAndSet(this, s, s & ~(MASK << 30) | (tail + 1 & MASK) << 30)) {
        slots.set((int) (tail % capacity), new Slot(tail, task));
        return 0;
      }
    }
  }

  /** The first task, null when there is none, or CLOSED when this segment is frozen. */
  public Object removeFirstOrClosed() {
    while (true) {
      long s = state;
      if ((s & FROZEN) != 0) {
        return CLOSED;
      }
      long head = s & MASK;
      long tail = s >> 30 & MASK;
      if (head == tail) {
        return null;
      }
      int index = (int) (head % capacity);
      Slot slot = slots.get(index);
      if (slot == null || slot.index != head) {
        // The adder has taken the slot and not filled it yet.
        if (singleConsumer) {
          return null;
        }
        Thread.onSpinWait();
        continue;
      }
      if (STATE_UPDATER.compareAndSet(this, s, s & ~MASK | head + 1 & MASK)) {
        slots.compareAndSet(index, slot, null);
        return slot.task;
      }
    }
  }

  /** Closes this segment unless it is frozen; true once it is closed. */
  public boolean isClosed() {
    while (true) {
      long s = state;
      if ((s & CLOSED_BIT) != 0) {
        return true;
      }
      if ((s & FROZEN) != 0) {
        return false;
      }
      if (STATE_UPDATER.compareAndSet(this, s, s | CLOSED_BIT)) {
        return true;
      }
    }
  }

  /** Freezes this segment and returns the segment that holds its remaining tasks. */
  public QueueSegment next() {
    long s;
    do {
      s = state;
    } while ((s & FROZEN) == 0 && !STATE_UPDATER.compareAndSet(this, s, s | FROZEN));
    s = state;
    QueueSegment successor = next;
    if (successor != null) {
      return successor;
    }
    successor = new QueueSegment(capacity * 2, singleConsumer);
    long head = s & MASK;
    long tail = s >> 30 & MASK;
    for (long i = head; i != tail; i = i + 1 & MASK) {
      Slot slot;
      while ((slot = slots.get((int) (i % capacity))) == null || slot.index != i) {
        Thread.onSpinWait();
      }
      successor.slots.set((int) (i - head & MASK), new Slot(i - head & MASK, slot.task));
    }
    successor.state = (tail - head & MASK) << 30 | s & CLOSED_BIT;
    NEXT_UPDATER.compareAndSet(this, null, successor);
    return next;
  }
}
