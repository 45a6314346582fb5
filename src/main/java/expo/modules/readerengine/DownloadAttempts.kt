/*
 * Keeps only the newest attempt: reserving one cancels the attempt it replaces, outside the lock.
 */
package expo.modules.readerengine

class DownloadAttempts {
    private val lock = Any()
    private var current: DownloadAttempt? = null

    fun reserve(): DownloadAttempt {
        val attempt = DownloadAttempt()
        val superseded = synchronized(lock) {
            current.also { current = attempt }
        }
        superseded?.cancel()
        return attempt
    }

    fun cancel() {
        synchronized(lock) { current }?.cancel()
    }
}
