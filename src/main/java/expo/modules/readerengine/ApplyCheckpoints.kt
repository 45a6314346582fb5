/*
 * Passes the checkpoints and ids strings unchanged to LibraryArchive.restoreCheckpoints, along
 * with the module context.
 */
package expo.modules.readerengine

internal fun ReaderEngineModule.applyCheckpoints(
  checkpoints: String,
  ids: String,
) {
  LibraryArchive.restoreCheckpoints(context, checkpoints, ids)
}
