/*
 * Abstract BufferSource that passes times, position and the rest to its superclass, keeps its own
 * start and end positions, and offers lookups into an offsets array by index.
 */
package unnamed;

import androidx.media3.common.Format;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.chunk.BaseMediaChunkOutput;

public abstract class TimedBufferSource extends BufferSource {

    public final long startPosition;
    public final long endPosition;
    public BaseMediaChunkOutput cursor;
    public int[] offsets;

    public TimedBufferSource(Source source, DataSpec spec, Format trackable,
                             int clock, Object key,
                             long startTime, long endTime,
                             long startPosition, long endPosition, long position) {
        super(source, spec, trackable, clock, key,
                startTime, endTime, position, null);
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    /**
     * offsets must be assigned before this call. If it is null, getClass throws
     * NullPointerException, and an index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public final int getValueAt(int offset) {
        int[] offsets = this.offsets;
        offsets.getClass();
        return offsets[offset];
    }
}
