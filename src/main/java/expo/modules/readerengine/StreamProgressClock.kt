package expo.modules.readerengine

import android.os.SystemClock
import unnamed.Supplier2

/**
 * Same monotonic since-boot source, so intervals ignore wall-clock changes.
 */
internal object StreamProgressClock : Supplier2<Long> {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
