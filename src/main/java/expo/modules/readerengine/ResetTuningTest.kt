/*
 * Pauses the engine, then resets neural voice tuning under a processing lease and returns the
 * reset result as text.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ReaderEngineModule.resetTuningTest(): String {
    val service = engine()
    // The pause comes before the lease is taken and before the reset starts.
    service.pause()
    val neural = service.neural
    return NeuralProcessingService.withLease(context, "Testing offline voice", neural) {
        // The reset runs on the IO dispatcher inside the lease block.
        withContext(Dispatchers.IO) {
            neural.resetTuning().toString()
        }
    }
}
