/*
 * Deletes generated audio, metadata and partial-write files from the service's cache directory,
 * returning the number removed and their total bytes.
 */
package expo.modules.readerengine

import java.util.regex.Pattern

internal suspend fun clearGeneratedAudioRemoved(service: ReaderPlaybackService): Pair<Int, Long> {
    // Fails only when the directory is missing and cannot be created.
    if (!service.cache.isDirectory && !service.cache.mkdirs()) {
        error("Could not access generated audio storage.")
    }
    val root = service.cache.canonicalFile
    // Generated audio and metadata files, including their partial writes.
    val managed =
        Pattern.compile(
            "[a-f0-9]{64}(?:\\.(?:startup-[a-fA-F0-9-]+|prepare-[0-9]+|quality-[0-9]+|[0-9]+)\\.part)?\\.(?:wav|json)",
        )
    var count = 0
    var bytes = 0L
    service.cache.listFiles().orEmpty().forEach { file ->
        if (
            managed.matcher(file.name).matches() &&
            file.isFile &&
            file.canonicalFile.parentFile == root
        ) {
            val size = file.length()
            // The size is read before deleting, and a failed delete is fatal only if the file
            // remains.
            if (!service.generatedAudioDelete(file) && file.exists()) {
                error("Could not clear all generated audio. Try again.")
            }
            count += 1
            bytes += size
        }
    }
    return count to bytes
}
