/*
 * Runs the engine's prepareNeural inside a NeuralProcessingService lease and returns the result as
 * a string.
 */
package expo.modules.readerengine

internal suspend fun ReaderEngineModule.prepareNeuralForPlayback(): String {
  val service = engine()
  val neural = service.neural
  return NeuralProcessingService
    .withLease(context, "Preparing offline audio", neural) { service.prepareNeural(neural).toString() }
}
