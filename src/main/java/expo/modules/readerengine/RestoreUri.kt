/*
 * Restores from the given URI through LibraryArchive.restore and returns the result's string form.
 */
package expo.modules.readerengine

internal fun ReaderEngineModule.restoreUri(uri: String): String =
  LibraryArchive.restore(context, uri).toString()
