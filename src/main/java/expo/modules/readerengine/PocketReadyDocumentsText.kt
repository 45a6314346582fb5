/*
 * Returns the engine's pocketReadyDocuments() result converted to a string with toString().
 */
package expo.modules.readerengine

internal suspend fun ReaderEngineModule.pocketReadyDocumentsText(): String =
    engine().pocketReadyDocuments().toString()
