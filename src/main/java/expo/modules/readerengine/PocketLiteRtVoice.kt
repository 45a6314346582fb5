/*
 * Runs an on-device speech pipeline from assets downloaded into the voice directory and writes
 * each utterance as a mono 16-bit PCM WAV at SAMPLE_RATE. runtime() checks the asset generation,
 * the platform version, the install marker and the SHA-256 of each asset on first use, then
 * creates the pipeline lazily and keeps it until release(). Cancellation works through an epoch
 * counter plus a per-call deadline: each call captures the epoch, and checkAttempt fails once
 * cancelSynthesis moves the counter or the deadline passes. benchmark() stores a validation record
 * in preferences, and available() and the time estimate count it only while its identity still
 * matches.
 */
package expo.modules.readerengine

import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.TreeMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

internal class PocketLiteRtVoice(private val context: Context) : EnhancedVoice {
  private val model = "pocket-litert-alba"
  private val label = "Pocket · Alba · English · Experimental"
  private val manifest = PocketVoiceAssets.manifest
  private val dir = File(context.filesDir, "voices/$model")
  private val prefs = context.getSharedPreferences("pocket-litert:$model", Context.MODE_PRIVATE)
  /**
   * Each long call captures this value; cancelSynthesis increments it, so every captured value
   * stops matching and that call fails at its next check.
   */
  private val cancellationEpoch = AtomicLong()
  /**
   * Compared in runtime() with the stored "assetsGeneration" so that a changed asset set drops the
   * loaded pipeline.
   */
  private var assetGeneration = prefs.getString("assetsGeneration", "").orEmpty()
  @Volatile private var downloadAttempt: DownloadAttempt? = null
  @Volatile private var pipeline: PocketPipeline? = null
  private var verified = false
  /**
   * Read by the pipeline's hook at call time, so a pipeline created during one call still checks
   * the epoch of whichever call is currently using it.
   */
  private var activeEpoch = 0L
  /**
   * Long.MAX_VALUE means no deadline; synthesize sets 180 s and warm sets 60 s, and both restore
   * it in finally.
   */
  private var deadlineNanos = Long.MAX_VALUE
  @Volatile private var pronunciationRules: Map<String, String> = emptyMap()

  private fun checkAttempt(epoch: Long) {
    if (epoch != cancellationEpoch.get() || SystemClock.elapsedRealtimeNanos() >= deadlineNanos) throw CancellationException("Pocket work cancelled.")
  }

