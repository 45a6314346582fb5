/*
 * Exports the given snapshot through LibraryArchive.export and returns the result as a string.
 */
package expo.modules.readerengine

internal fun ReaderEngineModule.exportSnapshot(snapshot: String): String =
  LibraryArchive.export(context, snapshot).toString()
