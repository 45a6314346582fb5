package unnamed;

import androidx.media3.common.MediaItem;

/**
 * How a ClippingMediaSource clips, read from a media item's clipping settings. Positions are in
 * microseconds from the window start; an end of Long.MIN_VALUE leaves the end open.
 */
public final class ClippingConfiguration {
    public final long startPositionUs;
    public final long endPositionUs;
    public final boolean relativeToDefaultPosition;
    public final boolean startsAtKeyFrame;
    // The media item has no setting for these two, so they keep their defaults: the clip bounds
    // stay fixed while the window moves, and a clip that starts late reports a discontinuity.
    public final boolean allowDynamicClippingUpdates = false;
    public final boolean enableInitialDiscontinuity = true;

    public ClippingConfiguration(MediaItem mediaItem) {
        MediaItem.ClippingConfiguration clipping = mediaItem.clippingConfiguration;
        this.startPositionUs = clipping.startPositionUs;
        this.endPositionUs = clipping.endPositionUs;
        this.relativeToDefaultPosition = clipping.relativeToDefaultPosition;
        this.startsAtKeyFrame = clipping.startsAtKeyFrame;
    }
}
