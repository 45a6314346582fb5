package unnamed;

import kotlinx.coroutines.channels.BufferOverflow;

/**
 * A flow's value buffer: a ring of slots whose length is a power of two. It keeps the newest
 * replay values and up to capacity more; on overflow DROP_LATEST drops the new value and the other
 * policies drop the oldest.
 */
public abstract class AbstractFlow {
  public Object[] buffer;
  /** Index of the first value that is replayed. */
  public long replayIndex;
  /** Number of values held. */
  public int bufferSize;
  private long head;
  private final int replay;
  private final int limit;
  private final BufferOverflow onOverflow;

  protected AbstractFlow(int replay, int capacity, BufferOverflow onOverflow) {
    this.replay = replay;
    this.limit = Math.max(1, replay + capacity);
    this.onOverflow = onOverflow;
    this.buffer = new Object[Integer.highestOneBit(limit * 2 - 1)];
  }

  /** Index of the oldest value held. */
  public long headIndex() {
    return head;
  }

  /** Adds a new value. */
  public synchronized void update(Object value) {
    if (bufferSize == limit) {
      if (onOverflow == BufferOverflow.DROP_LATEST) {
        return;
      }
      buffer[(int) head & buffer.length - 1] = null;
      head++;
      bufferSize--;
    }
    buffer[(int) (head + bufferSize) & buffer.length - 1] = value;
    bufferSize++;
    replayIndex = Math.max(head, head + bufferSize - replay);
  }
}
