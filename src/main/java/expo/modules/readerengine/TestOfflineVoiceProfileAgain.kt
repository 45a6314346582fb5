/*
 * Repeats the steps of testOfflineVoiceProfile, with the same lease label, returning the profile
 * result as text.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ReaderEngineModule.testOfflineVoiceProfileAgain(): String {
    val service = engine()
    // The engine is paused before the lease is taken and profiling starts.
    service.pause()
    val neural = service.neural
    return NeuralProcessingService.withLease(context, "Testing offline voice", neural) {
        withContext(Dispatchers.IO) {
            neural.profile().toString()
        }
    }
}
