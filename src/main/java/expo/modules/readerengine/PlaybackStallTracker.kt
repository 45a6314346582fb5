/*
 * State is reported through update on each tick, and durationMs and events are read back;
 * interrupt closes any open stall and clears the played flag, so waiting before the next playback
 * is not counted.
 */
package expo.modules.readerengine

/** Tracks stalls: time spent waiting for audio after playback has started. */
class PlaybackStallTracker {
    /**
     * Start time of the open stall, or null when none is open.
     */
    private var since: Long? = null
    private var elapsed = 0L
    var events = 0L
        private set
    private var played = false
    /**
     * Adds the open interval to elapsed, clamped at zero if now precedes the start, e.g. since
     * 1,000 and now 1,500 adds 500.
     */
    private fun close(now: Long) {
        since?.let { elapsed += (now - it).coerceAtLeast(0) }
        since = null
    }

    fun interrupt(now: Long) {
        close(now); played = false
    }

    fun active() = since != null
    fun update(now: Long, wantsPlay: Boolean, isPlaying: Boolean, waitingForAudio: Boolean) {
        if (!wantsPlay) interrupt(now)
        else if (isPlaying) {
            close(now); played = true
        } else if (played && waitingForAudio) {
            if (since == null) {
                since = now; events++
            }
        } else close(now)
    }

    /** Cumulative waiting includes the currently unresolved interval. */
    fun durationMs(now: Long) = elapsed + (since?.let { (now - it).coerceAtLeast(0) } ?: 0)
}
