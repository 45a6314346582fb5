/*
 * Returns the engine's diagnostics as text by calling toString on the value from
 * engine().diagnostics().
 */
package expo.modules.readerengine

internal suspend fun ReaderEngineModule.engineDiagnostics(): String =
  engine().diagnostics().toString()
