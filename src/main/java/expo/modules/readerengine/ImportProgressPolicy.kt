/*
 * Limits how often import progress is reported, always reporting completion and the first update.
 */
package expo.modules.readerengine

import kotlin.math.max

object ImportProgressPolicy {
    const val OPENING_PAGES = 20

    fun shouldEmit(
        pages: Int,
        lastEmitted: Int,
        total: Int,
        sinceLastMs: Long
    ): Boolean {
        val finished = pages >= total
        if (finished) return true
        if (lastEmitted == 0) return true
        // Up to page 20, an update goes out on every tenth page or after 2000 ms.
        return if (pages <= OPENING_PAGES) {
            pages % 10 == 0 || sinceLastMs >= 2000L
        } else {
            // After page 20 the gap grows with the last value: from 40 the next update comes at
            // 60, and from 100 at 150.
            pages >= lastEmitted + max(10, lastEmitted / 2)
        }
    }
}
