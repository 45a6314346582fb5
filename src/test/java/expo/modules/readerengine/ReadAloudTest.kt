/*
 * Drives the reader engine through a test Host. The Host routes calls named
 * "ReaderEngine.<function>" with JSON array arguments and appends every line it emits (events,
 * activities, notifications) to output, which the tests then search. A four-unit plan over two
 * paragraphs is installed before each test, and some tests swap in a sixty-unit plan so that
 * reading cannot end mid-test. Speech runs on synthesis threads in real time, so waits poll the
 * main looper with idleUntil instead of idling once. The tests cover playing to the end, seeking
 * and navigating, media session controls, pausing for calls and focus loss, and the system voices.
 */
package expo.modules.readerengine

import android.content.Intent
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import androidx.media3.session.MediaController
import examples.Host
import examples.ReaderHostApplication
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Reading aloud with the system voice (J14) and the system voices (J18). */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReaderHostApplication::class)
class ReadAloudTest {
  private val output = mutableListOf<String>()
  /**
   * The host starts when the test instance is built, so each test gets its own running host, which
   * end() shuts down.
   */
  private val host = Host { output += it }.apply { start() }

  private fun call(function: String, vararg arguments: Any?) = host.call("ReaderEngine.$function", JSONArray(arguments.toList()))

  private fun state() = JSONObject(call("getState").value as String)

  /**
   * The order comes from the id without its first letter, so "u3" gets 3. tokenStarts holds the
   * start offset of each run of non-space characters, so "Reading aloud starts here." gives [0, 8,
   * 14, 21].
   */
  private fun unit(id: String, paragraph: String, text: String) = JSONObject().put("id", id).put("order", id.drop(1).toInt())
    .put("paragraphId", paragraph).put("text", text).put("tokenStarts", JSONArray(Regex("\\S+").findAll(text).map { it.range.first }.toList()))

  /**
   * The plan is sent as a JSON string rather than an object, and it always belongs to doc-1.
   */
  private fun install(units: List<JSONObject>) =
    call("installPlan", JSONObject().put("documentId", "doc-1").put("title", "Notes").put("language", "en").put("units", JSONArray(units)).toString())

  @Before
  fun install() {
    // u1 and u2 share p1 and u3 and u4 share p2; the paragraph navigation in
    // seeksAndNavigatesBySentenceAndParagraph depends on this split.
    install(
      listOf(
        unit("u1", "p1", "Reading aloud starts here."),
        unit("u2", "p1", "It goes on with a second sentence."),
        unit("u3", "p2", "A new paragraph follows."),
        unit("u4", "p2", "And it ends the notes."),
      ),
    )
  }

  @After
  fun end() = host.shutdown()

  /** Advances the main looper until [done] holds; the synthesis threads run in real time, which a slow machine stretches. */
  private fun idleUntil(limit: Long, done: () -> Boolean) {
    // The wait is counted in 50 ms steps, so a limit of 5_000 allows at most 100 idles. Running
    // out of time is not a failure here; only the assertion that follows can fail.
    var waited = 0L
    while (!done() && waited < limit) {
      host.idle(50)
      waited += 50
    }
  }

  /** Robolectric's audio track may play a resumed queue out at once: a resume is read from its state event. */
  private fun playEventSince(seen: Int) = output.drop(seen).any { it.startsWith("event onPlaybackState") && it.contains("\\\"playing\\\":true") }

  /**
   * Unit n goes into paragraph p(n/3), so u1 and u2 form p0, u3 to u5 form p1, and so on through
   * u60.
   */
  private fun installLong() = install((1..60).map { unit("u$it", "p${it / 3}", "Sentence $it goes on.") })

  @Test
  fun readsThroughThePlanPausesAndFinishes() {
    installLong()
    call("play")
    // The test first waits until speech has actually started, then waits until the index has moved
    // past the first unit.
    idleUntil(5_000) { state().getBoolean("speaking") }
    assertTrue(state().getBoolean("speaking"))
    idleUntil(20_000) { state().getInt("unitIndex") > 0 }
    assertTrue(state().getInt("unitIndex") > 0)
    call("pause")
    // The checkpoint read right after pause must name the same unit the live state shows.
    val paused = JSONObject(call("getCheckpoint", "doc-1").value as String)
    assertEquals(state().getInt("unitIndex"), paused.getInt("unitIndex"))
    assertFalse(state().getBoolean("playing"))

    // This is the no-argument @Before function, so it reinstalls the short four-unit plan and the
    // second play can run to the end.
    install()
    call("play")
    // optBoolean yields false while the checkpoint has no finished key, so the loop keeps idling
    // until then.
    idleUntil(30_000) { JSONObject(call("getCheckpoint", "doc-1").value as String).optBoolean("finished") }
    val finished = JSONObject(call("getCheckpoint", "doc-1").value as String)
    assertTrue(finished.getBoolean("finished"))
    assertFalse(state().getBoolean("speaking"))
  }

