/*
 * Exercises paper preparation end to end: a copy of the JS app's tables is built through host.sql,
 * ReaderEngine calls begin, bind, update, yield and finish a run, and the test reads the host's
 * recorded lines for headless tasks, notification 206, control events and service stops. A run is
 * addressed by document id, run token and session; database(n) makes doc-n eligible, and claim
 * writes the JS executor fence before binding a session. WorkManager work tagged per document and
 * run is counted to tell whether recovery stays queued. Order matters: database before begin,
 * begin before claim.
 */
package expo.modules.readerengine

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.facebook.react.runtime.ReactHostImpl
import examples.Host
import examples.ReaderHostApplication
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Paper preparation through ReaderEngine and the host: J8, J9, J10. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReaderHostApplication::class)
class PaperPreparationTest {
  /**
   * Host output lines; await and lastTask match them by prefix.
   */
  private val output = mutableListOf<String>()
  // The coordinator's sessions outlive a test in this class loader: each test prepares its own run.
  private val host = Host { output += it }.apply { start() }

  @After
  fun end() = host.shutdown()

  private fun call(function: String, vararg arguments: Any?) = host.call("ReaderEngine.$function", JSONArray(arguments.toList()))

  /** The JS app's database: an authorized account, and a consented run `run-N` on `doc-N` for each N. */
  private fun database(vararg runs: Int) {
    listOf("documents (id TEXT PRIMARY KEY, sourceRevision TEXT, data TEXT)", "paper_preparations (documentId TEXT PRIMARY KEY, value TEXT)",
      "document_reextractions (documentId TEXT PRIMARY KEY)", "settings (key TEXT PRIMARY KEY, value TEXT)",
      "preparation_runtime (key TEXT PRIMARY KEY, value TEXT)").forEach { host.sql("CREATE TABLE $it") }
    // The authorization's account "a" matches the account in each resume record below.
    host.sql("INSERT INTO preparation_runtime VALUES (?, ?)", JSONArray(listOf("authorization", """{"version":1,"state":"active","account":"a"}""")))
    runs.forEach { n ->
      host.sql("INSERT INTO documents VALUES (?, ?, ?)", JSONArray(listOf("doc-$n", "r1", "{}")))
      // Consent and a running resume record with token run-n and revision r1, matching the
      // document row's revision, are what make the run eligible to begin.
      host.sql("INSERT INTO settings VALUES (?, ?)", JSONArray(listOf("ai-paper-consent:doc-$n", "true")))
      host.sql("INSERT INTO settings VALUES (?, ?)", JSONArray(listOf("ai-paper-resume:doc-$n",
        """{"version":1,"token":"run-$n","state":"running","account":"a","revision":"r1"}""")))
    }
  }

  /** The JS executor claims run `n` in the database, then binds the session. */
  private fun claim(n: Int, session: String) {
    // INSERT OR REPLACE lets claim run again with a new session after recovery restarts the task.
    host.sql("INSERT OR REPLACE INTO preparation_runtime VALUES (?, ?)",
      JSONArray(listOf("executor", """{"document":"doc-$n","fence":{"token":"run-$n","executor":"js"}}""")))
    // Binding must succeed; a false or failed bind fails the test here.
    assertEquals(true, call("bindPaperPreparationExecutor", "doc-$n", "run-$n", session, "js").value)
  }

  private fun await(line: String) {
    val deadline = System.currentTimeMillis() + 20_000
    while (output.none { it.startsWith(line) } && System.currentTimeMillis() < deadline) host.idle(50)
    assertTrue("no \"$line\" in $output", output.any { it.startsWith(line) })
  }

  /**
   * Parses the JSON between "ReaderPaperPreparation " and " (task", e.g.
   * {"id":"doc-1","session":"s1","token":"run-1"}, from the most recent task line.
   */
  private fun lastTask() = JSONObject(output.last { it.startsWith("task ReaderPaperPreparation") }.substringAfter("ReaderPaperPreparation ").substringBefore(" (task"))

  /**
   * Counts recovery work for the tag "paper-preparation:doc-n:run-n" in the given state.
   */
  private fun works(n: Int, state: WorkInfo.State) = WorkManager.getInstance(host.application).getWorkInfosByTag("paper-preparation:doc-$n:run-$n").get().count { it.state == state }

  @Test
  fun runsAsAHeadlessTaskInTheForegroundService() {
    database(1)
    assertEquals(true, call("beginPaperPreparation", "doc-1", "run-1", "A paper", "s1").value)
    // Beginning starts headless task 1 carrying the document, session and run token.
    assertTrue(output.contains("task ReaderPaperPreparation {\"id\":\"doc-1\",\"session\":\"s1\",\"token\":\"run-1\"} (task 1)"))
    claim(1, "s1")
    call("updatePaperPreparation", "doc-1", "run-1", "rewriting", 3, 10)
    // Settled before checking that the notification shows the 3 / 10 progress.
    host.settle()
    assertTrue(output.contains("notification 206 Preparing paper | Preparing listening text · 3 / 10 [Stop]"))
    val remaining = call("paperPreparationRemainingMs", "doc-1", "run-1", "s1").value as Double
    // Between 1,700,000 and 1,800,000 ms, i.e. at most 30 minutes left right after beginning.
    assertTrue(remaining > 1_700_000 && remaining <= 1_800_000)

    assertEquals(true, call("yieldPaperPreparation", "doc-1", "run-1", "s1").value)
    assertTrue(output.contains("event onPaperPreparationControl {\"id\":\"doc-1\",\"token\":\"run-1\",\"session\":\"s1\",\"command\":\"yield\"}"))
    // Finishing with "yielded" stops the service.
    call("finishPaperPreparation", "doc-1", "run-1", "s1", "yielded")
    assertTrue(output.contains("service stopped PaperPreparationService"))
    // A yielded run keeps its recovery work.
    assertEquals(1, works(1, WorkInfo.State.ENQUEUED))
  }

