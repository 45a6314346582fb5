package expo.modules.readerengine

import unnamed.Supplier2

/**
 * Epoch milliseconds; jumps if the device clock is changed.
 */
internal object WallClockSupplier : Supplier2<Long> {
    override fun invoke(): Long = System.currentTimeMillis()
}