  @Test
  fun seeksAndNavigatesBySentenceAndParagraph() {
    // Token "3" of u2 ("It goes on with a second sentence.") starts at offsets 0, 3, 8, 11..., so
    // the offset becomes 11. The token index is passed as a string.
    call("seekToSpeechToken", "doc-1", 1, "3")
    assertEquals(11, state().getInt("offset"))
    call("seekToUnit", "doc-1", 0)
    // With false the move is one sentence, from u1 to u2. With true it moves by paragraph, so from
    // u2 it lands on u3, the first unit of p2, and -1 from u3 goes back to u1.
    call("navigate", 1, false)
    assertEquals("u2", state().getString("unitId"))
    call("navigate", 1, true)
    assertEquals("u3", state().getString("unitId"))
    call("navigate", -1, true)
    assertEquals("u1", state().getString("unitId"))
    // A failed seek leaves the position where it was.
    assertTrue(call("seekToUnit", "doc-1", 9).failure!!.contains("does not exist"))
    assertEquals("u1", state().getString("unitId"))
  }

  @Test
  fun mediaSessionControlsReachTheEngine() {
    // buildAsync connects to the service's session and completes only as the main looper runs, so
    // the loop idles until the future is done.
    val future = MediaController.Builder(host.application, ReaderPlaybackService.instance!!.session.token).buildAsync()
    while (!future.isDone) host.idle(10)
    val controller = future.get()
    controller.play()
    host.idle(50)
    assertTrue(state().getBoolean("playing"))
    controller.pause()
    host.idle(50)
    assertFalse(state().getBoolean("playing"))
    call("seekToUnit", "doc-1", 0)
    // Skipping to the next media item moves the engine to the next unit.
    controller.seekToNextMediaItem()
    host.idle(50)
    assertEquals("u2", state().getString("unitId"))
    controller.release()
  }

  @Test
  fun callsAndLostFocusPauseAndResume() {
    // Long enough that the reading does not end while the test runs.
    installLong()
    call("play")
    host.idle(50)
    val audio = host.application.getSystemService(AudioManager::class.java)
    // While the audio mode shows a call, reading pauses.
    audio.mode = AudioManager.MODE_IN_CALL
    host.idle(50)
    assertFalse(state().getBoolean("playing"))
    var seen = output.size
    // A resume is detected through a playing state event emitted after this point, because the
    // state itself may already have moved on.
    audio.mode = AudioManager.MODE_NORMAL
    host.idle(50)
    assertTrue(playEventSince(seen))

    // The shadow keeps the last focus request, and its listener is called directly to simulate
    // losing and regaining focus.
    val focus = shadowOf(audio).lastAudioFocusRequest.listener
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    assertFalse(state().getBoolean("playing"))
    seen = output.size
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
    host.idle(50)
    assertTrue(playEventSince(seen))
    // A pause the reader chose is not undone when the call ends.
    call("pause")
    // Both mode changes happen before any idle. A pause the reader asked for must still hold
    // afterwards.
    audio.mode = AudioManager.MODE_IN_CALL
    audio.mode = AudioManager.MODE_NORMAL
    host.idle(50)
    assertFalse(state().getBoolean("playing"))
  }

  @Test
  fun listsPreviewsAndOpensSystemVoices() {
    val voices = JSONArray(call("listVoices").value as String)
    // The ids are listed in this order.
    assertEquals(listOf("en-us-x-reader", "fr-fr-x-reader"), (0 until voices.length()).map { voices.getJSONObject(it).getString("id") })

    // A preview that runs without interruption resolves true.
    assertEquals(true, call("previewVoice").value)
    // A preview in flight stops when the reader goes to the background.
    val audio = shadowOf(host.application.getSystemService(AudioManager::class.java))
    val earlier = audio.lastAudioFocusRequest
    // begin starts the call without waiting and returns a promise that can be polled through
    // settled and value.
    val preview = host.begin("ReaderEngine.previewVoice", JSONArray())
    // The sample plays once it holds focus of its own.
    while (audio.lastAudioFocusRequest === earlier) host.idle(10)
    // Moving the host to the background stops the preview, and the promise then settles false.
    host.step("background")
    while (!preview.settled) host.idle(10)
    assertEquals(false, preview.value)

    call("openSpeechSettings")
    // Opening the speech settings launches an activity with the action to install text-to-speech
    // data.
    assertTrue(output.any { it.startsWith("activity ") && it.contains(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA) })
  }
}
