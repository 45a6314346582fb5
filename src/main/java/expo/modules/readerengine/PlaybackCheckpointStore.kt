/*
 * Persists playback state in two places. One is a plan text kept in the `AtomicFile`
 * `playback-plan.json`. The other is the `playback` SharedPreferences, which holds per-document
 * checkpoints keyed by document id, source-replacement receipts, sleep-timer fields and reader
 * preferences. Because checkpoints and receipts share one preferences file, `commitReplacement`
 * can write both in a single commit. Durable writes take a caller-supplied `commit` function, so
 * the caller decides how the editor is committed and what counts as success.
 */
package expo.modules.readerengine

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

internal class PlaybackCheckpointStore(private val context: Context) {
    /**
     * `AtomicFile.openRead` throws `FileNotFoundException` when no plan has been written.
     */
    fun readPlan(): String =
        planFile().openRead().bufferedReader().use { it.readText() }

    fun writePlan(text: String) {
        val file = planFile()
        val stream = file.startWrite()
        try {
            stream.write(text.toByteArray())
            // `finishWrite` makes the new text visible. On any error `failWrite` discards it so
            // the previous plan survives, and the error is rethrown.
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }

    fun deletePlan() {
        planFile().delete()
    }

    fun checkpoint(documentId: String): String? =
        preferences.getString(documentId, null)

    fun replacementReceipt(documentId: String): JSONObject? {
        // A stored receipt that is not valid JSON makes the `JSONObject` constructor throw.
        val value = preferences.getString(receiptKey(documentId), null) ?: return null
        return JSONObject(value)
    }

    fun saveCheckpoint(
        documentId: String,
        value: String,
        durable: Boolean,
        commit: (SharedPreferences.Editor) -> Boolean,
    ): Boolean {
        val editor = preferences.edit().putString(documentId, value)
        // Non-durable saves are queued with `apply` and always report true.
        if (!durable) {
            editor.apply()
            return true
        }
        return try {
            // Any `Throwable` from the caller's commit is turned into false, so a durable save
            // never throws.
            commit(editor)
        } catch (_: Throwable) {
            false
        }
    }

    fun commitReplacement(
        documentId: String,
        checkpoint: String,
        receipt: JSONObject,
        commit: (SharedPreferences.Editor) -> Boolean,
    ): Boolean = commit(
        preferences
            .edit()
            .putString(documentId, checkpoint)
            .putString(receiptKey(documentId), receipt.toString()),
    )

    val preferences: SharedPreferences
        get() = context.getSharedPreferences("playback", Context.MODE_PRIVATE)

    fun loadSleepTimer(): SleepTimerPolicy.Snapshot? = try {
        // The deadline key marks a saved timer. The other fields fall back to -1 or null when
        // absent, and a value stored with another type yields null.
        preferences.takeIf { it.contains("sleepDeadlineElapsedMs") }?.let { preferences ->
            SleepTimerPolicy.Snapshot(
                preferences.getLong("sleepDeadlineElapsedMs", 0),
                preferences.getLong("sleepArmedElapsedMs", -1),
                preferences.getInt("sleepBootCount", -1),
                preferences.getString("sleepStopUnitId", null),
            )
        }
    } catch (_: ClassCastException) {
        null
    }

    fun saveSleepTimer(saved: SleepTimerPolicy.Snapshot?) {
        val editor = preferences.edit()
        // Passing null clears all four timer keys.
        if (saved == null) {
            editor
                .remove("sleepDeadlineElapsedMs")
                .remove("sleepArmedElapsedMs")
                .remove("sleepBootCount")
                .remove("sleepStopUnitId")
        } else {
            editor
                .putLong("sleepDeadlineElapsedMs", saved.deadlineElapsedMs)
                .putLong("sleepArmedElapsedMs", saved.armedElapsedMs)
                .putInt("sleepBootCount", saved.bootCount)
                .putString("sleepStopUnitId", saved.stopUnitId)
        }
        // `commit` writes synchronously; its boolean result is not checked.
        editor.commit()
    }

    fun loadReaderPreferences(): JSONObject? = preferences
        .getString("preferences", null)
        ?.let { value -> runCatching { JSONObject(value) }.getOrNull() }

    fun saveReaderPreferences(value: JSONObject) {
        preferences.edit().putString("preferences", value.toString()).apply()
    }

    private fun planFile(): AtomicFile = AtomicFile(File(context.filesDir, "playback-plan.json"))

    /**
     * The prefix keeps a document's receipt separate from its checkpoint, which is stored under
     * the bare id.
     */
    private fun receiptKey(documentId: String): String = "source-replacement:$documentId"
}
