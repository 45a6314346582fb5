/*
 * Forwards a play request to the engine obtained from the module.
 */
package expo.modules.readerengine

internal class PlayAction(private val module: ReaderEngineModule) {
  suspend operator fun invoke() { module.engine().play() }
}
