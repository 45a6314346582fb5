package unnamed;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;

/** What a wrapping source is built from: the source it wraps and the item that says how. */
public final class MediaSourceInit {
    public final MediaSource mediaSource;
    public final MediaItem mediaItem;

    public MediaSourceInit(MediaSource mediaSource, MediaItem mediaItem) {
        this.mediaSource = mediaSource;
        this.mediaItem = mediaItem;
    }
}
