/*
 * An int-valued state flow whose current value is the newest slot of the inherited circular
 * buffer, read and updated under the object's lock.
 */
package unnamed;

import kotlinx.coroutines.channels.BufferOverflow;

public final class IntMutableState extends AbstractFlow implements StateFlow {

  public final void add(final int delta) {
    synchronized (this) {
      final Object[] slots = buffer;
      // The sum reduces to headIndex() + bufferSize - 1, the newest slot. Masking with length - 1
      // assumes a power-of-two buffer length, and the read and the update share one synchronized
      // block.
      final int head = (int) (replayIndex + (int) (headIndex() + bufferSize - replayIndex) - 1L);
      update(((Number) slots[head & slots.length - 1]).intValue() + delta);
    }
  }

  @Override
  public final Object getValue() {
    synchronized (this) {
      final Object[] slots = buffer;
      final int head = (int) (replayIndex + (int) (headIndex() + bufferSize - replayIndex) - 1L);
      return Integer.valueOf(((Number)slots[head & slots.length - 1])
        .intValue());
    }
  }

  public IntMutableState(final int replay, final int minParallelism, final BufferOverflow handoff) {
    super(replay, minParallelism, handoff);
  }
}
