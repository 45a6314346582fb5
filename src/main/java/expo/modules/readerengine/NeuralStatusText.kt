/*
 * Gets the engine through engine() and returns its neuralStatus() rendered by toString().
 */
package expo.modules.readerengine

internal suspend fun ReaderEngineModule.neuralStatusText(): String =
    engine().neuralStatus().toString()
