/*
 * Exercises ReaderEngine calls through the same test Host: installing and replacing plans by
 * revision, starting the playback service, keeping settings across a service restart, pushing
 * state events, saving checkpoints, setting the sleep timer, and logging load times. Each test
 * installs its own plan built from the shared units with plan(). Service starts are counted from
 * the "service ..." lines in output, and state events are decoded from their event lines.
 */
package expo.modules.readerengine

import examples.Host
import examples.ReaderHostApplication
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The engine through ReaderEngine: J1, J12, J13, J15, J16, J19, J34. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReaderHostApplication::class)
class ReaderEngineTest {
  private val output = mutableListOf<String>()
  private val host = Host { output += it }.apply { start() }

  @After
  fun end() = host.shutdown()

  private fun call(function: String, vararg arguments: Any?) = host.call("ReaderEngine.$function", JSONArray(arguments.toList()))

  private fun state() = JSONObject(call("getState").value as String)

  /**
   * The scheme matches ReadAloudTest: order is the id's number, and tokenStarts are the offsets of
   * each run of non-space characters.
   */
  private fun unit(id: String, paragraph: String, text: String) = JSONObject().put("id", id).put("order", id.drop(1).toInt())
    .put("paragraphId", paragraph).put("text", text).put("tokenStarts", JSONArray(Regex("\\S+").findAll(text).map { it.range.first }.toList()))

  /**
   * The revision travels inside the plan, and replacePlan is also given the revision separately.
   */
  private fun plan(revision: String, vararg units: JSONObject) = JSONObject().put("documentId", "doc-1").put("title", "Notes")
    .put("revision", revision).put("language", "en").put("units", JSONArray(units.toList())).toString()

  private val u1 = unit("u1", "p1", "Reading aloud starts here.")
  private val u2 = unit("u2", "p1", "It goes on with a second sentence.")
  private val u3 = unit("u3", "p2", "A new paragraph follows.")

  @Test
  fun startsOnTheFirstCallAndServesTheNext() {
    call("installPlan", plan("r1", u1, u2, u3))
    call("seekToUnit", "doc-1", 2)

    // Both calls are served by one service start: the first call starts the service and the second
    // reuses it.
    assertEquals(1, output.count { it.startsWith("service expo.modules.readerengine.ReaderPlaybackService") })
    assertEquals(2, state().getInt("unitIndex"))
  }

  @Test
  fun installsAndReplacesAPlan() {
    call("installPlan", plan("r1", u1, u2, u3))
    // Index 2 is u3.
    call("seekToUnit", "doc-1", 2)
    // The new revision drops u2; listening goes on with u3, the unit after the last one heard.
    assertEquals(null, call("replacePlan", "doc-1", "r2", plan("r2", u1, u3)).failure)

    val state = state()
    assertEquals("r2", state.getString("revision"))
    assertEquals("u3", state.getString("unitId"))
    // Text that is not valid JSON is refused with an ERR_READER_ENGINE code. Neither this failure
    // nor the next one changes the installed revision r2.
    assertTrue(call("installPlan", "{not a plan").failure!!.startsWith("ERR_READER_ENGINE"))
    // A replacement addressed to a document other than the one installed is refused.
    assertTrue(call("replacePlan", "doc-2", "r3", plan("r3", u1)).failure!!.contains("another document"))
    assertEquals("r2", state().getString("revision"))
  }

  @Test
  fun keepsSettingsAcrossARestart() {
    call("configure", JSONObject().put("rate", 1.5).put("voice", "enhanced-offline").toString())
    // After the service is stopped, getState starts it a second time, and the stored rate and
    // voice survive the restart.
    host.stopService("ReaderPlaybackService")

    val state = state()
    assertEquals(1.5, state.getDouble("rate"), 0.0)
    assertEquals("enhanced-offline", state.getString("voice"))
    assertEquals(2, output.count { it.startsWith("service expo.modules.readerengine.ReaderPlaybackService") })
  }

  @Test
  fun pushesStateToObservers() {
    call("installPlan", plan("r1", u1, u2))
    call("setSleepTimer", 20)

    // After the prefix, each event line is JSON whose "state" field is itself a JSON string, so it
    // is parsed twice.
    val events = output.filter { it.startsWith("event onPlaybackState ") }
      .map { JSONObject(JSONObject(it.removePrefix("event onPlaybackState ")).getString("state")) }
    assertEquals("doc-1", events.first().getString("documentId"))
    // The first event carries the installed plan's document, and the last reflects the timer set
    // afterwards.
    assertEquals(20, events.last().getJSONObject("sleepTimer").getInt("minutes"))
  }

  @Test
  fun readsSavedCheckpoints() {
    call("installPlan", plan("r1", u1, u2, u3))
    // The token starts of u2 are 0, 3, 8, ..., so token 2 sits at offset 8.
    call("seekToSpeechToken", "doc-1", 1, "2")

    val checkpoint = JSONObject(call("getCheckpoint", "doc-1").value as String)
    assertEquals("u2", checkpoint.getString("unitId"))
    assertEquals(2, checkpoint.getInt("token"))
    assertEquals(8, checkpoint.getInt("offset"))
    // For an unknown document the value is the string "null", not a JSON null.
    assertEquals("null", call("getCheckpoint", "doc-unknown").value)
    assertTrue(call("seekToUnit", "doc-1", 9).failure!!.contains("does not exist"))
  }

  @Test
  fun armsAndClearsTheSleepTimer() {
    call("installPlan", plan("r1", u1, u2, u3))
    call("setSleepTimer", 30)
    assertEquals(30, state().getJSONObject("sleepTimer").getInt("minutes"))

    // A timer set to the end of a section records the unit to stop at and reports zero minutes.
    call("setSleepTimerEndOfSection", "u3")
    val section = state().getJSONObject("sleepTimer")
    assertEquals("u3", section.getString("stopUnitId"))
    assertEquals(0, section.getInt("minutes"))

    // Setting zero minutes turns the timer off.
    call("setSleepTimer", 0)
    assertFalse(state().getJSONObject("sleepTimer").getBoolean("active"))
  }

  @Test
  fun recordsLoadTimesAndReportsDiagnostics() {
    call("recordReaderLoad", "page-load", 412.5)
    call("recordReaderLoad", "Page Load", 12.0)
    call("recordReaderLoad", "page-load", -1.0)

    val logged = ShadowLog.getLogsForTag("AudioReadingLoad").map { it.msg }
    // Only the first measurement reaches the log: "Page Load" and the negative time produce no
    // line under this tag.
    assertEquals(listOf("page-load elapsedMs=412.5"), logged)
    val diagnostics = JSONObject(call("diagnostics").value as String)
    assertTrue(diagnostics.has("measurements") && diagnostics.has("stalls"))
  }
}
