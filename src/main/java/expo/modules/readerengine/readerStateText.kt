/*
 * Returns the engine's reader state as JSON text.
 */
package expo.modules.readerengine

suspend fun readerStateText(module: ReaderEngineModule): String = module.engine().readerState().toString()
