/*
 * Removes the neural voice through the engine service and returns nothing to the caller.
 */
package expo.modules.readerengine

suspend fun ReaderEngineModule.removeNeuralVoice() {
    val service = engine()
    service.removeNeural()
}
