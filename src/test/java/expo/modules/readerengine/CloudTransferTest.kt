/*
 * Tests the ReaderCloud module through a Host test harness that appends its lines to output. Push
 * messages, a new token or a schedule call enqueue the unique work "chrome-inbox". Each run of
 * that work starts a JS task, which the test finishes as a success or a failure. Checks cover the
 * notification, whether the stored work spec is expedited, retries and the final work state.
 */
package expo.modules.readerengine

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import examples.Host
import examples.ReaderHostApplication
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Push-triggered transfer through ReaderCloud, the messaging service and the transfer work: J33. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReaderHostApplication::class)
class CloudTransferTest {
  private val output = mutableListOf<String>()
  /**
   * JUnit builds a new instance per test, so each test starts its own host, which end shuts down
   * after the test.
   */
  private val host = Host { output += it }.apply { start() }

  @After
  fun end() = host.shutdown()

  /**
   * Every argument goes into one JSON array, and the function name is prefixed with the module
   * name.
   */
  private fun call(function: String, vararg arguments: Any?) = host.call("ReaderCloud.$function", JSONArray(arguments.toList()))

  /**
   * Tests call single on this list, so they expect at most one work entry under that unique name.
   */
  private fun works() = WorkManager.getInstance(host.application).getWorkInfosForUniqueWork("chrome-inbox").get()

  /**
   * Reads the expedited flag from the work spec stored under the work's id; the !! fails the test
   * if no spec is stored.
   */
  private fun expedited(work: WorkInfo) = WorkManagerImpl.getInstance(host.application).workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.expedited

  /**
   * Polls for up to 20 seconds, idling the host 50 ms per round; the final assertion fails if the
   * condition never held.
   */
  private fun until(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < deadline) host.idle(50)
    assertTrue(condition())
  }

  /** Runs the due transfer work; the JS task gets its session, reports [ok] and ends. */
  private fun transfer(ok: Boolean, attempt: Int) {
    // Counts the task starts so far, so the wait below needs exactly one new start from this run.
    val started = output.count { it.startsWith("task ReaderChromeTransfer") }
    host.runWork()
    until { output.count { it.startsWith("task ReaderChromeTransfer") } == started + 1 }
    // Finishes the task with the session id the host recorded, reporting ok.
    call("finish", host.vars["session"], ok)
    host.step("taskdone ${host.vars["task"]}")
    // Waits until the work has finished, or is enqueued again with runAttemptCount equal to
    // attempt; after the first failed run, for example, the state is ENQUEUED with a count of 1.
    until { works().single().let { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == attempt } }
  }

  @Test
  fun aTransferMessageRunsTheTransferTaskUntilItSucceeds() {
    host.firebase()
    // A high-priority message of type audioreading-transfer both posts the notification and
    // enqueues expedited work.
    host.message(JSONObject("""{"data": {"type": "audioreading-transfer"}, "priority": "high"}"""))
    assertTrue(output.contains("notification 208 AudioReading | A document from Chrome is waiting. Receiving it now."))
    assertTrue(expedited(works().single()))

    // The first run fails and the work is retried; the second run succeeds.
    transfer(false, 1)
    assertEquals(WorkInfo.State.ENQUEUED, works().single().state)
    transfer(true, 2)
    assertEquals(WorkInfo.State.SUCCEEDED, works().single().state)
    // The task receives its session as JSON.
    assertTrue(output.contains("task ReaderChromeTransfer {\"session\":\"${host.vars["session"]}\"} (task 2)"))
  }

  @Test
  fun aScheduledTransferFailsOnItsFifthFailedRun() {
    // A scheduled transfer is enqueued without being expedited.
    call("schedule")
    assertFalse(expedited(works().single()))
    (1..4).forEach { transfer(false, it) }
    assertEquals(WorkInfo.State.ENQUEUED, works().single().state)
    transfer(false, 5)
    assertEquals(WorkInfo.State.FAILED, works().single().state)
  }

  @Test
  fun otherMessagesAreIgnoredAndANewTokenSchedulesATransfer() {
    host.firebase()
    // An unknown type, and a message that uses kind instead of type, enqueue nothing and post no
    // notification.
    host.message(JSONObject("""{"data": {"type": "other"}, "priority": "high"}"""))
    host.message(JSONObject("""{"data": {"kind": "audioreading-transfer"}}"""))
    assertTrue(works().isEmpty())
    assertTrue(output.none { it.startsWith("notification 208") })

    // A new token enqueues a transfer that is not expedited.
    host.newToken("token-2")
    assertFalse(expedited(works().single()))
  }

  @Test
  fun thePushTokenNeedsFirebase() {
    // Before firebase is called, the code before the colon is CLOUD_NOT_CONFIGURED; the rest of
    // the message is not checked.
    assertEquals("CLOUD_NOT_CONFIGURED", call("pushToken").failure!!.substringBefore(':'))
    host.firebase()
    // The token service answers: without Google Play services on the device, with its failure.
    assertEquals("CLOUD_PUSH: Could not register Android push notifications.", call("pushToken").failure)
  }
}
