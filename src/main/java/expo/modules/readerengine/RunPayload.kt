package expo.modules.readerengine

/** Writes the preparation diagnostics a payload describes and returns where they went. */
internal fun ReaderEngineModule.runPayload(payload: String): String =
  PreparationDiagnostics.export(context, payload).toString()
