/*
 * Reads and updates the preparation state for each document in the app's SQLite file: a resume
 * record in settings, runtime rows in preparation_runtime, and prepared results. Each public
 * method runs its body inside one transaction opened by transaction and first re-reads the resume
 * record. It returns false unless that record is version 1, carries the caller's token and is
 * queued or running. eligible only reads, while stop, yield and yieldUnclaimed rewrite the
 * record's state and write a control command row for the document.
 */
package expo.modules.readerengine

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Each transaction opens a fresh connection through open, which defaults to
 * ExpoPreparationDatabase, and closes it afterwards.
 */
internal class PaperPreparationStore(
    context: Context,
    private val open: (File) -> PreparationDatabase = ::ExpoPreparationDatabase,
) {
    /**
     * transaction refuses to run unless this file already exists, so nothing here creates the
     * database.
     */
    private val path = File(context.filesDir, "SQLite/reader.db")

    /**
     * Uses a read-only transaction. It is true only when the run still matches, consent is "true",
     * no failure message is stored, and an active version-1 authorization has the record's
     * account. The document's sourceRevision must also equal the record revision, and no
     * re-extraction row may exist.
     */
    fun eligible(id: String, token: String) =
        transaction(write = false) { db ->
            val record = record(db, id)
            if (!matches(record, token)) return@transaction false
            if (value(db, "settings", "ai-paper-consent:$id") != "true") return@transaction false
            if (!value(db, "settings", "ai-failure:$id").isNullOrEmpty()) return@transaction false
            val auth = value(db, "preparation_runtime", "authorization")?.let(::JSONObject)
            // A missing authorization row makes auth null, which never equals 1, so it returns
            // false; past this line auth is known to be non-null.
            if (auth?.optInt("version") != 1 || auth.optString("state") != "active") return@transaction false
            // record!! cannot throw here because matches already rejected a null record.
            if (auth.optString("account") != record!!.optString("account")) return@transaction false
            val current = db.value("SELECT sourceRevision FROM documents WHERE id=?", arrayOf(id))
            val prepared = db.value("SELECT value FROM paper_preparations WHERE documentId=?", arrayOf(id))?.let(::JSONObject)
            val reReview = record.optString("intent") == "re-review"
            val provenance =
                if (reReview) {
                    db.value("SELECT data FROM documents WHERE id=?", arrayOf(id))?.let(::JSONObject)?.optJSONObject("paperEdition")
                } else {
                    null
                }
            // For a re-review, the stored paperEdition and the prepared result must both exist.
            // Both must agree with the record on revision, model and prompt, and prepared must
            // also agree on effort; any mismatch makes the document ineligible.
            if (
                reReview &&
                (
                    provenance == null ||
                        prepared == null ||
                        provenance.optString("revision") != record.optString("revision") ||
                        provenance.optString("model") != record.optString("model") ||
                        provenance.optString("prompt") != record.optString("prompt") ||
                        prepared.optString("revision") != record.optString("revision") ||
                        prepared.optString("model") != record.optString("model") ||
                        prepared.optString("effort") != record.optString("effort") ||
                        prepared.optString("prompt") != record.optString("prompt")
                    )
            ) {
                false
            } else {
                // A prepared result in phase "ready" blocks a normal run but not a re-review.
                current == record.optString("revision") &&
                (prepared?.optString("phase") != "ready" || reReview) &&
                !db.exists("SELECT documentId FROM document_reextractions WHERE documentId=?", arrayOf(id))
            }
        }

    /**
     * Marks the run stopped, withdraws consent, saves the record and writes a stop command; with a
     * stale token it writes nothing and returns false.
     */
    fun stop(id: String, token: String) =
        transaction { db ->
            val record = record(db, id)
            if (!matches(record, token)) return@transaction false
            record!!.put("state", "stopped")
            db.exec("INSERT OR REPLACE INTO settings VALUES (?,?)", arrayOf("ai-paper-consent:$id", "false"))
            // UPDATE is enough here because the record was just read from this same key.
            db.exec("UPDATE settings SET value=? WHERE key=?", arrayOf(record.toString(), "ai-paper-resume:$id"))
            control(db, id, JSONObject().put("token", token).put("command", "stop"))
            true
        }

    /**
     * It refuses when expectedExecutor is empty. It also refuses unless the executor row names
     * this document and its fence holds both this token and the expected executor.
     */
    fun yield(id: String, token: String, expectedExecutor: String) =
        transaction { db ->
            val record = record(db, id)
            if (!matches(record, token)) return@transaction false
            val executor = value(db, "preparation_runtime", "executor")?.let(::JSONObject)
            val fence = executor?.optJSONObject("fence")
            if (
                expectedExecutor.isEmpty() ||
                executor?.optString("document") != id ||
                fence?.optString("token") != token ||
                fence.optString("executor") != expectedExecutor
            ) {
                return@transaction false
            }
            // A request still in flight has an unknown remote outcome, so the run fails instead of requeueing.
            val hadRequest = value(db, "preparation_runtime", "inference:$id")
                ?.let(::JSONObject)
                ?.let { request ->
                    request.optString("token") == token &&
                        request.optString("executor") == expectedExecutor &&
                        request.optJSONArray("requests")?.length()?.let { it > 0 } == true
                } == true
            // Example: an inference row with this token, this executor and two requests makes
            // hadRequest true, so the state becomes failed and a failure message is stored, which
            // then makes eligible return false.
            record!!.put("state", if (hadRequest) "failed" else "queued")
            db.exec("UPDATE settings SET value=? WHERE key=?", arrayOf(record.toString(), "ai-paper-resume:$id"))
            if (hadRequest) {
                db.exec(
                    "INSERT OR REPLACE INTO settings VALUES (?,?)",
                    arrayOf(
                        "ai-failure:$id",
                        "Preparation was interrupted during an active request; its remote outcome is unknown. Retry manually.",
                    ),
                )
            }
            control(
                db,
                id,
                JSONObject().put("token", token).put("executor", expectedExecutor).put("command", "yield"),
            )
            true
        }

    /**
     * Handles a run whose executor fence does not hold this document and token; the yield command
     * carries generation as its session instead of an executor.
     */
    fun yieldUnclaimed(id: String, token: String, generation: String) =
        transaction { db ->
            val record = record(db, id)
            if (!matches(record, token)) return@transaction false
            val executor = value(db, "preparation_runtime", "executor")?.let(::JSONObject)
            if (executor?.optString("document") == id && executor.optJSONObject("fence")?.optString("token") == token) {
                return@transaction false
            }
            control(
                db,
                id,
                JSONObject().put("token", token).put("session", generation).put("command", "yield"),
            )
            true
        }

    /**
     * use closes the connection in every case. Any throwable rolls the transaction back, and a
     * failing rollback is ignored so that the original error is the one rethrown.
     */
    private fun <T> transaction(write: Boolean = true, block: (PreparationDatabase) -> T): T {
        if (!path.isFile) {
            error("Preparation database is unavailable.")
        }
        return open(path).use { db ->
            db.exec(if (write) "BEGIN IMMEDIATE" else "BEGIN")
            try {
                // COMMIT runs after block returns normally, including its early return@transaction
                // false exits.
                block(db).also { db.exec("COMMIT") }
            } catch (error: Throwable) {
                try {
                    db.exec("ROLLBACK")
                } catch (_: Throwable) {}
                throw error
            }
        }
    }

    private fun value(db: PreparationDatabase, table: String, key: String) =
        db.value("SELECT value FROM $table WHERE key=?", arrayOf(key))

    private fun record(db: PreparationDatabase, documentId: String) =
        value(db, "settings", "ai-paper-resume:$documentId")?.let(::JSONObject)

    /**
     * Stopped, failed, other-version or null records all fail this check, which is how each public
     * method rejects an old token.
     */
    private fun matches(record: JSONObject?, runToken: String) =
        record?.optInt("version") == 1 &&
            record.optString("token") == runToken &&
            record.optString("state") in setOf("queued", "running")

    /**
     * INSERT OR REPLACE keeps one control row per document, so a later command overwrites an
     * earlier one.
     */
    private fun control(db: PreparationDatabase, documentId: String, value: JSONObject) {
        db.exec(
            "INSERT OR REPLACE INTO preparation_runtime VALUES (?,?)",
            arrayOf("control:$documentId", value.toString()),
        )
    }
}
