/*
 * Forwards a pause request to the engine obtained from the module.
 */
package expo.modules.readerengine

internal class PauseAction(private val module: ReaderEngineModule) {
  suspend operator fun invoke() { module.engine().pause() }
}
