/*
 * Moves playback by the direction given, stepping by paragraph or by unit.
 */
package expo.modules.readerengine

suspend fun navigatePlayback(module: ReaderEngineModule, direction: Int, paragraph: Boolean) {
  module.engine().navigate(direction, paragraph)
}
