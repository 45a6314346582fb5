/*
 * Restores from the given URI through LibraryArchive.restoreToFile and returns the result as text.
 */
package expo.modules.readerengine

internal fun ReaderEngineModule.restoreToFileUri(uri: String): String =
  LibraryArchive.restoreToFile(context, uri).toString()
