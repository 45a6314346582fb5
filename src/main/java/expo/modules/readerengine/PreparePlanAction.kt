/*
 * Parses the plan JSON on the Default dispatcher, off the caller's context, then installs the
 * parsed plan into the module's engine; a parse failure throws before install.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PreparePlanAction(private val module: ReaderEngineModule, private val planJson: String) {
  suspend operator fun invoke() {
    val prepared = withContext(Dispatchers.Default) { PreparedPlan.parse(planJson) }
    module.engine().install(prepared)
  }
}
