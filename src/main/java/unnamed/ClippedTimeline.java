/*
 * Presents a single-period timeline as though its window were only the clipped span. The
 * constructor checks the clip and works out its end once. On every call, getWindow and getPeriod
 * then fetch index 0 of the wrapped timeline and shift its positions and durations by the stored
 * clip.
 */
package unnamed;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.source.ClippingMediaSource.IllegalClippingException;
import androidx.media3.exoplayer.source.ForwardingTimeline;

/**
 * A single-window timeline cut down to [startUs, endUs] of its window, positions in microseconds
 * from the window start. An end of Long.MIN_VALUE runs to the end of the window.
 */
public final class ClippedTimeline extends ForwardingTimeline {
    public final Timeline timeline;
    public final long startUs;
    public final long endUs;
    public final long durationUs;
    public final boolean isDynamic;

    public ClippedTimeline(Timeline timeline, long startUs, long endUs, boolean allowDynamicClippingUpdates) throws IllegalClippingException {
        super(timeline);
        this.timeline = timeline;
        // Any period count other than one throws.
        if (timeline.getPeriodCount() != 1) {
            throw new IllegalClippingException(IllegalClippingException.REASON_INVALID_PERIOD_COUNT);
        }
        Timeline.Window window = timeline.getWindow(0, new Timeline.Window());
        // A negative start becomes 0; a non-zero start then needs a seekable window, unless the
        // window is still a placeholder.
        startUs = Math.max(0, startUs);
        if (!window.isPlaceholder && startUs != 0 && !window.isSeekable) {
            throw new IllegalClippingException(IllegalClippingException.REASON_NOT_SEEKABLE_TO_START);
        }
        // An open end takes the window duration, which may be C.TIME_UNSET; a known duration caps
        // the end, so end 10s on an 8s window becomes 8s, and only then is the start checked
        // against it.
        long resolvedEndUs = endUs == C.TIME_END_OF_SOURCE ? window.durationUs : Math.max(0, endUs);
        if (window.durationUs != C.TIME_UNSET) {
            resolvedEndUs = Math.min(resolvedEndUs, window.durationUs);
            if (startUs > resolvedEndUs) {
                throw new IllegalClippingException(IllegalClippingException.REASON_START_EXCEEDS_END, startUs, resolvedEndUs);
            }
        }
        this.startUs = startUs;
        this.endUs = resolvedEndUs;
        // A clip from 2s to 8s gives 6s; an unknown end keeps the duration unknown.
        this.durationUs = resolvedEndUs == C.TIME_UNSET ? C.TIME_UNSET : resolvedEndUs - startUs;
        // Only a live window whose clip runs to its end may keep growing.
        this.isDynamic = allowDynamicClippingUpdates && window.isDynamic
                && (resolvedEndUs == C.TIME_UNSET || resolvedEndUs == window.durationUs);
    }

    @Override
    public Timeline.Window getWindow(int windowIndex, Timeline.Window window, long defaultPositionProjectionUs) {
        timeline.getWindow(0, window, 0);
        window.positionInFirstPeriodUs += startUs;
        window.durationUs = durationUs;
        window.isDynamic = isDynamic;
        // The default position is clamped into the clip and made relative to its start: with a
        // clip from 2s to 8s, a default of 1s becomes 0 and 9s becomes 6s.
        if (window.defaultPositionUs != C.TIME_UNSET) {
            long position = Math.max(window.defaultPositionUs, startUs);
            if (endUs != C.TIME_UNSET) {
                position = Math.min(position, endUs);
            }
            window.defaultPositionUs = position - startUs;
        }
        long startMs = Util.usToMs(startUs);
        if (window.presentationStartTimeMs != C.TIME_UNSET) {
            window.presentationStartTimeMs += startMs;
        }
        if (window.windowStartTimeMs != C.TIME_UNSET) {
            window.windowStartTimeMs += startMs;
        }
        return window;
    }

    @Override
    public Timeline.Period getPeriod(int periodIndex, Timeline.Period period, boolean setIds) {
        timeline.getPeriod(0, period, setIds);
        // A period at window offset 0 with a clip from 2s to 8s gets offset -2s and duration 8s,
        // so it ends where the clip ends.
        long positionInWindowUs = period.getPositionInWindowUs() - startUs;
        long periodDurationUs = durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs - positionInWindowUs;
        return period.set(period.id, period.uid, 0, periodDurationUs, positionInWindowUs);
    }
}
