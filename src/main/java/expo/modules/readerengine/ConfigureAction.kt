/*
 * Parses the preferences string into a JSON object and passes it to the module's engine
 * configuration; invalid JSON throws before configure runs.
 */
package expo.modules.readerengine

import org.json.JSONObject

internal class ConfigureAction(private val module: ReaderEngineModule, private val preferences: String) {
  suspend operator fun invoke() { module.engine().configure(JSONObject(preferences)) }
}
