/*
 * Asks the reader engine to stop any voice preview in progress.
 */
package expo.modules.readerengine

suspend fun cancelVoicePreview(module: ReaderEngineModule) {
  module.engine().cancelVoicePreview()
}
