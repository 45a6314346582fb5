/*
 * Limits a wrapped child media source to start and end positions taken from a
 * ClippingConfiguration built from the media item. Each child timeline update runs
 * refreshClippedTimeline. It works out window-relative bounds, sends newly computed absolute
 * bounds to the live ClippingMediaPeriod objects, and publishes a ClippedTimeline. A rejected clip
 * is stored in timelineError, passed to the periods, and rethrown by
 * maybeThrowSourceInfoRefreshError. createPeriod and releasePeriod keep clippedPeriods matched to
 * the periods handed out.
 */
package unnamed;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.ClippingMediaPeriod;
import androidx.media3.exoplayer.source.ClippingMediaSource.IllegalClippingException;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import androidx.media3.exoplayer.source.WrappingMediaSource;
import androidx.media3.exoplayer.upstream.Allocator;

import java.util.ArrayList;

public final class ClippingMediaSource extends WrappingMediaSource {

    public final ClippingConfiguration clippingConfig;
    /**
     * Holds the ClippingMediaPeriod objects returned by createPeriod that releasePeriod has not
     * yet removed.
     */
    public final ArrayList clippedPeriods;
    public final Timeline.Window window;

    public ClippedTimeline clippedTimeline;
    /**
     * While this is set, onChildSourceInfoRefreshed ignores new child timelines; only
     * releaseSourceInternal clears it.
     */
    public IllegalClippingException timelineError;
    /**
     * These bounds are shifted by the window's positionInFirstPeriodUs, which is the form each
     * ClippingMediaPeriod receives; an end of Long.MIN_VALUE is kept as is and never shifted.
     */
    public long windowEndUs;
    public long windowStartUs;

    public ClippingMediaSource(MediaSourceInit init) {
        super(init.mediaSource);

        MediaItem mediaItem = init.mediaItem;

        this.clippingConfig = new ClippingConfiguration(mediaItem);

        this.clippedPeriods = new ArrayList();
        this.window = new Timeline.Window();
    }

    @Override
    public final void onChildSourceInfoRefreshed(Timeline timeline) {
        if (this.timelineError != null) {
            return;
        } else {
            this.refreshClippedTimeline(timeline);
            return;
        }
    }

    public final void refreshClippedTimeline(Timeline timeline) {
        timeline.getWindow(0, this.window);
        long windowOffsetUs = this.window.positionInFirstPeriodUs;
        ArrayList periods = this.clippedPeriods;
        ClippingConfiguration config = this.clippingConfig;
        long startUs;
        long endUs;
        // With live periods, an existing clipped timeline and no key-frame start, the earlier
        // absolute bounds are kept and only the new window offset is subtracted, so periods
        // already running are not moved. Example: windowStartUs 5_000_000 and offset 1_000_000
        // give startUs 4_000_000.
        if (!periods.isEmpty() && this.clippedTimeline != null && !config.startsAtKeyFrame) {
            startUs = this.windowStartUs - windowOffsetUs;
            long previousEndUs = this.windowEndUs;
            endUs = previousEndUs == Long.MIN_VALUE ? Long.MIN_VALUE : previousEndUs - windowOffsetUs;
        } else {
            startUs = config.startPositionUs;
            endUs = config.endPositionUs;
            // Example: start 2_000_000, end 8_000_000 and default position 1_000_000 give
            // 3_000_000 and 9_000_000.
            if (config.relativeToDefaultPosition) {
                long defaultPositionUs = this.window.defaultPositionUs;
                startUs += defaultPositionUs;
                if (endUs != Long.MIN_VALUE) {
                    endUs += defaultPositionUs;
                }
            }

            // Example: offset 500_000 and startUs 3_000_000 store windowStartUs 3_500_000.
            this.windowStartUs = windowOffsetUs + startUs;
            this.windowEndUs = endUs == Long.MIN_VALUE ? Long.MIN_VALUE : windowOffsetUs + endUs;
            int count = periods.size();

            for(int i = 0; i < count; ++i) {
                ClippingMediaPeriod period = (ClippingMediaPeriod)periods.get(i);
                period.updateClipping(this.windowStartUs, this.windowEndUs);
            }

        }

        // ClippedTimeline gets the window-relative bounds; if it rejects them, every live period
        // receives the error and refreshSourceInfo is skipped.
        try {
            this.clippedTimeline = new ClippedTimeline(timeline, startUs, endUs, config.allowDynamicClippingUpdates);
        } catch (IllegalClippingException e) {
            this.timelineError = e;
            for (int i = 0; i < periods.size(); ++i) {
                ((ClippingMediaPeriod)periods.get(i)).setClippingError(this.timelineError);
            }
            return;
        }

        this.refreshSourceInfo(this.clippedTimeline);
    }

    @Override 
    public final boolean canUpdateMediaItem(MediaItem mediaItem) {
        // Two conditions must both hold: the child must accept the item, and its
        // localConfiguration must equal the current one.
        MediaSource source = this.mediaSource;
        return source.canUpdateMediaItem(mediaItem) && source.getMediaItem().localConfiguration.equals(mediaItem.localConfiguration);
    }

    @Override
    public final MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        MediaPeriod period = this.mediaSource.createPeriod(id, allocator, startPositionUs);

        // The bounds are copied when the period is created; later changes reach it only through
        // refreshClippedTimeline. media3's period takes the discontinuity flag as it is.
        ClippingMediaPeriod clip = new ClippingMediaPeriod(period, this.clippingConfig.enableInitialDiscontinuity, this.windowStartUs, this.windowEndUs);
        this.clippedPeriods.add(clip);
        return clip;
    }

    @Override 
    public final void maybeThrowSourceInfoRefreshError() {
        // A stored clipping error is thrown before the child is asked for its own error.
        try {
            IllegalClippingException e = this.timelineError;
            if (e == null) {
                super.maybeThrowSourceInfoRefreshError();
                return;
            } else {
                throw e;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override 
    public final void releasePeriod(MediaPeriod mediaPeriod) {

        ArrayList periods = this.clippedPeriods;
        // checkArgument fails when the period was not handed out by this source or was already
        // released.
        Assertions.checkArgument(periods.remove(mediaPeriod));
        MediaPeriod wrappedPeriod = ((ClippingMediaPeriod)mediaPeriod).mediaPeriod;
        this.mediaSource.releasePeriod(wrappedPeriod);
        // Once no period is live, the bounds are rebuilt from the last child timeline, so the next
        // period starts from fresh values; getClass throws NullPointerException if no clipped
        // timeline exists.
        if (periods.isEmpty() && !this.clippingConfig.startsAtKeyFrame) {
            ClippedTimeline timeline = this.clippedTimeline;
            timeline.getClass();
            this.refreshClippedTimeline(timeline.timeline);
        }
    }
    
    @Override
    public final void releaseSourceInternal() {
        super.releaseSourceInternal();
        // Clearing both means the next child timeline is processed rather than ignored.
        this.timelineError = null;
        this.clippedTimeline = null;
    }

    @Override
    public final void updateMediaItem(MediaItem mediaItem) {
        // Only the child sees the new item; clippingConfig keeps the values built in the
        // constructor.
        mediaSource.updateMediaItem(mediaItem);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
