/*
 * Supplies wall-clock milliseconds since the epoch, which can jump when the system time changes.
 */
package expo.modules.readerengine


internal object WallClockSupplier : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