  /**
   * Reads in 64 KiB chunks and checks cancellation before each read, so hashing a large asset can
   * be interrupted; the result is lowercase hex.
   */
  private fun digest(file: File, epoch: Long): String =
    MessageDigest.getInstance("SHA-256").also { digest -> file.inputStream().use { stream ->
      val buffer = ByteArray(1 shl 16)
      while (true) {
        checkAttempt(epoch)
        val read = stream.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    } }.digest().joinToString("") { byte -> "%02x".format(byte) }

  private fun runtime(epoch: Long): PocketPipeline {
    checkAttempt(epoch)
    val generation = prefs.getString("assetsGeneration", "").orEmpty()
    // release() also clears verified, so the new assets are hashed again before use.
    if (generation != assetGeneration) {
      release()
      assetGeneration = generation
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      error("Pocket requires Android 12 or later.")
    }
    if (!installed()) {
      error("Download $label first.")
    }
    if (!verified) {
      manifest.assets.forEach { asset ->
        val valid = digest(File(dir, asset.local), epoch) == asset.sha256
        // Deleting the marker makes installed() false, and removing the benchmark makes
        // available() false until a new download and validation.
        if (!valid) {
          release()
          File(dir, "verified").delete()
          prefs.edit().remove("benchmark").apply()
          error("Pocket asset was modified; download it again.")
        }
      }
      checkAttempt(epoch)
      verified = true
    }
    activeEpoch = epoch
    if (pipeline == null) {
      // The hook reads activeEpoch rather than epoch, so it follows later calls that reuse this
      // pipeline.
      val created = PocketPipeline.create(dir) { checkAttempt(activeEpoch) }
      try {
        // A cancellation during creation closes the new pipeline and leaves the field null, so the
        // next call builds it again.
        checkAttempt(epoch)
      } catch (exception: Exception) {
        created.close()
        throw exception
      }
      pipeline = created
    }
    return checkNotNull(pipeline)
  }

  private fun french(rules: Map<String, String> = pronunciationRules) = SpeechLanguage.of(rules) == "fr"

  private fun writeWav(text: String, file: File, french: Boolean, epoch: Long) {
    val prepared = if (french) FrenchSpeechNumbers.expand(text) else text
    val result = try {
      runtime(epoch).synthesize(prepared, "alba")
    } catch (exception: IllegalArgumentException) {
      throw NeuralInputException("Pocket input is unsupported: ${exception.message}", exception)
    }
    checkAttempt(epoch)
    val audio = result.audio
    // The upper limit is 600 seconds: 24,000 × 600 = 14,400,000 samples.
    if (audio.isEmpty() || audio.size > SAMPLE_RATE * 600) error("Pocket generated empty or oversized audio.")
    // Two bytes per sample; 24,000 samples give 48,000 data bytes and a RIFF size of 48,036.
    val data = audio.size * 2
    var energy = 0.0
    file.outputStream().use { stream ->
      // 44-byte header for mono 16-bit PCM
      stream.write(
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
          .put("RIFF".toByteArray()).putInt(36 + data)
          .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
          .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
          .put("data".toByteArray()).putInt(data).array()
      )
      // 16,384 bytes hold exactly 8,192 samples, so the cancellation check below runs once per
      // buffer flush.
      val buffer = ByteBuffer.allocate(16_384).order(ByteOrder.LITTLE_ENDIAN)
      audio.forEachIndexed { index, sample ->
        if (index % 8192 == 0) checkAttempt(epoch)
        if (!sample.isFinite()) error("Pocket generated non-finite audio.")
        energy += sample.toDouble() * sample
        // Clamped to ±1 and scaled by 32,767; 0.5 becomes 16,383 and 1.7 becomes 32,767.
        buffer.putShort((sample.coerceIn(-1.0f, 1.0f) * Short.MAX_VALUE).toInt().toShort())
        if (!buffer.hasRemaining()) {
          stream.write(buffer.array())
          buffer.clear()
        }
      }
      if (buffer.position() > 0) stream.write(buffer.array(), 0, buffer.position())
      // Mean square energy must exceed 1e-10; a constant amplitude of 1e-6 gives 1e-12 and is
      // rejected. The caller deletes the partly written file.
      if (!(energy / audio.size > 1e-10)) error("Pocket generated silent audio.")
    }
    checkAttempt(epoch)
  }

  @Synchronized
  private fun synthesize(text: String, file: File, french: Boolean): Int {
    val epoch = cancellationEpoch.get()
    deadlineNanos = SystemClock.elapsedRealtimeNanos() + 180_000_000_000L
    try {
      writeWav(text, file, french, epoch)
      return SAMPLE_RATE
    } catch (exception: Exception) {
      file.delete()
      checkAttempt(epoch)
      throw exception
    } finally {
      deadlineNanos = Long.MAX_VALUE
    }
  }

  @Synchronized
  override fun synthesize(text: String, file: File): Int = synthesize(text, file, french())

  /**
   * The passage language picks the rules that decide French number expansion; word timings are
   * always an empty list here.
   */
  override fun synthesizeTimed(text: String, file: File, language: String): TimedSpeech =
    TimedSpeech(synthesize(text, file, french(SpeechPronunciation.forPassage(pronunciationRules, language))), emptyList())

  @Synchronized
  override fun benchmark(): JSONObject {
    val scratch = File(context.cacheDir, "$model-validation.wav")
    val epoch = cancellationEpoch.get()
    val started = SystemClock.elapsedRealtime()
    try {
      synthesize(
        "Document readers should preserve the meaning of the original material.\n\nThe congestion window governs the number of unacknowledged bytes in flight.",
        scratch
      )
      checkAttempt(epoch)
      val duration = WavSilence.duration(scratch)
      check(duration > 0)
      val generation = SystemClock.elapsedRealtime() - started
      // realTimeFactor is generation time over audio time: 6,000 ms for 3,000 ms of audio gives
      // 2.0.
      val result = JSONObject().put("model", model).put("revision", manifest.revision).put("cacheIdentity", cacheIdentity())
        .put("validationIdentity", validationIdentity()).put("fullPipelineValidated", true).put("pipelineVersion", PIPELINE_VERSION)
        .put("threads", THREADS).put("sampleRate", SAMPLE_RATE).put("preset", "Alba")
        .put("generationMs", generation).put("audioMs", duration)
        .put("realTimeFactor", generation.toDouble() / duration).put("qualityVerified", false).put("longSessionVerified", false).put("experimental", true)
      // commit() is synchronous; a false result throws instead of reporting success.
      check(prefs.edit().putString("benchmark", result.toString()).commit()) { "Could not persist Pocket validation." }
      return result
    } finally {
      scratch.delete()
    }
  }

  /**
   * A stored record counts only if it parses and its validationIdentity matches, so changing the
   * revision, PIPELINE_VERSION or THREADS invalidates it.
   */
  private fun validation(): JSONObject? {
    val value = prefs.getString("benchmark", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
    return value?.takeIf { it.optBoolean("fullPipelineValidated") && it.optString("validationIdentity") == validationIdentity() }
  }

  override fun available() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && installed() && validation() != null
  override fun maxSpeed() = 0.0
  override fun eligible() = false
  /**
   * Estimate = realTimeFactor × chars/12 × 1.5 + 3; with a factor of 2 and 120 chars it is 2 × 10
   * × 1.5 + 3 = 33 s. Without validation it is infinite.
   */
  override fun estimatedGenerationSeconds(chars: Int) =
    validation()?.optDouble("realTimeFactor", 1.0)?.times(chars / 12.0)?.times(1.5)?.plus(3.0) ?: Double.POSITIVE_INFINITY
  override fun cacheIdentity() = identity(pronunciationRules)
  private fun validationIdentity() = "$model|${manifest.revision}|pipeline:$PIPELINE_VERSION|seed:1234|cpu:$THREADS|gpu:seanet|tokens:50"
  /**
   * The marker must hold the manifest revision and every asset must have its expected length; any
   * I/O error counts as not installed.
   */
  private fun installed() = runCatching { File(dir, "verified").readText() == manifest.revision && manifest.assets.all { File(dir, it.local).length() == it.bytes } }.getOrDefault(false)

  override fun configurePronunciations(rules: Map<String, String>) { pronunciationRules = rules.toMap() }
  override fun cacheIdentity(language: String) = identity(SpeechPronunciation.forPassage(pronunciationRules, language))
  /**
   * TreeMap sorts the keys, so the same rules in any insertion order give the same identity
   * string.
   */
  private fun identity(rules: Map<String, String>) =
    "${validationIdentity()}|pronunciationVersion:1|pronunciation:${TreeMap(rules)}${if (french(rules)) "|french-numbers:1" else ""}"
  /**
   * Loads and verifies the pipeline ahead of synthesis under a 60-second deadline.
   */
  @Synchronized override fun warm() {
    val epoch = cancellationEpoch.get()
    deadlineNanos = SystemClock.elapsedRealtimeNanos() + 60_000_000_000L
    try {
      runtime(epoch)
    } finally {
      deadlineNanos = Long.MAX_VALUE
    }
  }
  /**
   * Not synchronized, so it can run while another call holds the lock; that call stops at its next
   * check.
   */
  override fun cancelSynthesis() { cancellationEpoch.incrementAndGet() }
  override fun cancelDownload() { downloadAttempt?.cancel() }

  override fun download(): String = download(DownloadAttempt())

  /**
   * Registers the attempt for cancelDownload. The finally block clears the field only if it still
   * holds this attempt, so a newer attempt stays registered.
   */
  override fun download(attempt: DownloadAttempt): String {
    attempt.check()
    downloadAttempt = attempt
    try {
      NeuralAssetDownloader.download(context, model, attempt)
      return status().toString()
    } finally {
      if (downloadAttempt === attempt) downloadAttempt = null
      attempt.unbind()
    }
  }

  @Synchronized override fun release() {
    // The field is cleared and verification reset even if close() throws.
    try { pipeline?.close() } finally { pipeline = null; verified = false }
  }

  override fun remove() {
    // Cancelling first lets a running call release the lock soon, before the directory and
    // preferences are deleted under it.
    cancelSynthesis()
    synchronized(this) {
      release()
      dir.deleteRecursively()
      prefs.edit().clear().commit()
    }
  }

  /**
   * Releases the production pipeline, then builds a separate pipeline for 4, 2 and 6 threads and
   * runs three trials each, the first counted as cold. Only the epoch stops this work, because no
   * deadline is set here.
   */
  @Synchronized override fun profile(): JSONObject {
    if (!installed()) error("Download Pocket before comparing CPU settings.")
    release()
    val epoch = cancellationEpoch.get()
    val measurements = JSONArray()
    intArrayOf(4, 2, 6).forEach { threads ->
      checkAttempt(epoch)
      val loadStarted = SystemClock.elapsedRealtime()
      PocketPipeline.create(dir, threads) { checkAttempt(epoch) }.use { engine ->
        val load = SystemClock.elapsedRealtime() - loadStarted
        repeat(3) { trial ->
          checkAttempt(epoch)
          val started = SystemClock.elapsedRealtime()
          val audio = engine.synthesize("Artificial intelligence can support research. The original evidence must remain clear and complete.", "alba").audio
          val generation = SystemClock.elapsedRealtime() - started
          if (audio.isEmpty() || audio.any { !it.isFinite() }) error("Pocket comparison produced invalid audio.")
          // Hashing the raw little-endian floats lets runs compare output across thread counts.
          val digest = MessageDigest.getInstance("SHA-256").digest(
            ByteBuffer.allocate(audio.size * 4).order(ByteOrder.LITTLE_ENDIAN)
              .apply { audio.forEach(::putFloat) }.array()
          ).joinToString("") { "%02x".format(it) }
          // Integer division: 36,000 samples give 1,500 ms.
          val audioMs = audio.size * 1000L / SAMPLE_RATE
          measurements.put(
            JSONObject().put("threads", threads).put("trial", trial).put("coldModel", trial == 0).put("loadMs", load)
              .put("generationMs", generation).put("audioMs", audioMs)
              .put("realTimeFactor", generation.toDouble() / audioMs).put("audioSha256", digest)
              .put("placement", "lm:CPU dectx:CPU dec:GPU")
          )
        }
      }
    }
    return JSONObject().put("model", model).put("comparisonOnly", true).put("productionThreads", THREADS).put("measurements", measurements)
  }

  override fun status(): JSONObject {
    // Progress per asset is the larger of the final file and its .part file, capped at the
    // expected size; a 100-byte asset with a 40-byte .part counts 40.
    val downloaded = manifest.assets.sumOf { asset ->
      listOf(File(dir, asset.local).length(), File(dir, "${asset.local}.part").length()).max().coerceAtMost(asset.bytes)
    }
    return JSONObject().put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S).put("model", model).put("label", label)
      .put("preset", "Alba").put("license", "CC-BY-4.0 (weights and Alba voice); MIT (pipeline)")
      .put("weightsLicenseUrl", "https://creativecommons.org/licenses/by/4.0/").put("licenseUseRestrictions", true)
      .put("voiceAttribution", "Mira Castellan; CC-BY-4.0").put("experimental", true).put("installed", installed()).put("downloadBytes", manifest.bytes)
      .put("downloadedBytes", downloaded).put("available", available()).put("eligible", false).put("maxSpeed", 0)
      .put("benchmark", validation()).put("validationRequired", !available()).put("sampleRate", SAMPLE_RATE)
      .put("runtimeThreads", THREADS).put("placement", "lm:CPU dectx:CPU dec:GPU").put("preparationRequired", true)
      .put("wordTiming", false).put("navigation", "paragraph").put("qualityVerified", false).put("longSessionVerified", false)
  }
  companion object {
    /** The pipeline's cancellation hook: stops work of a cancelled or overdue call. */
    @JvmStatic
    fun computeLazy(voice: PocketLiteRtVoice): Any? = voice.checkAttempt(voice.activeEpoch)

    /**
     * Part of validationIdentity, so raising it invalidates stored validation and cache
     * identities.
     */
    const val PIPELINE_VERSION = 3
    /**
     * Used in the WAV header, the 600-second limit and the audio durations.
     */
    const val SAMPLE_RATE = 24_000
    const val THREADS = 4
  }
}
