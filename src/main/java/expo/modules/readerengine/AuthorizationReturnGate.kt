package expo.modules.readerengine

import java.net.ServerSocket
import java.net.SocketException
import java.net.SocketTimeoutException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * Waits, while the socket stays open, until [awaitForeground]'s `isForeground` check passes.
 * Throws [SocketTimeoutException] when the time runs out and [SocketException] when the socket
 * is closed first.
 */
internal object AuthorizationReturnGate {
    suspend fun awaitForeground(
        socket: ServerSocket,
        remainingMs: Long,
        isForeground: () -> Boolean,
    ) {
        // A spent budget fails at once.
        if (remainingMs <= 0) throw SocketTimeoutException()

        try {
            withTimeout(remainingMs) {
                while (!socket.isClosed) {
                    if (isForeground()) return@withTimeout
                    // Polls every 50 ms, so a closed socket is noticed within one interval.
                    delay(50)
                }
                throw SocketException("Authorization cancelled")
            }
        } catch (timeout: TimeoutCancellationException) {
            // Rethrown as a socket timeout so callers don't mistake it for cancellation of their
            // own coroutine.
            throw SocketTimeoutException()
        }
    }
}
