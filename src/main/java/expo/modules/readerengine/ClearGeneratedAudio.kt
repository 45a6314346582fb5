/*
 * Clears generated audio through the engine service and returns the result as text.
 */
package expo.modules.readerengine

suspend fun ReaderEngineModule.clearGeneratedAudio(): String {
    val service = engine()
    return service.clearGeneratedAudio().toString()
}
