/*
 * Synthesizes passages into 16-bit mono WAV files from a locally installed model bundle, and
 * reports install, validation and download state as JSON. Before any synthesis, runtime() requires
 * the installed marker and the asset sizes to match, hashes every asset once, and then builds and
 * reuses one shared pipeline. Cancellation works by epoch: cancelSynthesis bumps an atomic
 * counter, and each long step compares the epoch it captured at the start, throwing
 * CancellationException when the two differ. benchmark() runs the full pipeline and stores its
 * result under a validation identity, and available() holds only while that stored identity still
 * matches. Pronunciation rules shape both the spoken text and the cache identity.
 */
package expo.modules.readerengine

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

/**
 * Experimental Supertonic text-to-speech voice running on ONNX Runtime:
 * 44.1 kHz output, four CPU threads, a fixed step count and a fixed seed.
 * It only becomes available after a full-pipeline validation run.
 */
class SupertonicOnnxVoice(
  private val context: Context,
  private val model: String,
) : EnhancedVoice {
  /**
   * checkNotNull makes construction fail when the model has no preset.
   */
  private val preset = checkNotNull(SupertonicVoicePresets.find(model))

  private val manifest = SupertonicVoicePresets.manifest(model)
  /**
   * Holds the manifest's assets plus a "verified" marker file, whose text must equal the manifest
   * revision.
   */
  private val dir = File(context.filesDir, "voices/$model")
  /**
   * Stores "assetsGeneration" and the "benchmark" validation JSON; remove() clears both.
   */
  private val prefs = context.getSharedPreferences("supertonic-onnx:$model", Context.MODE_PRIVATE)

  // Incremented to cancel in-flight work without taking the object lock.
  private val cancellationEpoch = AtomicLong()
  /**
   * Built lazily by runtime() and closed by release(); reused by later calls until then.
   */
  @Volatile private var pipeline: SupertonicPipeline? = null

  /**
   * Loaded on first use by unsupportedLetter() and kept afterwards.
   */
  @Volatile private var characterTable: IntArray? = null
  @Volatile private var pronunciationRules: Map<String, String> = emptyMap()
  /**
   * Becomes true once every asset digest has matched. release() resets it, so the next runtime()
   * hashes the assets again.
   */
  private var verified = false

  /**
   * Kept so cancelDownload() can reach the download that is in progress.
   */
  @Volatile private var downloadAttempt: DownloadAttempt? = null
  /**
   * The pipeline's cancel callback reads this field rather than a captured epoch, so a reused
   * pipeline checks the epoch of the call that is using it now.
   */
  private var activeEpoch = 0L
  /**
   * When the stored generation differs from this copy, runtime() releases the pipeline and
   * re-verifies before synthesizing.
   */
  private var assetGeneration: String = prefs.getString("assetsGeneration", "") ?: ""

  private fun checkAttempt(epoch: Long) {
    if (epoch != cancellationEpoch.get()) throw CancellationException("Supertonic work cancelled.")
  }

  /**
   * Checks for cancellation before each 64 KiB read. The result is lowercase hex, two characters
   * per byte, so a SHA-256 digest gives 64 characters.
   */
  private fun digest(file: File, epoch: Long): String {
    val hasher = MessageDigest.getInstance("SHA-256")
    file.inputStream().use {
      val buffer = ByteArray(64 * 1024)
      while (true) {
        checkAttempt(epoch)
        val read = it.read(buffer)
        if (read < 0) break
        hasher.update(buffer, 0, read)
      }
    }
    return hasher.digest().joinToString("") { "%02x".format(it) }
  }

  /**
   * Sorting the rules keeps the identity independent of map order. For example, {API=letters} in
   * English appends "|pronunciation:{API=letters}", and French also appends "|french-numbers:1".
   */
  private fun identity(rules: Map<String, String>): String =
    validationIdentity() +
      "|pronunciation:${rules.toSortedMap()}" +
      (if (language(rules) == "fr") "|french-numbers:1" else "")

  /**
   * A missing file has length 0 and so fails the size check. Any read error counts as not
   * installed.
   */
  private fun installed(): Boolean =
    try {
      File(dir, "verified").readText() == manifest.revision &&
        manifest.assets.all { File(dir, it.local).length() == it.bytes }
    } catch (_: Throwable) {
      false
    }

  /**
   * Falls back to "en" when the rules name a language that this model does not list.
   */
  private fun language(rules: Map<String, String> = pronunciationRules): String =
    SpeechLanguage.of(rules).takeIf { it in SpeechLanguage.languages(model) } ?: "en"

  private fun rules(language: String): Map<String, String> =
    SpeechPronunciation.forPassage(pronunciationRules, language)

  /**
   * Loads the pipeline only from an installed bundle whose asset sizes match the
   * manifest; each asset's SHA-256 digest is checked once before the bundle is
   * trusted. Cancellation is checked between bounded reads.
   */
  private fun runtime(epoch: Long): SupertonicPipeline {
    checkAttempt(epoch)
    // The generation check comes first, so an asset change releases the old pipeline before the
    // install check and the hashing.
    val generation = prefs.getString("assetsGeneration", "") ?: ""
    if (generation != assetGeneration) {
      release()
      assetGeneration = generation
    }
    if (!installed()) {
      error("Download ${preset.label} first.")
    }
    if (!verified) {
      for (asset in manifest.assets) {
        if (digest(File(dir, asset.local), epoch) != asset.sha256) {
          // Deleting the marker and the benchmark makes both installed() and available() false
          // until the assets are downloaded again.
          release()
          File(dir, "verified").delete()
          prefs.edit().remove("benchmark").apply()
          error("Supertonic asset was modified; download it again.")
        }
      }
      // A cancellation that arrives after the last read still stops the bundle from being marked
      // verified.
      checkAttempt(epoch)
      verified = true
    }
    activeEpoch = epoch
    return pipeline
      ?: SupertonicPipeline(dir, THREADS) { checkAttempt(activeEpoch) }.also {
        // A new pipeline that is cancelled or has the wrong sample rate is closed here and never
        // stored, so it cannot be reused.
        try {
          checkAttempt(epoch)
          check(it.sampleRate == SAMPLE_RATE) { "Unexpected Supertonic sample rate." }
        } catch (failure: Exception) {
          it.close()
          throw failure
        }
        pipeline = it
      }
  }

  /** Word and letter overrides match whole, independent tokens only.
   * `letters` sends the term as spaced letters; `word` sends it lowercased. */
  private fun spokenText(text: String, rules: Map<String, String>): String {
    // French passages have their numbers expanded first.
    var result = if (language(rules) == "fr") FrenchSpeechNumbers.expand(text) else text
    for ((term, replacement) in rules) {
      // Skips terms that are empty, longer than 40 characters or not all letters, and replacements
      // other than "letters" or "word". For example, API→letters gives "A P I".
      if (term.length !in 1..40 || term.any { !it.isLetter() } || replacement !in setOf("letters", "word")) continue
      val token = if (replacement == "letters") term.toCharArray().joinToString(" ") else term.lowercase(Locale.US)
      // The lookarounds reject neighbouring letters or digits, so "APIs" and "API2" are left
      // unchanged.
      result = Regex("(?<![\\p{L}\\p{N}])" + Pattern.quote(term) + "(?![\\p{L}\\p{N}])").replace(result) { token }
    }
    return result
  }

  /** Model load, synthesis and WAV writing share one deadline; once it passes,
   * synthesis is cancelled. A failed attempt deletes the partial file. */
  @Synchronized
  private fun synthesize(text: String, file: File, rules: Map<String, String>): Int {
    // The epoch is captured before the deadline is scheduled. When the deadline fires,
    // cancelSynthesis() bumps the counter and checkAttempt fails.
    val epoch = cancellationEpoch.get()
    val deadline = OnnxSessions.schedule(SYNTHESIS_DEADLINE_SECONDS) { cancelSynthesis() }
    try {
      val audio =
        try {
          runtime(epoch).synthesize(spokenText(text, rules), STEPS, SEED, language(rules))
        } catch (failure: IllegalArgumentException) {
          throw NeuralInputException("Supertonic input is unsupported: ${failure.message}", failure)
        }
      checkAttempt(epoch)
      val samples = audio.samples
      // The cap is 600 seconds of audio, which is 26,460,000 samples.
      check(samples.isNotEmpty() && samples.size <= SAMPLE_RATE * 600) {
        "Supertonic generated empty or oversized audio."
      }
      // 16-bit mono PCM WAV, written in bounded batches with periodic cancellation checks.
      file.outputStream().use { output ->
        val data = samples.size * Short.SIZE_BYTES
        // Byte rate is 88,200 and block align is 2. One second of audio (44,100 samples) gives
        // data 88,200 and a RIFF size of 88,236.
        val header =
          ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        output.write(header.array())
        // Holds 8,192 samples, or 16,384 bytes, per write. This matches the interval between
        // cancellation checks.
        val batch = ByteBuffer.allocate(8192 * Short.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        var energy = 0.0
        var index = 0
        for (sample in samples) {
          if (index++ % 8192 == 0) checkAttempt(epoch)
          // NaN fails this comparison and infinities exceed Float.MAX_VALUE, so both are rejected.
          check(Math.abs(sample) <= Float.MAX_VALUE) { "Supertonic generated non-finite audio." }
          energy += sample * sample.toDouble()
          // Clamps and then scales: 1.0 becomes 32767 and -1.0 becomes -32767.
          batch.putShort((sample.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort())
          if (!batch.hasRemaining()) { output.write(batch.array()); batch.clear() }
        }
        if (batch.position() > 0) output.write(batch.array(), 0, batch.position())
        // The mean square is taken over the unclamped samples, and the file is rejected when it is
        // at or below 1e-10.
        check(energy / samples.size > 1e-10) { "Supertonic generated silent audio." }
      }
      checkAttempt(epoch)
    } catch (failure: Exception) {
      file.delete()
      // When cancellation caused the failure, the caller sees CancellationException instead of the
      // original error.
      checkAttempt(epoch)
      throw failure
    } finally {
      // Passing false means the deadline task is not interrupted if it is already running.
      deadline.cancel(false)
    }
    return SAMPLE_RATE
  }

  /** Returns the stored validation result only if it matches the current
   * validation identity. */
  private fun validation(): JSONObject? {
    // Missing or unparsable JSON counts as no validation.
    val stored = prefs.getString("benchmark", null) ?: return null
    return (runCatching { JSONObject(stored) }.getOrNull()
      ?: return null).takeIf {
      it.optBoolean("fullPipelineValidated") && it.optString("validationIdentity") == validationIdentity()
    }
  }

  /**
   * Changing any of these values makes every stored benchmark mismatch, so available() turns false
   * until benchmark() runs again.
   */
  private fun validationIdentity(): String =
    "$model|${manifest.revision}|pipeline:$PIPELINE_VERSION|${preset.sha256}|steps:$STEPS|seed:$SEED|cpu:$THREADS|paragraph"

  override fun available(): Boolean = installed() && validation() != null

  @Synchronized
  override fun benchmark(): JSONObject {
    // Runs the full pipeline on a short two-paragraph passage and records its timing.
    val audio = File(context.cacheDir, "$model-validation.wav")
    val epoch = cancellationEpoch.get()
    val started = SystemClock.elapsedRealtime()
    try {
      // Goes through the public overload, so the current pronunciation rules apply. The lock is
      // re-entrant, so the nested synchronized call does not block.
      synthesize(
        "Document readers should preserve the meaning of the original material.\n\n" +
          "The congestion window governs the number of unacknowledged bytes in flight.",
        audio,
      )
      checkAttempt(epoch)
      val audioMs = WavSilence.duration(audio)
      check(audioMs > 0L)
      val generationMs = SystemClock.elapsedRealtime() - started
      // The real-time factor is generation time divided by audio time; for example, 6,000 ms spent
      // on 12,000 ms of audio gives 0.5.
      val result =
        JSONObject()
          .put("model", model)
          .put("revision", manifest.revision)
          .put("cacheIdentity", cacheIdentity())
          .put("validationIdentity", validationIdentity())
          .put("fullPipelineValidated", true)
          .put("pipelineVersion", PIPELINE_VERSION)
          .put("threads", THREADS)
          .put("sampleRate", SAMPLE_RATE)
          .put("preset", preset.speaker)
          .put("generationMs", generationMs)
          .put("audioMs", audioMs)
          .put("realTimeFactor", generationMs.toDouble() / audioMs)
          .put("qualityVerified", false)
          .put("longSessionVerified", false)
          .put("experimental", true)
      // commit() writes synchronously, so a result that could not be stored is never returned.
      check(prefs.edit().putString("benchmark", result.toString()).commit()) {
        "Could not persist Supertonic validation."
      }
      return result
    } finally {
      audio.delete()
    }
  }

  override fun cacheIdentity(language: String): String = identity(rules(language))

  override fun cacheIdentity(): String = identity(pronunciationRules)

  override fun cancelDownload() {
    downloadAttempt?.cancel()
  }

  /**
   * This method is not synchronized, so it can run while synthesize() holds the lock.
   */
  override fun cancelSynthesis() {
    cancellationEpoch.incrementAndGet()
    pipeline?.cancel()
  }

  /**
   * Copies the map, so later changes to the caller's map have no effect here.
   */
  override fun configurePronunciations(rules: Map<String, String>) { pronunciationRules = rules.toMap() }

  override fun download(attempt: DownloadAttempt): String {
    attempt.check()
    downloadAttempt = attempt
    try {
      NeuralAssetDownloader.download(context, model, attempt)
      return status().toString()
    } finally {
      // A newer download may have replaced the field, and this check keeps that newer attempt from
      // being cleared.
      if (downloadAttempt === attempt) downloadAttempt = null
      attempt.unbind()
    }
  }

  override fun download(): String = download(DownloadAttempt())

  override fun estimatedGenerationSeconds(chars: Int): Double {
    // Scales the validated real-time factor to the passage length, plus a fixed allowance.
    val validation = validation() ?: return Double.POSITIVE_INFINITY
    val observedRealTimeFactor = validation.optDouble("realTimeFactor", 1.0)
    // With 1,200 characters and a factor of 0.5, the estimate is 3 + 100 × 0.5 × 1.5 = 78 seconds.
    // Without a validation, the estimate is infinite.
    return 3.0 + chars / 12.0 * observedRealTimeFactor * 1.5
  }

  @Synchronized
  override fun release() { try { pipeline?.close() } finally { pipeline = null; verified = false } }

  @Synchronized
  override fun remove() {
    // Cancels first so that work in progress stops before the pipeline is closed and its files are
    // deleted.
    cancelSynthesis()
    release()
    dir.deleteRecursively()
    prefs.edit().clear().commit()
  }

  /**
   * An empty language code is accepted as speakable.
   */
  override fun speaks(language: String): Boolean =
    language.isEmpty() || SpeechLanguage.speaks(model, language)

  override fun eligible(): Boolean = false

  override fun maxSpeed(): Double = 0.0

  /**
   * Builds and verifies the pipeline ahead of time, using the current epoch.
   */
  @Synchronized
  override fun warm() { runtime(cancellationEpoch.get()) }

  @Synchronized
  override fun synthesize(text: String, file: File): Int = synthesize(text, file, pronunciationRules)

  /**
   * Returns no word timings, to match "wordTiming" false in status().
   */
  override fun synthesizeTimed(text: String, file: File, language: String): TimedSpeech =
    TimedSpeech(synthesize(text, file, rules(language)), emptyList())

  /**
   * first{} throws when the manifest has no "LICENSE" asset. The downloadedBytes sum uses the
   * larger of the final file and its ".part" file; for example, a 100-byte asset with 40 bytes in
   * ".part" counts as 40.
   */
  override fun status(): JSONObject =
    JSONObject()
      .put("supported", true)
      .put("model", model)
      .put("label", preset.label)
      .put("preset", preset.speaker)
      .put("license", "BigScience Open RAIL-M (weights); MIT (pipeline code)")
      .put(
        "weightsLicenseUrl",
        "${manifest.baseUrl}/${manifest.assets.first { it.local == "LICENSE" }.remote}",
      )
      .put("licenseUseRestrictions", true)
      .put("experimental", true)
      .put("installed", installed())
      .put("downloadBytes", manifest.bytes)
      // Completed or partial bytes per asset, capped at the asset's size.
      .put("downloadedBytes", manifest.assets.sumOf { minOf(maxOf(File(dir, it.local).length(), File(dir, "${it.local}.part").length()), it.bytes) })
      .put("available", available())
      .put("eligible", eligible())
      .put("maxSpeed", 0)
      .put("benchmark", validation())
      .put("validationRequired", !available())
      .put("sampleRate", SAMPLE_RATE)
      .put("runtimeThreads", THREADS)
      .put("wordTiming", false)
      .put("navigation", "paragraph")
      .put("qualityVerified", false)
      .put("longSessionVerified", false)

  override fun unsupportedLetter(): ((Int) -> Boolean)? {
    if (!installed()) return null
    // If the table cannot be read, null is returned and nothing is cached, so the next call tries
    // again.
    val table = characterTable ?: (runCatching {
      val json = JSONArray(File(dir, "unicode_indexer.json").readText())
      IntArray(json.length()) { json.getInt(it) }
    }.getOrNull()?.also { characterTable = it } ?: return null)
    // A letter is unsupported when any part of its NFKD decomposition has no entry in the model's table.
    return { codePoint ->
      Character.isLetter(codePoint) &&
        Normalizer.normalize(String(Character.toChars(codePoint)), Normalizer.Form.NFKD)
          .any { it.code >= table.size || table[it.code] < 0 }
    }
  }

  companion object {
    /**
     * Also checked against the pipeline's own rate and written into every WAV header.
     */
    const val SAMPLE_RATE = 44100
    const val STEPS = 5
    const val SEED = 20261003L
    const val THREADS = 4
    private const val SYNTHESIS_DEADLINE_SECONDS = 180L
    // Part of the validation identity: bumping it invalidates stored validations
    // and cached audio identities.
    const val PIPELINE_VERSION = 2
  }
}
