/*
 * Packs a reader library into one zip archive and unpacks such an archive back into app storage.
 * Export writes a manifest.json entry holding the library snapshot, the matching playback
 * checkpoints from shared preferences and a size and SHA-256 record per PDF, then streams each PDF
 * from the app's documents folder. Restore copies every archive entry into a fresh cache stage
 * directory, checks the entries against the manifest, points document sources at this app's
 * documents folder and moves the PDFs into place. The stage directory is deleted whether restore
 * succeeds or fails, and checkpoints are written back separately through restoreCheckpoints.
 */
package expo.modules.readerengine

import android.content.Context
import android.net.Uri
import android.util.JsonReader
import android.util.JsonWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.io.Writer
import java.security.MessageDigest
import java.util.UUID
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

internal object LibraryArchive {
  /** Copies the UTF-8 text of [file] to [writer]; returns the count of chars copied. */
  @JvmStatic
  fun copyFileText(file: File, writer: Writer): Any? =
    InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { it.copyTo(writer) }

  /**
   * Caps the total PDF bytes on export and the total uncompressed bytes read while staging an
   * archive (4 GiB).
   */
  private const val MAX_BYTES = 4L * 1024L * 1024L * 1024L
  /**
   * Caps the snapshot file on export and the manifest.json entry on restore (256 MiB).
   */
  private const val MAX_MANIFEST = 256L * 1024L * 1024L

  /**
   * When no pairs are given they are parsed from the snapshot; the snapshot text is inserted
   * verbatim as the manifest's "library" value, so it must be one complete JSON value.
   */
  fun export(context: Context, snapshot: String, sourceLocations: List<Pair<String, String>>? = null): JSONObject? {
    val pairs = sourceLocations ?: exportSources(snapshot)
    return exportContent(context, pairs) { writer -> writer.write(snapshot) }
  }

  fun exportFile(
      context: Context,
      snapshot: File,
      sources: List<Pair<String, String>>,
  ): JSONObject? {
    // The trailing separator keeps a sibling folder whose name merely begins with the cache
    // folder's name from passing the prefix test.
    val cache = context.cacheDir.canonicalPath + File.separator
    val canonical = snapshot.canonicalPath
    require(canonical.startsWith(cache) && snapshot.name.startsWith("library-export-") &&
            snapshot.isFile && snapshot.length() <= MAX_MANIFEST) { "Invalid library snapshot file." }
    return exportContent(context, sources) { writer ->
      InputStreamReader(FileInputStream(snapshot), Charsets.UTF_8).use { it.copyTo(writer) }
    }
  }

