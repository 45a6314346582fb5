package expo.modules.readerengine

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs [block] with a timeout; a timeout (or a null result) is raised as an
 * IllegalStateException carrying [message].
 */
internal suspend fun <T> synthesisDeadline(timeoutMs: Long, message: String, block: suspend () -> T): T =
    withTimeoutOrNull(timeoutMs) { block() } ?: error(message)
