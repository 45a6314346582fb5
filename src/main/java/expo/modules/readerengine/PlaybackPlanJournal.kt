/*
 * Keeps a crash-safe journal around replacing the saved playback plan, so an interrupted handoff
 * can be rolled back. begin writes the previous plan plus the current saved checkpoints of both
 * the previous and next documents into one atomic file, and complete deletes it. recover, when the
 * file is still present, puts those checkpoints back into the "playback" preferences and rewrites
 * playback-plan.json with the previous plan. pending is the shared gate: begin refuses to start
 * while a journal exists and recover does nothing without one.
 */
package expo.modules.readerengine

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject
import unnamed.Checker
import unnamed.Logger
import java.io.File

internal object PlaybackPlanJournal {
    private fun journal(context: Context) =
        AtomicFile(File(context.filesDir, "playback-plan-handoff.json"))

    /**
     * Writes through AtomicFile so the journal holds either the old or the new content; on any
     * failure the partial write is abandoned with failWrite and the exception is rethrown to the
     * caller.
     */
    private fun write(file: AtomicFile, value: String) {
        val stream = file.startWrite()
        try {
            stream.write(value.toByteArray())
            file.finishWrite(stream)
        } catch (exception: Exception) {
            file.failWrite(stream)
            throw exception
        }
    }

    /**
     * Serialises the whole previous plan and takes only the document ids from the two plans; a
     * missing id becomes an empty string and is filtered out in the other overload.
     */
    fun begin(context: Context, previous: JSONObject, next: JSONObject) =
        begin(
            context,
            previous.optString("documentId"),
            previous.toString(),
            next.optString("documentId"),
        )

    fun begin(context: Context, previousId: String, previousPlan: String, nextId: String) {
        // Never overwrites an unrecovered journal, since that would lose the only copy of the
        // earlier state.
        if (pending(context)) { Logger.fail("A playback handoff needs recovery."); return }
        val preferences = context.getSharedPreferences("playback", Context.MODE_PRIVATE)
        // A missing preference is staged as JSON null so recover removes the key instead of
        // restoring a value that did not exist; each document contributes its own key and its
        // source-replacement: key.
        fun checkpoint(checkpoints: JSONObject, id: String) = checkpoints.apply {
            put(id, preferences.getString(id, null) ?: JSONObject.NULL)
            put("source-replacement:$id", preferences.getString("source-replacement:$id", null) ?: JSONObject.NULL)
        }
        // Stage the previous plan together with the current checkpoints of both documents.
        write(
            journal(context),
            """{"version":1,"previousPlan":$previousPlan,"checkpoints":${
                listOf(previousId, nextId).filter(String::isNotBlank)
                    .fold(JSONObject()) { checkpoints, id -> checkpoint(checkpoints, id) }
            }}""",
        )
    }

    fun complete(context: Context) = journal(context).delete()
    /**
     * A leftover .bak file beside the journal also counts as pending, not only the base file.
     */
    fun pending(context: Context) = journal(context).baseFile.let { it.exists() || File(it.path + ".bak").exists() }

    fun recover(context: Context): Boolean {
        val file = journal(context)
        if (!pending(context)) return false
        val entry = JSONObject(file.openRead().bufferedReader().use { it.readText() })
        if (entry.getInt("version") != 1) {
            Checker.invalid("Unsupported playback handoff journal.")
            return false
        }
        // The plan must be an object with a units array; anything else is rejected before any
        // preference is touched.
        val previous = entry.getJSONObject("previousPlan")
            .takeIf { it.optJSONArray("units") != null }
            ?: run { Checker.invalid("Invalid playback handoff plan."); return false }
        val checkpoints = entry.getJSONObject("checkpoints")
        val editor = context.getSharedPreferences("playback", Context.MODE_PRIVATE).edit()
        for (id in checkpoints.keys()) {
            if (id.isBlank()) { Checker.invalid("Invalid playback handoff document."); return false }
            // A null entry means the key was absent when staged, so it is removed; a non-null
            // entry that fails to parse throws before commit, leaving preferences unchanged.
            if (checkpoints.isNull(id)) editor.remove(id)
            else {
                val checkpoint = checkpoints.getString(id)
                // Validates the checkpoint before restoring it unchanged.
                JSONObject(checkpoint)
                editor.putString(id, checkpoint)
            }
        }
        // Only discard the staged plan once the checkpoints are committed to disk.
        if (!editor.commit()) { Logger.fail("Could not restore the listening position."); return false }
        // The plan is restored only after the commit succeeds, and the journal is deleted last, so
        // a crash between steps leaves it pending and recover can run again.
        write(AtomicFile(File(context.filesDir, "playback-plan.json")), previous.toString())
        file.delete()
        return true
    }
}