  private fun exportContent(
      context: Context,
      sources: List<Pair<String, String>>,
      writeSnapshot: (Writer) -> Unit,
  ): JSONObject? {
    // requireNoNulls rejects a null ID; comparing distinct and total counts rejects repeats, e.g.
    // IDs [a, a] give 1 versus 2 and fail.
    require(sources.map { it.first }.requireNoNulls().distinct().size == sources.size) {
      "Duplicate library document ID."
    }
    val documentsDirectory = File(context.filesDir, "documents")
    // Sources of the form "text:<id>" have no file and are skipped; every other source must
    // resolve to a .pdf file under filesDir/documents.
    val files = sources
        .filterNot { (id, source) -> source == "text:$id" }
        .map { (_, source) ->
          val file = File(Uri.parse(source).path ?: "")
          require(
              file.canonicalPath.startsWith(documentsDirectory.canonicalPath + File.separator) &&
                  file.isFile &&
                  file.extension == "pdf",
          ) { "A library PDF is missing." }
          file
        }
        .distinctBy { it.canonicalPath }
    require(files.sumOf { it.length() } <= MAX_BYTES) { "Library is too large for one archive." }
    val fileEntries = JSONArray()
    for (file in files) {
      val name = "documents/" + file.name
      // A PDF whose name has spaces or other characters outside the safeName pattern aborts the
      // export before any archive file is created.
      require(safeName(name))
      fileEntries.put(JSONObject().put("name", name).put("bytes", file.length()).put("sha256", hash(file)))
    }
    // Only String values from the "playback" preferences are copied, and only under "preferences"
    // or a document ID.
    val checkpointIds = mutableSetOf("preferences").apply { sources.forEach { add(it.first) } }
    val checkpoints = JSONObject()
    context.getSharedPreferences("playback", Context.MODE_PRIVATE).all.forEach { (key, value) ->
      if (key in checkpointIds && value is String) checkpoints.put(key, value)
    }
    // getExternalFilesDir returns null when shared storage is unavailable, which ends the export
    // here.
    val base = requireNotNull(context.getExternalFilesDir(null))
    val directory = File(base, "library-transfer").apply { mkdirs() }
    val archive = File(directory, "library-${UUID.randomUUID()}.zip")
    // The archive is first written under a ".partial" name so a finished-looking path never holds
    // an incomplete zip.
    val partial = File(directory, "${archive.name}.partial")
    var digest: String
    try {
      ZipOutputStream(FileOutputStream(partial)).use { zip ->
        zip.putNextEntry(ZipEntry("manifest.json"))
        val snapshotWriter = zip.bufferedWriter()
        // Writes {"version":1,"library":…,"checkpoints":{…},"files":[…]} by hand so the snapshot
        // can be streamed without being parsed.
        snapshotWriter.write("{\"version\":1,\"library\":")
        writeSnapshot(snapshotWriter)
        snapshotWriter.write(",\"checkpoints\":")
        writeJson(snapshotWriter, checkpoints)
        snapshotWriter.write(",\"files\":")
        writeJson(snapshotWriter, fileEntries)
        snapshotWriter.write("}")
        // The buffered writer wraps the zip and is not closed, since closing it would close the
        // zip; without this flush its buffered chars would not reach the manifest entry before
        // closeEntry.
        snapshotWriter.flush()
        zip.closeEntry()
        for (file in files) {
          zip.putNextEntry(ZipEntry("documents/${file.name}"))
          file.inputStream().use { it.copyTo(zip) }
          zip.closeEntry()
        }
      }
      // The hash is taken after use has closed the zip, so it covers the complete archive.
      digest = hash(partial)
      check(partial.renameTo(archive)) { "Could not publish the library archive." }
    } finally {
      // After a successful rename this delete finds nothing; after a failure it removes the
      // leftover partial file.
      partial.delete()
    }
    // documentCount includes text documents, while pdfCount counts the distinct PDF files.
    return JSONObject()
        .put("path", archive.path)
        .put("sha256", digest)
        .put("documentCount", sources.size)
        .put("pdfCount", files.size)
  }

