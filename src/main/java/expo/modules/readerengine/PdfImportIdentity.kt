/*
 * Finds which candidate URI points to a PDF with exactly the same bytes as a retained one. `find`
 * resolves the retained URI and each candidate through `source`, and `source` admits only existing
 * `.pdf` files under `filesDir/documents`. Each admitted pair goes to `sameBytes`, which first
 * compares lengths and then compares 64 KiB chunks filled by `readChunk`. The first matching
 * candidate in array order is returned, or null if none matches.
 */
package expo.modules.readerengine

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.InputStream
import org.json.JSONArray
import unnamed.Checker

object PdfImportIdentity {
    fun find(context: Context, retainedUri: String, candidatesJson: String): String? {
        // If the retained URI is rejected, the result is whatever `Checker.report` returns for
        // this message.
        val source = source(context, retainedUri) ?: return Checker.report("Duplicate checks require a retained private PDF.")
        val candidates = JSONArray(candidatesJson)
        for (index in 0 until candidates.length()) {
            val sourceUri = candidates.getString(index)
            // Rejected candidates are skipped. A candidate that names the retained file itself
            // also matches.
            val candidate = source(context, sourceUri) ?: continue
            try {
                if (sameBytes(source, candidate)) return sourceUri
            } catch (_: IOException) {
                continue
            }
        }
        return null
    }

    // Only PDF files inside the app's private "documents" directory are accepted.
    private fun source(context: Context, uri: String): File? {
        val parsed = Uri.parse(uri)
        if (parsed.scheme != "file") return null
        // Canonicalising before the prefix check means paths using `..` or symlinks to leave
        // `documents` are rejected. A URI with no path becomes "", which does not resolve to a
        // file.
        val file = File(parsed.path.orEmpty()).canonicalFile
        // The trailing separator stops a sibling such as `documents-old/x.pdf` from passing
        // `startsWith`.
        val root = File(context.filesDir, "documents").canonicalPath + File.separator
        return file.takeIf { it.isFile && it.extension == "pdf" && it.path.startsWith(root) }
    }

    internal fun sameBytes(left: File, right: File): Boolean {
        if (left.length() != right.length()) return false
        left.inputStream().buffered().use { leftStream ->
            right.inputStream().buffered().use { rightStream ->
                val leftData = ByteArray(64 * 1024)
                val rightData = ByteArray(leftData.size)
                while (true) {
                    val leftRead = readChunk(leftStream, leftData)
                    val rightRead = readChunk(rightStream, rightData)
                    // `readChunk` only returns short at end of stream, so equal-length files give
                    // equal counts. For 100 KiB files the counts are 65536, then 36864, then 0.
                    if (leftRead != rightRead) return false
                    if (leftRead == 0) return true
                    for (index in 0 until leftRead) {
                        if (leftData[index] != rightData[index]) return false
                    }
                }
            }
        }
    }

    // Fills the buffer until it is full or the stream ends; returns the number of bytes read.
    private fun readChunk(input: InputStream, destination: ByteArray): Int {
        var total = 0
        while (total < destination.size) {
            val read = input.read(destination, total, destination.size - total)
            // A negative return marks end of stream, so the final chunk comes back shorter than
            // the buffer.
            if (read < 0) break
            total += read
        }
        return total
    }
}
