/*
 * Lets the module shut down AiPageRenderer's jobs through one call.
 */
package expo.modules.readerengine

internal fun ReaderEngineModule.closeAiJobs() {
  AiPageRenderer.closeJobs()
}
