/*
 * Calls cancelPreparation() on the engine from engine() and returns nothing to the caller.
 */
package expo.modules.readerengine

internal suspend fun ReaderEngineModule.stopPreparation() {
    engine().cancelPreparation()
}
