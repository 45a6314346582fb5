/*
 * Download phase name with downloaded and total byte counts.
 */
package expo.modules.readerengine

internal data class NeuralDownloadProgress(
  val phase: String,
  val downloadedBytes: Long,
  val downloadBytes: Long,
)
