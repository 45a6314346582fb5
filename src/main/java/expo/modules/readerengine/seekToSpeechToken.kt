package expo.modules.readerengine

/**
 * Same as seekToUnit, but also passes the speech token along with the unit.
 */
suspend fun seekToSpeechToken(module: ReaderEngineModule, id: String, unit: Int, token: String) {
  module.engine().seek(id, unit, token)
}
