/*
 * Forwards the given token unchanged to the engine's cancelPreparationWarm.
 */
package expo.modules.readerengine

internal suspend fun ReaderEngineModule.cancelPreparationWarm(token: String) {
  engine().cancelPreparationWarm(token)
}
