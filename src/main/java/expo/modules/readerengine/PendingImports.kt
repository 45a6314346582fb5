/*
 * Keeps a durable queue of pending imports, one `<id>.json` file per registration under
 * `filesDir/pending-imports`. `record` writes `{id, source}` through a synced temporary file and
 * refuses an id that already exists. `list` returns valid entries in file-name order.
 * `acknowledge` deletes an entry after checking that its id and `sourceUri` are unchanged. All
 * three are `@Synchronized` on the object, so within one process they never interleave on the same
 * directory.
 */
package expo.modules.readerengine

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject
import unnamed.Checker

object PendingImports {
    @Synchronized
    fun record(context: Context, id: String, source: JSONObject) {
        val destination = entry(context, id)
        // An id can be registered again only after `acknowledge` has removed its file.
        if (destination.exists()) throw IllegalArgumentException("An import registration with this identity already exists.")
        // Written to a temporary file first and renamed into place once synced.
        val temporary = File(destination.parentFile, "${destination.name}.partial")
        try {
            FileOutputStream(temporary).use { output ->
                val bytes = JSONObject()
                    .put("id", id)
                    .put("source", source)
                    .toString()
                    .toByteArray()
                output.write(bytes)
                output.flush()
                // Syncing before the rename means the renamed `.json` file holds the complete
                // bytes. A crash leaves at most a `.partial` file, which `list` ignores because of
                // its extension.
                output.fd.sync()
            }
            // `renameTo` reports failure with false rather than throwing, hence the explicit
            // check.
            if (!temporary.renameTo(destination)) throw IllegalArgumentException("Could not retain import registration.")
        } finally {
            // After a successful rename the temporary name no longer exists, so this delete only
            // removes leftovers from a failed write.
            temporary.delete()
        }
    }

    @Synchronized
    fun list(context: Context): String {
        val result = JSONArray()
        (directory(context).listFiles() ?: emptyArray())
            .filter { it.extension == "json" }
            .sortedBy { it.name }
            .forEach { file ->
                val entry = try {
                    // Unreadable or malformed entries are skipped silently and stay on disk.
                    JSONObject(file.readText())
                } catch (_: Exception) {
                    return@forEach
                }
                val identity = entry.optString("id")
                // The id must pass the same pattern as `entry` and match the file name. For
                // example, `abc.json` holding id `abd` is skipped.
                if (identity.matches(Regex("[A-Za-z0-9_-]{1,100}")) && file.name == "$identity.json") {
                    val source = entry.optJSONObject("source") ?: return@forEach
                    val sourceUri = Uri.parse(source.optString("sourceUri"))
                    // A missing path becomes "", which is not a file and so fails the check below.
                    val document = File(sourceUri.path.orEmpty())
                    val root = File(context.filesDir, "documents").canonicalPath + File.separator
                    if (
                        sourceUri.scheme == "file" &&
                        document.isFile &&
                        document.canonicalPath.startsWith(root) &&
                        document.extension == "pdf"
                    ) {
                        // `pages` is replaced only in the returned JSON. The stored file keeps
                        // whatever it had.
                        source.put("pages", JSONArray())
                        result.put(entry)
                    }
                }
            }
        return result.toString()
    }

    @Synchronized
    fun acknowledge(context: Context, id: String, sourceUri: String) {
        val file = entry(context, id)
        // A missing entry returns quietly, so acknowledging twice is harmless.
        if (!file.exists()) return
        // Missing `id`, `source` or `sourceUri` keys make the `get` calls throw `JSONException`.
        val entry = JSONObject(file.readText())
        if (
            entry.getString("id") != id ||
            entry.getJSONObject("source").getString("sourceUri") != sourceUri
        ) {
            throw IllegalArgumentException("Import source identity changed.")
        }
        if (!file.delete()) throw IllegalArgumentException("Could not acknowledge import registration.")
    }

    /**
     * Calls `mkdirs` on every access and ignores its result, so the directory is created lazily.
     */
    private fun directory(context: Context): File = File(context.filesDir, "pending-imports")
        .apply { mkdirs() }

    private fun entry(context: Context, id: String): File {
        // The pattern allows only letters, digits, `_` and `-`, at most 100 characters. No
        // separator or dot can appear, so the path stays inside the directory.
        if (!id.matches(Regex("[A-Za-z0-9_-]{1,100}"))) {
            return Checker.report("Invalid import identity.")
        }
        return File(directory(context), "$id.json")
    }
}
