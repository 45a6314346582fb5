/*
 * Tests neural voice downloads at two levels. One level uses the host's ReaderEngine calls: the
 * host runs the background work on demand, and progress is read by polling neuralDownloadStatus.
 * The other calls NeuralAssetDownloader.transfer directly against a MockWebServer with queued
 * answers. There, the Manifest's base URL is the server's /models path, so each asset is fetched
 * from /models/remote/<name> into voices/test-voice. The removal and cache tests install files
 * with NeuralVoiceFiles and check which ones remain.
 */
package expo.modules.readerengine

import examples.Host
import examples.ReaderHostApplication
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Neural voice downloads (J22) and housekeeping (J23). */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReaderHostApplication::class)
class NeuralDownloadTest {
  private val output = mutableListOf<String>()
  /**
   * Host lines are collected so tests can check notifications, waiting messages and the requests
   * the local server received.
   */
  private val host = Host { output += it }.apply { start() }
  private val server = MockWebServer()
  private val context get() = host.application

  @After
  fun end() {
    host.shutdown()
    server.shutdown()
  }

  private fun call(function: String, vararg arguments: Any?) = host.call("ReaderEngine.$function", JSONArray(arguments.toList()))

  /** Polls the download status of [model] until [done] holds. */
  private fun status(model: String, done: (JSONObject) -> Boolean): JSONObject {
    // Idles 100 ms between polls and returns the last status after 20 seconds even if done never
    // held, so the assertions that follow fail instead of hanging.
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
      val status = JSONObject(call("neuralDownloadStatus", model).value as String)
      if (done(status) || System.currentTimeMillis() > deadline) return status
      host.idle(100)
    }
  }

  /** The first asset of the Supertonic 2 voices, served by the host's local server. */
  private val predictor = "/supertone-oss-archive/supertonic-2/resolve/${SupertonicVoicePresets.REVISION}/onnx/duration_predictor.onnx"

  /**
   * The model URL property points downloads at the host's server. options controls how the
   * predictor file is served, such as where the transfer is cut or how fast bytes are sent.
   */
  private fun serveModels(options: String) {
    host.serve()
    System.setProperty("audioreading.modelUrl", host.vars["server"]!!)
    host.serveFile(predictor, "1521526", JSONObject(options))
  }

  @Test
  fun downloadWaitsForAnUnmeteredNetworkResumesACutTransferAndReportsAWrongHash() {
    serveModels("""{"cut": 500000}""")
    // The queued request that allows metered networks gives way to the one that does not.
    call("downloadNeural", "supertonic-2-m1", true)
    call("downloadNeural", "supertonic-2-m1", false)
    // A single work run leaves the last output line reporting a wait for an unmetered network, so
    // the request that disallows metered networks is the one in force.
    host.runWork()
    assertTrue(output.last().endsWith("waits for an unmetered network"))
    host.network("unmetered")
    host.runWork()
    // The transfer is cut at 500000 bytes, and the status returns to enqueued with those bytes
    // kept.
    val cut = status("supertonic-2-m1") { it.getString("state") == "enqueued" && it.getLong("downloadedBytes") > 0 }
    assertEquals(500_000L, cut.getLong("downloadedBytes"))
    assertTrue(output.any { it.startsWith("notification 220 Downloading Supertonic 2 · Male") && it.endsWith("| 0 / 263 MB [Cancel]") })

    host.runWork()
    val failed = status("supertonic-2-m1") { it.getString("state") == "failed" }
    // The retry asks for the rest from byte 500000. The assembled file then fails its hash, so the
    // state is failed and the voice is not installed.
    assertTrue(output.contains("request $predictor Range: bytes=500000-"))
    assertEquals("Offline voice integrity check failed; retry explicitly.", failed.getString("error"))
    assertFalse(failed.getBoolean("installed"))
  }

  @Test
  fun statusFollowsTheProgressAndCancelStopsTheDownload() {
    serveModels("""{"bytesPerSecond": 100000}""")
    call("downloadNeural", "supertonic-2-f1", true)
    host.runWork()
    // At 100000 bytes per second the first file is still downloading when polled. downloadBytes
    // already equals the manifest's full byte count.
    val running = status("supertonic-2-f1") { it.getString("phase") == "downloading" && it.getLong("downloadedBytes") > 0 }
    assertEquals("running", running.getString("state"))
    assertEquals(SupertonicVoicePresets.manifest("supertonic-2-f1").bytes, running.getLong("downloadBytes"))

    val cancelled = JSONObject(call("cancelNeuralDownload", "supertonic-2-f1").value as String)
    assertEquals("cancelled", cancelled.getString("state"))
    // After cancelling, the part file keeps its bytes and does not grow during a further second of
    // idling.
    val kept = File(context.filesDir, "voices/supertonic-2-f1/duration_predictor.onnx.part").length()
    host.idle(1_000)
    assertTrue(kept in 1 until 1_521_526)
    assertEquals(kept, File(context.filesDir, "voices/supertonic-2-f1/duration_predictor.onnx.part").length())
  }

  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * Each asset's remote path is remote/<name> and its size is the byte count. Its hash defaults to
   * the SHA-256 hex, and sha lets a test supply another hash.
   */
  private fun manifest(vararg assets: Pair<String, ByteArray>, sha: (ByteArray) -> String = ::sha256) =
    NeuralModelAssets.Manifest("test-voice", "rev-1", server.url("/models").toString().trimEnd('/'),
      assets.map { (name, bytes) -> NeuralModelAssets.Asset("remote/$name", name, bytes.size.toLong(), sha(bytes)) })

  /**
   * A getter that creates the folder on every read, so tests can place part files in it before a
   * transfer.
   */
  private val voice get() = File(context.filesDir, "voices/test-voice").apply { mkdirs() }

  private fun transfer(manifest: NeuralModelAssets.Manifest, progress: (NeuralDownloadProgress) -> Unit = {}) =
    NeuralAssetDownloader.transfer(context, manifest, DownloadAttempt(), progress = progress)

  @Test
  fun transferResumesPartialFilesChecksThemAndWritesTheMarker() {
    val model = Random(1).nextBytes(5_000)
    val style = Random(2).nextBytes(3_000)
    // model.onnx.part holds the first 2000 correct bytes. style.json.part holds 1000 zero bytes,
    // which the full response replaces.
    File(voice, "model.onnx.part").writeBytes(model.copyOf(2_000))
    File(voice, "style.json.part").writeBytes(ByteArray(1_000))
    // The model's tail answers its Range; the style's server ignores the Range and sends it whole.
    server.enqueue(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 2000-4999/5000").setBody(Buffer().write(model, 2_000, 3_000)))
    server.enqueue(MockResponse().setBody(Buffer().write(style)))
    val phases = mutableListOf<NeuralDownloadProgress>()

    val result = transfer(manifest("model.onnx" to model, "style.json" to style), phases::add)

    assertEquals("bytes=2000-", server.takeRequest().getHeader("Range"))
    assertEquals("/models/remote/style.json", server.takeRequest().path)
    assertArrayEquals(model, File(voice, "model.onnx").readBytes())
    assertArrayEquals(style, File(voice, "style.json").readBytes())
    assertEquals("rev-1", File(voice, "verified").readText())
    assertTrue(result.getBoolean("installed"))
    // Progress ends at complete with 8000 of 8000 bytes, which is 5000 for the model plus 3000 for
    // the style.
    assertEquals(NeuralDownloadProgress("complete", 8_000, 8_000), phases.last())
    assertTrue(phases.any { it.phase == "downloading" })
  }

  @Test
  fun aWrongHashFailsVerificationAndDropsThePartialFile() {
    val bytes = Random(3).nextBytes(4_000)
    server.enqueue(MockResponse().setBody(Buffer().write(bytes)))

    val failure = assertThrows(NeuralDownloadFailure::class.java) { transfer(manifest("model.onnx" to bytes) { "0".repeat(64) }) }

    assertEquals("Offline voice integrity check failed; retry explicitly.", failure.message)
    // After a hash mismatch the downloaded bytes are not kept for resuming.
    assertFalse(File(voice, "model.onnx.part").exists())
    assertFalse(File(voice, "model.onnx").exists())
    assertFalse(File(voice, "verified").exists())
  }

  @Test
  fun passingFailuresAreRetriedAndLastingOnesFail() {
    val bytes = Random(4).nextBytes(4_000)
    val manifest = manifest("model.onnx" to bytes)
    // Retried (a plain IOException): a busy server, and a body that ends early, whose bytes are kept.
    server.enqueue(MockResponse().setResponseCode(503))
    server.enqueue(MockResponse().setBody(Buffer().write(bytes, 0, 1_500)))
    // Failed for good: a missing file, and a resumed answer that is not the missing tail.
    server.enqueue(MockResponse().setResponseCode(404))
    server.enqueue(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-3999/4000").setBody(Buffer().write(bytes)))

    // The four transfers use the four queued answers in order.
    val busy = assertThrows(IOException::class.java) { transfer(manifest) }
    val short = assertThrows(IOException::class.java) { transfer(manifest) }
    // The short body's 1500 bytes stay in the part file for the next attempt. The 404, and the 206
    // that restarts at byte 0, end as NeuralDownloadFailure; the first two are plain IOException.
    assertEquals(1_500L, File(voice, "model.onnx.part").length())
    val missing = assertThrows(IOException::class.java) { transfer(manifest) }
    val mismatched = assertThrows(IOException::class.java) { transfer(manifest) }

    assertEquals(listOf(false, false, true, true), listOf(busy, short, missing, mismatched).map { it is NeuralDownloadFailure })
    assertEquals("Voice download incomplete; waiting to resume.", short.message)
    assertEquals("Invalid resumed voice download.", mismatched.message)
  }

  @Test
  fun removalKeepsTheVoicesInUse() {
    // All four models are installed with no files. removeUnusedVoices keeps the configured model
    // and the SUPERTONIC tier model and reports the other two as removed.
    val models = listOf("kokoro-82m-v1-quantized-en-heart", "kokoro-82m-v1-quantized-en-bella", "kitten-nano-0.8-fp32-bella", VoiceLadderPolicy.Tier.SUPERTONIC.model)
    models.forEach { NeuralVoiceFiles.install(context, it, emptyMap()) }
    call("configure", """{"neuralModel":"kokoro-82m-v1-quantized-en-heart"}""")

    val removed = JSONObject(call("removeUnusedVoices").value as String).getJSONArray("removed")

    assertEquals(listOf("kitten-nano-0.8-fp32-bella", "kokoro-82m-v1-quantized-en-bella"), (0 until removed.length()).map(removed::getString))
    assertEquals(listOf(true, false, false, true), models.map { File(context.filesDir, "voices/$it").exists() })
    // removeNeural then deletes the configured model, and the SUPERTONIC tier model's verified
    // marker is still there.
    call("removeNeural")
    assertFalse(File(context.filesDir, "voices/kokoro-82m-v1-quantized-en-heart").exists())
    assertTrue(File(context.filesDir, "voices/${VoiceLadderPolicy.Tier.SUPERTONIC.model}/verified").exists())

    // The selected Pocket voice goes with its French model.
    listOf("pocket-litert-alba", PocketFrenchAssets.MODEL).forEach { NeuralVoiceFiles.install(context, it, emptyMap()) }
    call("configure", """{"neuralModel":"pocket-litert-alba"}""")
    // Removing a configured pocket-litert voice also removes PocketFrenchAssets.MODEL, which
    // neuralStatus then reports as not installed.
    call("removeNeural")
    assertFalse(JSONObject(call("neuralStatus").value as String).getJSONObject("french").getBoolean("installed"))
    assertFalse(File(context.filesDir, "voices/${PocketFrenchAssets.MODEL}").exists())
  }

  @Test
  fun clearGeneratedAudioRemovesSpeechFilesAndCountsThem() {
    val speech = File(context.cacheDir, "speech").apply { mkdirs() }
    val key = "ab".repeat(32)
    // The key is 64 hex characters. The .wav, .json and .prepare-2.part.wav files named with it
    // are removed: 4800 + 200 + 1000 = 6000 bytes in 3 files. notes.txt stays.
    mapOf("$key.wav" to 4_800, "$key.json" to 200, "$key.prepare-2.part.wav" to 1_000, "notes.txt" to 7)
      .forEach { (name, size) -> File(speech, name).writeBytes(ByteArray(size)) }

    assertEquals(JSONObject().put("files", 3).put("bytes", 6_000).toString(), call("clearGeneratedAudio").value)
    assertEquals(listOf("notes.txt"), speech.list()!!.toList())
  }
}
