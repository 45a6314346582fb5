/*
 * Unpacks a zip library backup from a content URI into a private per-token folder, checks it
 * against its manifest, and later installs the chosen PDFs and playback checkpoints from that
 * folder. stage writes session.json with staged-to-target mappings and the manifest hash. The
 * returned token is the key that install and discard need. install rechecks that state, saves the
 * request so a retry must match, copies the PDFs and commits the checkpoints. hashes reports PDF
 * identities for existing sources in the same shape stage returns.
 */
package expo.modules.readerengine

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

internal object LibraryMergeArchive {
  private fun root(context: Context) = File(context.filesDir, "library-merge").apply { mkdirs() }
  private fun session(context: Context, token: String): File {
    // The token must look like the 36-character UUID that stage creates. The hex-and-hyphen class
    // also keeps path separators out of the folder name.
    require(token.matches(Regex("[a-f0-9-]{36}"))) { "Invalid restore session." }
    return File(root(context), token).also {
      require(it.isDirectory) { "Restore session expired. Select the backup again." }
    }
  }

  private fun write(target: File, value: JSONObject) {
    // AtomicFile writes to a side file and swaps it in on finishWrite, so readers see either the
    // old or the new JSON. failWrite drops the partial write before the error is rethrown.
    val atomic = AtomicFile(target)
    val output = atomic.startWrite()
    try {
      output.write(value.toString().toByteArray())
      atomic.finishWrite(output)
    } catch (error: Exception) {
      atomic.failWrite(output)
      throw error
    }
  }

