/*
 * Removes unused voices through the engine and returns the result's toString text.
 */
package expo.modules.readerengine

internal suspend fun ReaderEngineModule.removeUnusedVoicesJson(): String = engine().removeUnusedVoices().toString()
