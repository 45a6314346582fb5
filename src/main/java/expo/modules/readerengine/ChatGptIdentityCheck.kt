/*
 * Runs token verification on the IO dispatcher and settles the promise: any returned value, even
 * null, resolves it, and any exception rejects it.
 */
package expo.modules.readerengine

import expo.modules.kotlin.Promise

import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

internal suspend fun ReaderEngineModule.checkChatGptIdentity(
  promise: Promise,
  identityToken: String,
  expectedClientId: String,
  expectedNonce: String
) {
  try {
    val result =
      withContext(Dispatchers.IO) {
        verifyChatGptToken(this@checkChatGptIdentity, identityToken, expectedClientId, expectedNonce)
      }
    promise.resolve(result)
  } catch (error: Exception) {
    // The error's message and cause are not passed on to the rejection.
    promise.reject("CHATGPT_IDENTITY", "ChatGPT identity verification failed.", null)
  }
}
