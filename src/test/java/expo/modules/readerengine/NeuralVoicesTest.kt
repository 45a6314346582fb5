/*
 * Drives the ReaderEngine module through a Host whose every output line lands in a list, with tiny
 * model files put in place by NeuralVoiceFiles and marked verified by host.trustVoices before any
 * call that needs a working voice. Each test installs a plan, configures the enhanced-offline
 * voice with a model, then checks parsed JSON replies, failure strings, the cached .wav files and
 * recorded notification and service lines. Background work is waited out by await, which polls the
 * host in 50 ms idle steps for up to 20 seconds. beginLongPrefetch starts a promise with
 * host.begin so that cancellation and supersession can hit a prefetch mid-run.
 */
package expo.modules.readerengine

import examples.Host
import examples.ReaderHostApplication
import java.io.File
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

/**
 * Neural voices through ReaderEngine (J20, J21, J24, J25) on the tiny test models: Supertonic and
 * Pocket's French voice (Kokoro and Kitten cannot speak without their phonemizer's data).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReaderHostApplication::class)
class NeuralVoicesTest {
  /**
   * Every line the host emits, in order; tests assert on exact notification and service lines, so
   * changing their wording in the host breaks these checks.
   */
  private val output = mutableListOf<String>()
  private val host = Host { output += it }.apply { start() }

  @After
  fun end() = host.shutdown()

  /**
   * All arguments travel as one JSONArray; the result is read through value on success or failure
   * for the error string.
   */
  private fun call(function: String, vararg arguments: Any?) = host.call("ReaderEngine.$function", JSONArray(arguments.toList()))

  /**
   * Only for calls whose value is a JSON object serialized as a string.
   */
  private fun json(function: String, vararg arguments: Any?) = JSONObject(call(function, *arguments).value as String)

  /** A plan of one unit a paragraph. */
  private fun plan(id: String, language: String, vararg texts: String) = JSONObject().put("documentId", id).put("title", id).put("language", language)
    .put("units", JSONArray(texts.mapIndexed { index, text ->
      JSONObject().put("id", "u$index").put("order", index).put("paragraphId", "p$index").put("text", text)
        .put("tokenStarts", JSONArray(Regex("\\S+").findAll(text).map { it.range.first }.toList()))
    })).toString()

  /**
   * Naming a model does not install it, which is why the first test still sees installed false
   * right after this call.
   */
  private fun configure(model: String) = call("configure", JSONObject().put("voice", "enhanced-offline").put("neuralModel", model).toString())

  /**
   * The condition is checked once more after the loop, so a timeout fails with the recorded output
   * in its message rather than returning quietly.
   */
  private fun await(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < deadline) host.idle(50)
    assertTrue("timed out: $output", condition())
  }

  /**
   * orEmpty turns a missing speech directory, where listFiles gives null, into an empty array, so
   * counts before any synthesis are 0.
   */
  private fun speech() = File(host.application.cacheDir, "speech").listFiles { file -> file.name.endsWith(".wav") }.orEmpty()

  @Test
  fun preparesAVoiceAndReadsWithIt() {
    // Two paragraphs become units u0 and u1, so a reading that has finished reports unitIndex 2;
    // tokenStarts for "It goes on." are [0, 3, 8].
    call("installPlan", plan("doc-en", "en", "Reading aloud starts here.", "It goes on."))
    configure("supertonic-2-m1")
    assertFalse(json("neuralStatus").getBoolean("installed"))
    assertEquals("ERR_READER_ENGINE: Download the offline voice first.", call("prepareNeural").failure)

    // Files first, then trust: the small test files cannot pass the real hash check, so without
    // trustVoices the calls below would not succeed.
    NeuralVoiceFiles.install(host.application, "supertonic-2-m1")
    host.trustVoices()
    assertTrue(json("benchmarkNeural").getBoolean("fullPipelineValidated"))
    assertTrue(json("prepareNeural").getBoolean("available"))
    assertTrue(json("warmVoiceForPreparation", "supertonic-2-m1").getBoolean("warm"))
    // Cancelling the warm and the preparation releases the voice, which drops its private verified
    // flag.
    call("cancelPreparationWarm", "supertonic-2-m1")
    call("cancelNeuralPreparation")
    // The released voice hashes its files again on its next load.
    val neural = ReaderPlaybackService.instance!!.neural
    await { !neural.javaClass.getDeclaredField("verified").apply { isAccessible = true }.getBoolean(neural) }
    // Trusted again so that play can load the voice.
    host.trustVoices()

    call("play")
    await { json("getState").getInt("unitIndex") == 2 }
    assertFalse(json("getState").getBoolean("direct"))
    // One .wav per unit: two paragraphs, two files.
    assertEquals(2, speech().size)
    val events = json("diagnostics").getJSONArray("events")
    assertTrue((0 until events.length()).any { events.getJSONObject(it).optString("voice") == "enhanced-offline" && events.getJSONObject(it).has("audioMs") })
    // Played again from the end, the reading starts over from the cached audio.
    call("play")
    await { json("getState").getInt("unitIndex") == 2 }
    // Both chunks of the second reading come from cache, matching the two files already written.
    assertEquals(2, json("diagnostics").getJSONObject("measurements").getInt("cachedSynthesisChunks"))
  }

  @Test
  fun returnsTheVoiceReports() {
    configure("supertonic-2-m1")
    NeuralVoiceFiles.install(host.application, "supertonic-2-m1")
    host.trustVoices()
    assertEquals(1, json("profileNeural").getJSONArray("candidates").length())
    assertFalse(json("compareNeuralKernel").getBoolean("supported"))
    assertEquals("supertonic-2-m1", json("resetNeuralTuning").getString("model"))
    assertTrue(json("benchmarkNeural").getLong("audioMs") > 0)
    // Running the benchmark posts notification 203 with a Cancel action, the same id the
    // cancellation test taps.
    assertTrue(output.contains("notification 203 Testing offline voice | AudioReading is generating speech on this device. [Cancel]"))
  }

  @Test
  fun validatesTheLadderAndPrefetchesADocumentInItsOwnLanguage() {
    // The open document is English, whose Pocket voice is not installed; the prefetched one is French.
    call("installPlan", plan("doc-en", "en", "Reading aloud starts here."))
    configure("pocket-litert-alba")
    NeuralVoiceFiles.install(host.application, "supertonic-3-int8-f1")
    NeuralVoiceFiles.install(host.application, "pocket-onnx-fr-estelle")
    // Before trust, the installed files do not yet give a live tier, so the reply holds JSON null.
    assertEquals(JSONObject.NULL, json("warmLiveVoice").get("tier"))
    host.trustVoices()
    val ladder = json("validateLadderVoices").getJSONArray("tiers")
    assertTrue(ladder.getJSONObject(0).getBoolean("available"))
    // The configured Pocket model was never installed, so the ladder's second tier reports not
    // installed.
    assertFalse(ladder.getJSONObject(1).getBoolean("installed"))
    assertEquals("supertonic-3-int8-f1", json("warmLiveVoice").getString("tier"))

    val prefetch = json("prefetchPocket", plan("doc-fr", "fr", "Bonjour le monde.", "Le texte est lu a voix haute."))
    // Two French paragraphs give two chunks and two cached .wav files.
    assertEquals(2, prefetch.getInt("chunks"))
    assertTrue(prefetch.getBoolean("complete"))
    assertEquals(2, speech().size)
    assertEquals("[\"doc-fr\"]", call("pocketReadyDocuments").value)
  }

  /**
   * Opens a French document with the Pocket voice installed and starts a long prefetch of another;
   * returns once its first chunk is being generated.
   */
  private fun beginLongPrefetch(): Host.HostPromise {
    call("installPlan", plan("doc-fr", "fr", "Bonjour le monde."))
    configure("pocket-litert-alba")
    NeuralVoiceFiles.install(host.application, "pocket-onnx-fr-estelle")
    host.trustVoices()
    val texts = (1..40).map { "Paragraphe $it: le texte est lu a voix haute." }.toTypedArray()
    // Forty paragraphs keep the prefetch running long enough to interrupt; the helper returns once
    // the first .wav exists.
    return host.begin("ReaderEngine.prefetchPocket", JSONArray(listOf(plan("doc-long", "fr", *texts)))).also { await { speech().isNotEmpty() } }
  }

  @Test
  fun cancellingFromTheNotificationStopsTheWork() {
    val prefetch = beginLongPrefetch()
    assertTrue(output.contains("notification 203 Preparing offline voice | AudioReading is generating speech on this device. [Cancel]"))
    // Taps Cancel on notification 203, the same id the earlier assertion checked.
    host.action(203, "Cancel")
    await { prefetch.settled }
    assertFalse(JSONObject(prefetch.value as String).getBoolean("complete"))
    // The call can settle while the host starts the Cancel intent, before it sees the service stop.
    await { output.contains("service stopped NeuralProcessingService") }
    // The cancelled document is not listed as ready.
    assertEquals("[]", call("pocketReadyDocuments").value)
  }

  @Test
  fun aPrefetchThatANewPlanSupersedesFails() {
    val prefetch = beginLongPrefetch()
    // Installing a new plan while the prefetch is running supersedes it.
    call("installPlan", plan("doc-fr", "fr", "Bonjour le monde."))
    await { prefetch.settled }
    // Superseded between chunks or in one: either way the call fails.
    assertTrue(prefetch.failure!!.startsWith("ERR_READER_ENGINE: "))
  }
}
