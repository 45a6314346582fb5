/*
 * Runs incomingBlock with this module on the IO dispatcher and suspends until it returns.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReaderEngineModule.runIncomingBlock() = withContext(Dispatchers.IO) { incomingBlock(this@runIncomingBlock) }
