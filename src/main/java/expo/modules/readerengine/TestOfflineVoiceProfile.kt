/*
 * Pauses the engine, then profiles the neural voice under a processing lease and returns the
 * profile result as text.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ReaderEngineModule.testOfflineVoiceProfile(): String {
    val service = engine()
    service.pause()
    val neural = service.neural
    return NeuralProcessingService.withLease(context, "Testing offline voice", neural) {
        // Profiling runs on the IO dispatcher inside the lease block.
        withContext(Dispatchers.IO) {
            neural.profile().toString()
        }
    }
}