  /**
   * Streams the snapshot to find the top-level "documents" array. Each element's "data" is itself
   * a JSON string whose "sourceUri" is read, and an element missing "id" or "sourceUri" throws
   * IllegalArgumentException.
   */
  internal fun exportSources(snapshot: String): List<Pair<String, String>> {
    val documents = mutableListOf<Pair<String, String>>()
    JsonReader(StringReader(snapshot)).use { reader ->
      reader.beginObject()
      while (reader.hasNext()) {
        if (reader.nextName() == "documents") {
          reader.beginArray()
          while (reader.hasNext()) {
            var id: String? = null
            var source: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
              when (reader.nextName()) {
                "id" -> id = reader.nextString()
                "data" -> JsonReader(StringReader(reader.nextString())).use { nested ->
                  nested.beginObject()
                  while (nested.hasNext()) {
                    if (nested.nextName() == "sourceUri") source = nested.nextString() else nested.skipValue()
                  }
                  nested.endObject()
                }
                else -> reader.skipValue()
              }
            }
            reader.endObject()
            documents.add(requireNotNull(id) to requireNotNull(source))
          }
          reader.endArray()
        } else reader.skipValue()
      }
      reader.endObject()
    }
    return documents
  }

  fun restore(context: Context, uri: String): JSONObject? =
      withStagedArchive(context, uri) { directory, names -> restoreFromDirectory(context, directory, names) }

  /**
   * restoreManifestFile always returns a non-null object, so the assertion cannot fail.
   */
  fun restoreToFile(context: Context, uri: String): JSONObject =
      withStagedArchive(context, uri) { directory, names -> restoreManifestFile(context, directory, names) }!!

  /**
   * value maps IDs to strings, and documentIds is a JSON array of IDs. An unknown key throws
   * before commit, so earlier edits in the same call are discarded rather than saved.
   */
  fun restoreCheckpoints(context: Context, value: String, documentIds: String) {
    val checkpoints = JSONObject(value)
    val idsJson = JSONArray(documentIds)
    val allowed = mutableSetOf("preferences")
    for (i in 0 until idsJson.length()) allowed.add(idsJson.getString(i))
    val preferences = context.getSharedPreferences("playback", Context.MODE_PRIVATE)
    val editor = preferences.edit()
    val keys = checkpoints.keys()
    while (keys.hasNext()) {
      val id = keys.next()
      require(id in allowed) { "Unknown checkpoint ID." }
      editor.putString(id, checkpoints.getString(id))
    }
    check(editor.commit()) { "Could not save playback checkpoints." }
  }

  private fun <T> withStagedArchive(
      context: Context,
      uri: String,
      action: (File, Set<String>) -> T,
  ): T {
    // A random suffix gives each restore its own stage directory.
    val stageDirectory = File(context.cacheDir, "library-transfer-${UUID.randomUUID()}").apply { mkdirs() }
    try {
      val names = mutableSetOf<String>()
      val input = checkNotNull(context.contentResolver.openInputStream(Uri.parse(uri))) {
        "Could not open library archive."
      }
      input.use {
        ZipInputStream(input).use { zip ->
          var manifestSize = 0L
          var totalSize = 0L
          while (true) {
            val entry = zip.nextEntry ?: break
            val entryName = entry.name
            // Allows at most 10,000 entries, with no duplicates or directories. Apart from
            // manifest.json, every name must match safeName, which also keeps each destination
            // inside the stage directory.
            require(names.size < 10_000 && names.add(entryName) && !entry.isDirectory &&
                    (entryName == "manifest.json" || safeName(entryName))) {
              "Unsupported library archive entry."
            }
            val destination = File(stageDirectory, entryName)
            destination.parentFile!!.mkdirs()
            FileOutputStream(destination).use { output ->
              manifestSize = 0L
              val buffer = ByteArray(65_536)
              while (true) {
                val size = zip.read(buffer)
                if (size < 0) break
                totalSize += size
                manifestSize += size
                require(totalSize <= MAX_BYTES &&
                        (entry.name != "manifest.json" || manifestSize <= MAX_MANIFEST)) {
                  "Library archive is too large."
                }
                output.write(buffer, 0, size)
              }
            }
          }
        }
      }
      // action runs before the stage directory is deleted, so anything it keeps must be moved out
      // of the directory first.
      return action(stageDirectory, names)
    } finally {
      stageDirectory.deleteRecursively()
    }
  }

  private fun restoreFromDirectory(
      context: Context,
      directory: File,
      names: Set<String>,
  ): JSONObject? {
    val manifest = JSONObject(File(directory, "manifest.json").readText())
    require(manifest.getInt("version") == 1) { "Unsupported library archive version." }
    val manifestFiles = manifest.getJSONArray("files")
    // Validation precedes any rewriting, so a corrupt archive changes nothing on disk.
    val documentNames = validateFiles(directory, names, manifestFiles)
    val snapshot = manifest.getJSONObject("library")
    val documents = snapshot.getJSONArray("documents")
    for (i in 0 until documents.length()) {
      val document = documents.getJSONObject(i)
      // Both the "data" and "source" strings hold a sourceUri and both are rewritten. For example,
      // a source ending in /documents/a.pdf from another device becomes a file URI for
      // filesDir/documents/a.pdf, which requires documents/a.pdf to be in the archive.
      for (field in listOf("data", "source")) {
        val value = JSONObject(document.getString(field))
        val source = value.getString("sourceUri")
        if (source == "text:${document.getString("id")}") continue
        val fileName = File(Uri.parse(source).path ?: "").name
        require("documents/$fileName" in documentNames) { "An imported PDF is missing from the archive." }
        value.put("sourceUri", Uri.fromFile(File(context.filesDir, "documents/$fileName")).toString())
        document.put(field, value.toString())
      }
    }
    // Files are installed only after every document has resolved, so a missing PDF aborts before
    // anything is moved.
    installFiles(context, directory, documentNames)
    return manifest
  }

  private fun restoreManifestFile(
      context: Context,
      directory: File,
      names: Set<String>,
  ): JSONObject? {
    val source = File(directory, "manifest.json")
    val restore = LibraryRestoreIndex.read(source)
    val metadata = restore.metadata
    require(metadata.getInt("version") == 1) { "Unsupported library archive version." }
    val manifestFiles = metadata.getJSONArray("files")
    val documentNames = validateFiles(directory, names, manifestFiles)
    val sources = JSONArray()
    for ((documentId, rawSource) in restore.sources) {
      var source = rawSource
      if (source != "text:$documentId") {
        val fileName = File(Uri.parse(source).path ?: "").name
        require("documents/$fileName" in documentNames) { "An imported PDF is missing from the archive." }
        source = Uri.fromFile(File(context.filesDir, "documents/$fileName")).toString()
      }
      sources.put(JSONArray().put(documentId).put(source))
    }
    // The manifest is moved out of the stage directory so it survives cleanup; the returned path
    // belongs to the caller, and it is deleted if installation fails.
    val manifest = File(context.cacheDir, "library-restore-${UUID.randomUUID()}.json")
    try {
      check(source.renameTo(manifest)) { "Could not stage the library manifest." }
      installFiles(context, directory, documentNames)
      return JSONObject().put("path", Uri.fromFile(manifest).toString()).put("sources", sources)
    } catch (error: Exception) {
      manifest.delete()
      throw error
    }
  }

  private fun validateFiles(
      directory: File,
      names: Set<String>,
      files: JSONArray,
  ): Set<String> {
    val documentNames = mutableSetOf<String>()
    for (i in 0 until files.length()) {
      val file = files.getJSONObject(i)
      val name = file.getString("name")
      // Each listed name must be safe, unique and present among the staged entries, with a byte
      // count and SHA-256 that match the staged file.
      require(safeName(name) && documentNames.add(name) && name in names) {
        "Invalid document manifest."
      }
      val source = File(directory, name)
      require(source.length() == file.getLong("bytes") && hash(source) == file.getString("sha256")) {
        "Library archive integrity check failed."
      }
    }
    // The archive must hold exactly the listed PDFs plus manifest.json, e.g. names {manifest.json,
    // documents/a.pdf} with files [documents/a.pdf]; an unlisted extra PDF fails here.
    require(names == documentNames + "manifest.json") { "Unexpected library archive content." }
    return documentNames
  }

  /**
   * The first pass checks every name clash before the second pass moves anything. An existing file
   * with identical content is kept and its staged copy is left for cleanup, while a rename failure
   * partway leaves earlier moves in place.
   */
  private fun installFiles(context: Context, directory: File, documentNames: Set<String>) {
    val target = File(context.filesDir, "documents").apply { mkdirs() }
    for (name in documentNames) {
      val file = File(target, File(name).name)
      if (file.exists()) {
        require(hash(file) == hash(File(directory, name))) {
          "A different PDF already uses this filename."
        }
      }
    }
    for (name in documentNames) {
      val file = File(target, File(name).name)
      if (!file.exists() && !File(directory, name).renameTo(file)) {
        error("Could not retain an imported PDF.")
      }
    }
  }

  /**
   * Returns 64 lowercase hex chars, reading in 64 KiB chunks so a large PDF is never held in
   * memory.
   */
  internal fun hash(file: File): String = MessageDigest.getInstance("SHA-256").let { digest ->
    file.inputStream().use { input ->
      val buffer = ByteArray(65_536)
      while (true) {
        val size = input.read(buffer)
        if (size < 0) break
        digest.update(buffer, 0, size)
      }
    }
    digest.digest().joinToString("") { "%02x".format(it) }
  }

  /**
   * Streams org.json values through JsonWriter without closing it, since closing would close the
   * underlying zip. Any value type other than null, object, array, string, boolean or number
   * throws IllegalStateException.
   */
  internal fun writeJson(output: Writer, value: Any?) {
    val writer = JsonWriter(output)
    fun emit(value: Any?) {
      when (value) {
        null, JSONObject.NULL -> writer.nullValue()
        is JSONObject -> {
          writer.beginObject()
          for (key in value.keys()) {
            writer.name(key)
            emit(value.get(key))
          }
          writer.endObject()
        }
        is JSONArray -> {
          writer.beginArray()
          for (i in 0 until value.length()) emit(value.get(i))
          writer.endArray()
        }
        is String -> writer.value(value)
        is Boolean -> writer.value(value)
        is Number -> writer.value(value)
        else -> error("Unsupported archive value")
      }
    }
    emit(value)
    writer.flush()
  }

  /**
   * Matches the whole name: "documents/a-1.pdf" passes, while "documents/../x.pdf" and
   * "documents/A.PDF" fail.
   */
  internal fun safeName(name: String) =
      Pattern.compile("documents/[A-Za-z0-9_-]+\\.pdf").matcher(name).matches()
}
