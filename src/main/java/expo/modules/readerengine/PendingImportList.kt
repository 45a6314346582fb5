/*
 * Lists pending imports by passing the module context to PendingImports.list.
 */
package expo.modules.readerengine

internal fun ReaderEngineModule.pendingImportList() = PendingImports.list(context)
