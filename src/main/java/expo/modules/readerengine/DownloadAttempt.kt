/*
 * Tracks one cancellable attempt. Once cancel runs, check and bind throw, and the bound action is
 * taken and invoked outside the lock.
 */
package expo.modules.readerengine

import java.util.concurrent.CancellationException

/** Lets a cancel request reach the action currently bound to this attempt. */
class DownloadAttempt {
    private val lock = Any()
    private var cancelled = false
    private var cancellation: (() -> Unit)? = null
    fun check() {
        synchronized(lock) {
            if (cancelled) throw CancellationException("Voice download cancelled; retry to resume.")
        }
    }

    fun bind(action: () -> Unit) {
        synchronized(lock) {
            check()
            cancellation = action
        }
    }

    fun unbind() {
        synchronized(lock) { cancellation = null }
    }

    /**
     * The action runs at most once, because it is cleared under the lock.
     */
    fun cancel() {
        val action = synchronized(lock) {
            cancelled = true
            cancellation.also { cancellation = null }
        }
        action?.invoke()
    }
}
