/*
 * Supplies milliseconds since boot for stream progress timing, unaffected by wall-clock changes.
 */
package expo.modules.readerengine

import android.os.SystemClock

internal object StreamProgressClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
