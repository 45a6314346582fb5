package expo.modules.readerengine

/**
 * Moves playback of document id to the given unit index.
 */
suspend fun seekToUnit(module: ReaderEngineModule, id: String, unit: Int) {
  module.engine().seek(id, unit)
}
