/*
 * Parses a replacement plan and checkpoint, derives a fingerprint from them, then asks the engine
 * to swap in the plan along with the token and fingerprint.
 */
package expo.modules.readerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ReplacePlanAction(
  private val module: ReaderEngineModule,
  private val token: String,
  private val planJson: String,
  private val checkpoint: String,
) {
  suspend operator fun invoke() {
    // Both parses and the fingerprint run on Default; any parse error throws here, so replacePlan
    // is never reached with partly parsed input.
    val (prepared, checkpointJson, fingerprint) = withContext(Dispatchers.Default) {
      val plan = PreparedPlan.parse(planJson)
      val parsedCheckpoint = JSONObject(checkpoint)
      // The fingerprint is taken from the parsed plan and parsed checkpoint together, not from the
      // raw strings.
      Triple(plan, parsedCheckpoint, PreparedPlan.fingerprint(plan, parsedCheckpoint))
    }
    module.engine().replacePlan(prepared, checkpointJson, token, fingerprint)
  }
}
