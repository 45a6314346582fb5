/*
 * Delegates a sleep-at-section-end request to the engine, passing stopUnitId unchanged.
 */
package expo.modules.readerengine

internal suspend fun ReaderEngineModule.sleepAtSectionEnd(stopUnitId: String) {
  engine().sleepAtEndOfSection(stopUnitId)
}
