package expo.modules.readerengine

/**
 * Moves playback of document id to the given token index.
 */
suspend fun seekToUnit(module: ReaderEngineModule, id: String, token: Int) {
  module.engine().seek(id, token)
}
