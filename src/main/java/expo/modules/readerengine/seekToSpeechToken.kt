package expo.modules.readerengine

/**
 * Same as seekToToken, but also passes text along with the token.
 */
suspend fun seekToSpeechToken(module: ReaderEngineModule, id: String, token: Int, text: String) {
  module.engine().seek(id, token, text)
}
