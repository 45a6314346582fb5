/*
 * Each four-string callback invocation launches a coroutine on module.scope that calls
 * sendPreparationControl, so invoke returns without waiting for it.
 */
package expo.modules.readerengine

import kotlinx.coroutines.launch

import unnamed.FourArgCallback

internal class PreparationControlListener(private val module: ReaderEngineModule) : FourArgCallback {
  override fun invoke(id: String, token: String, session: String, command: String) {
    module.scope.launch { module.sendPreparationControl(id, token, session, command) }
  }
}
