/*
 * Emits an onPaperPreparationControl event whose payload maps each of the four arguments under a
 * key matching its parameter name.
 */
package expo.modules.readerengine

internal fun ReaderEngineModule.sendPreparationControl(id: String, token: String, session: String, command: String) {
  sendEvent(
    "onPaperPreparationControl",
    mapOf("id" to id, "token" to token, "session" to session, "command" to command),
  )
}
