/*
 * Returns the voices list exactly as the engine reports it.
 */
package expo.modules.readerengine

suspend fun loadVoices(module: ReaderEngineModule) = module.engine().voices()