  @Test
  fun refusesCallsForAnotherRunOrExecutor() {
    database(2)
    // An unknown document and a known document with the wrong token both fail the eligibility
    // check.
    assertEquals("ERR_READER_ENGINE: Preparation run is no longer eligible.", call("beginPaperPreparation", "doc-9", "run-9", "T", "s2").failure)
    assertEquals("ERR_READER_ENGINE: Preparation run is no longer eligible.", call("beginPaperPreparation", "doc-2", "run-9", "T", "s2").failure)
    call("beginPaperPreparation", "doc-2", "run-2", "A paper", "s1")
    // A second attempt at the same run does not take it over.
    assertEquals(false, call("beginPaperPreparation", "doc-2", "run-2", "A paper", "s2").value)
    assertEquals(false, call("bindPaperPreparationExecutor", "doc-2", "run-2", "s2", "js").value)
    assertEquals(0.0, call("paperPreparationRemainingMs", "doc-2", "run-2", "s2").value)
    assertEquals(false, call("yieldPaperPreparation", "doc-2", "run-2", "s2").value)
    claim(2, "s1")
    // The claim named executor "js", so binding as "other" fails with ERR_FUNCTION_CALL.
    assertTrue(call("bindPaperPreparationExecutor", "doc-2", "run-2", "s1", "other").failure!!.startsWith("ERR_FUNCTION_CALL"))
    // A yield that the database's executor fence does not name is refused.
    host.sql("UPDATE preparation_runtime SET value = ? WHERE key = ?", JSONArray(listOf("""{"document":"doc-2","fence":{"token":"run-2","executor":"old"}}""", "executor")))
    assertEquals(false, call("yieldPaperPreparation", "doc-2", "run-2", "s1").value)
    // None of the refused yields sent a control event.
    assertTrue(output.none { it.startsWith("event onPaperPreparationControl") })
  }

  @Test
  fun theStopActionStopsTheRun() {
    database(3)
    call("beginPaperPreparation", "doc-3", "run-3", "A paper", "s1")
    // Tapping Stop sends a stop command to the JS task and changes the notification to "Stopping".
    host.action(206, "Stop")
    host.settle()
    assertTrue(output.contains("event onPaperPreparationControl {\"id\":\"doc-3\",\"token\":\"run-3\",\"session\":\"s1\",\"command\":\"stop\"}"))
    assertTrue(output.contains("notification 206 Preparing paper | Stopping paper preparation [Stop]"))

    // The JS task never ends the run: after the settlement time it is finished as stopped.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PaperPreparationService.STOP_SETTLEMENT_MS))
    await("service stopped PaperPreparationService")
    // A stopped run leaves no queued recovery work.
    assertEquals(0, works(3, WorkInfo.State.ENQUEUED))
    // Consent is withdrawn, so the run cannot begin again.
    assertTrue(call("beginPaperPreparation", "doc-3", "run-3", "A paper", "s2").failure!!.contains("no longer eligible"))
  }

  @Test
  fun theRecoveryWorkResumesARunWhoseServiceIsGone() {
    database(4)
    call("beginPaperPreparation", "doc-4", "run-4", "A paper", "s1")
    claim(4, "s1")
    // The JS runtime is gone too, as after the process died: the service starts it again.
    (host.application.reactHost as ReactHostImpl).currentReactContext = null
    host.stopService("PaperPreparationService")
    await("event onPaperPreparationControl {\"id\":\"doc-4\",\"token\":\"run-4\",\"session\":\"s1\",\"command\":\"yield\"}")

    // Running the queued work restarts the service in recovery mode for doc-4.
    host.runWork()
    await("service expo.modules.readerengine.PaperPreparationService documentId=doc-4 recovery=true")
    // Waits up to 20 seconds for a second task start; the new task gets a new session, which claim
    // then binds.
    repeat(400) { if (output.count { it.startsWith("task ReaderPaperPreparation") } < 2) host.idle(50) }
    val task = lastTask()
    claim(4, task.getString("session"))
    call("finishPaperPreparation", "doc-4", "run-4", task.getString("session"), "complete")
    await("service stopped PaperPreparationService")
    // The finished run needs no more recovery: its work ends (cancelled by the finish, or done first), not retried.
    await("service stopped SystemForegroundService")
    // Exactly one work item exists for this run, and it is finished.
    assertTrue(WorkManager.getInstance(host.application).getWorkInfosByTag("paper-preparation:doc-4:run-4").get().single().state.isFinished)
  }

  @Test
  fun aTaskThatEndsWithoutFinishingHandsTheRunBack() {
    database(5)
    call("beginPaperPreparation", "doc-5", "run-5", "A paper", "s1")
    // Ends headless task 1 without a finish call; the service stops, yields the run and keeps one
    // queued recovery work.
    host.step("taskdone 1")
    await("service stopped PaperPreparationService")
    assertTrue(output.contains("event onPaperPreparationControl {\"id\":\"doc-5\",\"token\":\"run-5\",\"session\":\"s1\",\"command\":\"yield\"}"))
    assertEquals(1, works(5, WorkInfo.State.ENQUEUED))
  }
}
