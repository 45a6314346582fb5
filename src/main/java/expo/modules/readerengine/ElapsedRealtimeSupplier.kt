package expo.modules.readerengine

import android.os.SystemClock
import unnamed.Supplier2

/**
 * Milliseconds since boot, including sleep; unaffected by clock changes.
 */
internal object ElapsedRealtimeSupplier : Supplier2<Long> {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
