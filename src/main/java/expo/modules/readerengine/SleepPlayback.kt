/*
 * Passes the minute count unchanged to the engine's sleep call.
 */
package expo.modules.readerengine

internal suspend fun ReaderEngineModule.sleepPlayback(minutes: Int) {
  engine().sleep(minutes)
}