  fun stage(context: Context, uri: String): JSONObject {
    val token = UUID.randomUUID().toString()
    val directory = File(root(context), token).apply { mkdirs() }
    try {
      val names = mutableSetOf<String>()
      var total = 0L
      context.contentResolver.openInputStream(Uri.parse(uri))
        ?.use { input ->
          ZipInputStream(input).use { archive ->
            while (true) {
              val entry = archive.nextEntry ?: break
              // Rejects directories, duplicate names, and anything beyond 10,000 entries. The size
              // test runs before add, so the 10,001st entry fails.
              require(names.size < 10_000 && names.add(entry.name) && !entry.isDirectory) {
                "Unsupported backup entry."
              }
              require(entry.name == "manifest.json" || LibraryArchive.safeName(entry.name)) {
                "Unsupported backup entry."
              }
              val output = File(directory, entry.name).also { it.parentFile.mkdirs() }
              var bytes = 0L
              output.outputStream().use { destination ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                  val read = archive.read(buffer)
                  if (read < 0) break
                  bytes += read
                  total += read
                  // Caps the whole backup at 4 GiB and the manifest at 256 MiB.
                  require(
                    total <= 4L * 1024 * 1024 * 1024 &&
                      (entry.name != "manifest.json" || bytes <= 256L * 1024 * 1024),
                  ) { "Backup is too large." }
                  destination.write(buffer, 0, read)
                }
              }
            }
          }
        } ?: throw IllegalArgumentException("Cannot open backup.")
      val manifest = File(directory, "manifest.json")
      val parsed = LibraryRestoreIndex.read(manifest)
      val metadata = parsed.metadata
      require(metadata.getInt("version") == 1) { "Unsupported backup version." }
      val hashes = mutableMapOf<String, String>()
      val files = metadata.getJSONArray("files")
      for (i in 0 until files.length()) {
        val file = files.getJSONObject(i)
        val name = file.getString("name")
        // Each manifest file must have a safe name, be listed once and be present in the zip. Its
        // length and hash must match the recorded bytes and sha256.
        require(LibraryArchive.safeName(name) && name !in hashes && name in names) {
          "Invalid backup manifest."
        }
        val target = File(directory, name)
        val hash = LibraryArchive.hash(target)
        require(target.length() == file.getLong("bytes") && hash == file.getString("sha256")) {
          "Backup integrity check failed."
        }
        hashes[name] = hash
      }
      // The zip may hold nothing beyond the manifest and the listed files. For example, an extra
      // documents/x.pdf that is not named in files fails here.
      require(names == hashes.keys + "manifest.json") { "Unexpected backup files." }
      val sources = JSONArray()
      val identities = JSONObject()
      val mappings = JSONObject()
      // A source whose item equals text:<id> passes through unchanged. Any other item is treated
      // as a PDF: its file name is looked up under documents/ in the staged files and given the
      // target documents/restore-<token>-<name> in app storage.
      parsed.sources.forEach { (id, item) ->
        if (item == "text:$id") sources.put(JSONArray().put(id).put(item))
        else {
          val staged = "documents/${File(Uri.parse(item).path.orEmpty()).name}"
          val hash = hashes[staged] ?: throw IllegalArgumentException("Missing backup PDF.")
          val target = File(
            context.filesDir,
            "documents/restore-$token-${File(staged).name}",
          )
          mappings.put(
            id,
            JSONObject()
              .put("staged", staged).put("target", target.path).put("hash", hash),
          )
          sources.put(JSONArray().put(id).put(Uri.fromFile(target).toString()))
          identities.put(id, JSONObject().put("kind", "pdf").put("sha256", hash))
        }
      }
      // session.json holds what install needs: the mappings, the allowed source IDs and the
      // manifest hash.
      val session = File(directory, "session.json")
      write(
        session,
        JSONObject()
          .put("mappings", mappings)
          .put(
            "sourceIds",
            JSONArray(parsed.sources.map { it.first }),
          )
          .put("manifestHash", LibraryArchive.hash(manifest)),
      )
      return JSONObject().put("token", token).put("path", Uri.fromFile(manifest).toString())
        .put("sources", sources).put("identities", identities)
    } catch (error: Exception) {
      // Any failure removes the whole session folder, so no partly staged backup survives.
      directory.deleteRecursively(); throw error
    }
  }

  @Synchronized
  fun install(context: Context, token: String, idsValue: String, checkpointsValue: String) {
    val directory = session(context, token)
    val session = JSONObject(File(directory, "session.json").readText())
    require(
      LibraryArchive.hash(File(directory, "manifest.json")) == session.getString("manifestHash"),
    ) { "Staged backup changed." }
    val ids = JSONArray(idsValue)
    val restored = ids.let { array ->
      buildSet {
        for (i in 0 until array.length()) {
          val id = array.getString(i)
          require(add(id)) { "Duplicate restored ID." }
        }
      }
    }
    val sourceIds = session.getJSONArray("sourceIds").let { array ->
      buildList { for (i in 0 until array.length()) add(array.getString(i)) }.toSet()
    }
    require(restored.all(sourceIds::contains)) { "Unknown restored document." }
    val checkpoints = JSONObject(checkpointsValue)
    // Checkpoint keys must be "preferences" or a restored ID. Each value must parse as a JSON
    // object, and the parsed result is then discarded.
    checkpoints.keys().forEach {
      require(it == "preferences" || it in restored) { "Unknown restored checkpoint." }
      JSONObject(checkpoints.getString(it))
    }
    // A retried install must carry exactly the same request as the first attempt.
    val intent = JSONObject().put("ids", ids).put("checkpoints", checkpoints)
    val intentFile = File(directory, "intent.json")
    // The first call saves the request. Later calls compare string forms, so a retry with
    // different IDs or checkpoints is refused.
    if (intentFile.exists()) {
      require(JSONObject(intentFile.readText()).toString() == intent.toString()) {
        "Restore authority changed."
      }
    } else write(intentFile, intent)
    val mappings = session.getJSONObject("mappings")
    // Every hash is checked before anything is written. A target left by an earlier attempt must
    // already match.
    restored.forEach { id ->
      if (!mappings.has(id)) return@forEach
      val mapping = mappings.getJSONObject(id)
      val staged = File(directory, mapping.getString("staged"))
      val target = File(mapping.getString("target"))
      val hash = mapping.getString("hash")
      require(
        LibraryArchive.hash(staged) == hash &&
          (!target.exists() || LibraryArchive.hash(target) == hash),
      ) { "Restored PDF changed." }
    }
    val preferences = context.getSharedPreferences("playback", Context.MODE_PRIVATE)
    // An existing playback entry blocks the restore unless it equals the incoming value. The
    // "preferences" key is exempt.
    checkpoints.keys().forEach { id ->
      require(
        id == "preferences" || !preferences.contains(id) ||
          preferences.getString(id, null) == checkpoints.getString(id),
      ) { "A restored checkpoint conflicts with current progress." }
    }
    restored.forEach { id ->
      if (!mappings.has(id)) return@forEach
      val mapping = mappings.getJSONObject(id)
      val target = File(mapping.getString("target"))
      target.parentFile.mkdirs()
      if (target.exists()) return@forEach
      // Copy into a partial file and rename, so an interrupted copy never leaves a truncated PDF.
      val temporary = File("${target.path}.partial")
      try {
        File(directory, mapping.getString("staged")).inputStream().use { input ->
          FileOutputStream(temporary).use { output ->
            input.copyTo(output); output.flush(); output.fd.sync()
          }
        }
        require(LibraryArchive.hash(temporary) == mapping.getString("hash"))
        check(temporary.renameTo(target)) { "Cannot retain restored PDF." }
      } finally {
        // After a successful rename the partial file no longer exists, so this delete only cleans
        // up after a failure.
        temporary.delete()
      }
    }
    val editor = preferences.edit()
    checkpoints.keys().forEach {
      editor.putString(it, checkpoints.getString(it))
    }
    // commit writes synchronously and returns false on failure. That failure becomes an exception
    // even though the PDFs are already in place.
    check(editor.commit()) { "Cannot save restored progress." }
  }

  fun discard(context: Context, token: String) {
    // session throws if the token is malformed or the folder is already gone.
    session(context, token).deleteRecursively()
  }

  /**
   * Each source is an [id, uri] pair, and text:<id> entries are skipped. Any other URI must
   * resolve to a regular file inside filesDir/documents.
   */
  fun hashes(context: Context, sources: String): JSONObject {
    val result = JSONObject()
    val array = JSONArray(sources)
    // The trailing separator stops a sibling folder such as documents-old from passing the prefix
    // check.
    val root = File(context.filesDir, "documents").canonicalPath + File.separator
    for (i in 0 until array.length()) {
      val source = array.getJSONArray(i)
      val id = source.getString(0)
      val uri = source.getString(1)
      if (uri == "text:$id") continue
      val file = File(Uri.parse(uri).path.orEmpty())
      require(file.canonicalPath.startsWith(root) && file.isFile) { "A library source is missing." }
      result.put(id, JSONObject().put("kind", "pdf").put("sha256", LibraryArchive.hash(file)))
    }
    return result
  }
}
