package expo.modules.readerengine

import expo.modules.kotlin.Promise

/**
 * Resolves the promise with the block's result and rejects it, preserving the message and cause,
 * if the block or the resolve fails.
 */
internal suspend fun resolveReaderEngine(promise: Promise, block: suspend () -> Any?) {
  try {
    promise.resolve(block())
  } catch (e: Exception) {
    // Coroutine cancellation is an Exception too, so it also rejects the promise.
    promise.reject("READER_ENGINE", e.message, e)
  }
}
