package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Pauses playback and runs the neural voice benchmark off the main thread while holding a processing lease.
internal suspend fun ReaderEngineModule.offlineVoiceTest(): Any {
    // Playback is paused first, before the lease is taken.
    val service = engine().also { it.pause() }
    val neural = service.neural
    return NeuralProcessingService.withLease(context, "Testing offline voice", neural) {
        // The benchmark runs on IO while the lease is held.
        withContext(Dispatchers.IO) { neural.benchmark().toString() }
    }
}
