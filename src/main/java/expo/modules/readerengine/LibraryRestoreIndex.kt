/*
 * Streams a library archive JSON file once and collects the top-level version and file list into a
 * JSONObject. It also collects the id-to-location pairs of the library's documents into a list,
 * and returns both as an Index. Each document's source and data fields are themselves JSON text,
 * which sourceUri parses with a second reader to extract one location. Every failed check throws
 * IllegalArgumentException through require, so a caller gets either a complete index or an
 * exception.
 */
package expo.modules.readerengine

import android.util.JsonReader
import android.util.JsonToken
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.StringReader
import org.json.JSONArray
import org.json.JSONObject

internal object LibraryRestoreIndex {
    data class Index(
        val metadata: JSONObject,
        // Document id paired with its source location, in archive order.
        val sources: List<Pair<String, String>>,
    )

    // Reads the single `sourceUri` value from a document's JSON payload.
    private fun sourceUri(payload: String): String {
        /**
         * A fresh reader treats the payload as exactly one object. Keys other than sourceUri are
         * skipped whatever their value type.
         */
        val sourceUri = JsonReader(StringReader(payload)).use { reader ->
            var sourceUri: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() == "sourceUri") {
                    // A repeated sourceUri key is rejected rather than letting the later value
                    // win.
                    require(sourceUri == null) { "Duplicate document source location." }
                    sourceUri = reader.nextString()
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
            // Anything but end of input after the closing brace makes the payload invalid.
            require(reader.peek() == JsonToken.END_DOCUMENT) { "Invalid document JSON." }
            sourceUri
        }
        /**
         * A payload without a sourceUri key leaves the value null and fails here.
         */
        return requireNotNull(sourceUri) { "Missing document source location." }
    }

    // Streams the archive, keeping its version and file list as metadata and
    // the id-to-source mapping of every library document. The archive must
    // hold exactly one library object with one documents array, and nothing
    // after the top-level object.
    @Suppress("CyclomaticComplexMethod")
    fun read(file: File): Index {
        // Only the version and files keys reach this object; other top-level keys are skipped.
        val metadata = JSONObject()
        val sources = mutableListOf<Pair<String, String>>()
        val seenDocumentIds = mutableSetOf<String>()
        var seenLibrary = false
        var seenSources = false
        JsonReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8)).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "version" -> metadata.put("version", reader.nextInt())
                    "files" -> metadata.put("files", JSONArray().apply {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            put(JSONObject().apply {
                                // Each file entry keeps only name, sha256 and bytes; unknown keys
                                // are dropped.
                                reader.beginObject()
                                while (reader.hasNext()) {
                                    when (val name = reader.nextName()) {
                                        "name", "sha256" -> put(name, reader.nextString())
                                        "bytes" -> put(name, reader.nextLong())
                                        else -> reader.skipValue()
                                    }
                                }
                                reader.endObject()
                            })
                        }
                        reader.endArray()
                    })
                    "library" -> {
                        // The flag allows a single library key; a second one throws before its
                        // contents are read.
                        require(!seenLibrary) { "Duplicate library archive content." }
                        seenLibrary = true
                        reader.beginObject()
                        while (reader.hasNext()) {
                            // Inside the library object, only the documents array is read.
                            if (reader.nextName() != "documents") {
                                reader.skipValue()
                            } else {
                                require(!seenSources) { "Duplicate library documents." }
                                seenSources = true
                                reader.beginArray()
                                while (reader.hasNext()) {
                                    reader.beginObject()
                                    // These are reset for each document object, so the order of
                                    // the keys inside it does not matter.
                                    var id: String? = null
                                    var source: String? = null
                                    var dataSource: String? = null
                                    while (reader.hasNext()) {
                                        when (reader.nextName()) {
                                            "id" -> id = reader.nextString()
                                            "source" -> source = sourceUri(reader.nextString())
                                            "data" -> dataSource = sourceUri(reader.nextString())
                                            else -> reader.skipValue()
                                        }
                                    }
                                    reader.endObject()
                                    requireNotNull(id) { "Missing library document ID." }
                                    // Set.add returns false for an id already recorded, so the
                                    // second occurrence throws.
                                    require(seenDocumentIds.add(id)) { "Duplicate library document ID." }
                                    // The document's data and source must name
                                    // the same location.
                                    require(dataSource != null && dataSource == source) { "Invalid document source mapping." }
                                    // The check above already proved dataSource non-null, so this
                                    // only narrows its type. For example, data and source both
                                    // naming "x" record (id, "x"), while a missing source gives
                                    // null != "x" and fails above.
                                    sources.add(id to requireNotNull(dataSource))
                                }
                                reader.endArray()
                            }
                        }
                        reader.endObject()
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // This runs only after the whole object is consumed, so an archive lacking library or
            // documents fails here.
            require(seenLibrary && seenSources && reader.peek() == JsonToken.END_DOCUMENT) {
                "Incomplete library archive."
            }
        }
        // Sources stay in archive order because they were appended while streaming.
        return Index(metadata, sources)
    }
}
