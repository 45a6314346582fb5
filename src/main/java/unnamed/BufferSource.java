package unnamed;

import androidx.media3.common.Format;
import androidx.media3.datasource.DataSpec;

/**
 * A chunk of media to load: where it is read from and how, the track format it holds with the
 * reason and data of that track's selection, its start and end time, and its position in the
 * stream.
 */
public abstract class BufferSource {
    public final Source source;
    public final DataSpec spec;
    public final Format format;
    public final int selectionReason;
    public final Object selectionData;
    public final long startTime;
    public final long endTime;
    public final long position;
    public final Object extra;

    protected BufferSource(Source source, DataSpec spec, Format format, int selectionReason, Object selectionData,
                           long startTime, long endTime, long position, Object extra) {
        this.source = source;
        this.spec = spec;
        this.format = format;
        this.selectionReason = selectionReason;
        this.selectionData = selectionData;
        this.startTime = startTime;
        this.endTime = endTime;
        this.position = position;
        this.extra = extra;
    }
}
