/*
 * Gives a monotonic millisecond clock as a function value, counting from boot and including time
 * spent asleep.
 */
package expo.modules.readerengine

import android.os.SystemClock

internal object ElapsedRealtimeSupplier : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
