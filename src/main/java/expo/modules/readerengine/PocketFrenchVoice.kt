/*
 * Turns French text into 16-bit mono WAV files through a pipeline that is opened lazily over
 * downloaded assets. The voice counts as installed when a marker file holds the manifest revision
 * and every asset has its exact size; before the pipeline is first used, each asset's SHA-256 is
 * checked. It counts as available only when benchmark() has stored a validation record whose
 * identity matches the current model, revision, pipeline version, seed and thread count.
 * Cancellation uses an epoch counter: each operation captures the epoch when it starts and throws
 * once cancelSynthesis() has bumped it. Synthesis, benchmark, warm and release share the instance
 * lock, so the pipeline and the verification flag change one call at a time.
 */
package expo.modules.readerengine

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Experimental French neural voice: Pocket TTS weights with the Estelle preset, run through
 * [PocketFrenchPipeline].
 */
internal class PocketFrenchVoice(private val context: Context) : EnhancedVoice {
    private val model = "pocket-onnx-fr-estelle"
    private val manifest = PocketFrenchAssets.manifest
    private val dir = File(context.filesDir, "voices/$model")
    private val prefs: SharedPreferences = context.getSharedPreferences("pocket-onnx:$model", Context.MODE_PRIVATE)
    /**
     * Bumped by cancelSynthesis(); any work holding an older value throws CancellationException at
     * its next checkpoint.
     */
    private val cancellationEpoch = AtomicLong()
    @Volatile private var downloadAttempt: DownloadAttempt? = null
    @Volatile private var runtime: PocketFrenchPipeline? = null
    /**
     * Set once every asset digest has matched; release() clears it, so the next runtime() call
     * hashes all assets again.
     */
    private var verified = false
    /**
     * Epoch of the latest runtime() call, read by the pipeline's callback at check time, so a
     * reused pipeline checks against the current operation rather than the one that created it.
     */
    private var activeEpoch = 0L
    /**
     * Snapshot of the stored asset generation, compared in runtime() to detect assets replaced
     * under an open pipeline.
     */
    private var assetGeneration = prefs.getString("assetsGeneration", "").orEmpty()

    private fun checkAttempt(epoch: Long) {
        if (epoch != cancellationEpoch.get()) throw CancellationException("Pocket French work cancelled.")
    }

    /**
     * Adds a number-handling tag on top of the validation identity, so cached audio changes
     * whenever any validated component does, while validation itself ignores the tag.
     */
    override fun cacheIdentity(): String = validationIdentity() + "|french-numbers:1"

    private fun validationIdentity(): String =
        "$model|${manifest.revision}|pipeline:$PIPELINE_VERSION|seed:${PocketFrenchPipeline.SEED}|cpu:$THREADS"

    /**
     * Checks sizes only, with no hashing; a missing marker makes readText throw, which runCatching
     * turns into false.
     */
    fun installed(): Boolean = runCatching {
        File(dir, "verified").readText() == manifest.revision && manifest.assets.all {
            File(dir, it.local).length() == it.bytes
        }
    }.getOrDefault(false)

    /**
     * The generation check runs first, so a stale pipeline is closed before installation is
     * judged. A digest mismatch closes the pipeline, deletes the marker and drops the stored
     * validation, so installed() and available() then return false.
     */
    private fun runtime(epoch: Long): PocketFrenchPipeline {
        checkAttempt(epoch)
        // Drop the open pipeline when the assets were replaced since it was loaded.
        val current = prefs.getString("assetsGeneration", "").orEmpty()
        if (current != assetGeneration) {
            release()
            assetGeneration = current
        }
        if (!installed()) error("Download $LABEL first.")
        if (!verified) {
            for (asset in manifest.assets) {
                if (digest(File(dir, asset.local), epoch) != asset.sha256) {
                    release(); File(dir, "verified").delete(); prefs.edit().remove("benchmark").apply()
                    error("Pocket French asset was modified; download it again.")
                }
            }
            checkAttempt(epoch)
            verified = true
        }
        activeEpoch = epoch
        // The pipeline is built once and reused until release() clears it.
        return runtime ?: PocketFrenchPipeline(dir, THREADS) { checkAttempt(activeEpoch) }.also { runtime = it }
    }

    override fun eligible(): Boolean = false
    override fun maxSpeed(): Double = 0.0

    /**
     * A change to revision, pipeline version, seed or thread count alters the identity, so the old
     * record yields null and the voice becomes unavailable until benchmark() runs again.
     */
    private fun validation(): JSONObject? {
        val raw = prefs.getString("benchmark", null) ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
            ?.takeIf { it.optBoolean("fullPipelineValidated") && it.optString("validationIdentity") == validationIdentity() }
    }
    override fun available(): Boolean = installed() && validation() != null

    override fun speaks(language: String): Boolean = SpeechLanguage.base(language) == "fr" && available()

    override fun status(): JSONObject {
        val status = JSONObject().put("supported", true).put("model", model)
            .put("label", LABEL).put("preset", "Estelle").put("language", "fr")
            .put("license", "CC-BY-4.0 (weights, Kyutai); CC0 (Estelle voice); MIT (pipeline)")
            .put("weightsLicenseUrl", "https://creativecommons.org/licenses/by/4.0/")
            .put("licenseUseRestrictions", true)
            .put("voiceAttribution", "Pocket TTS by Kyutai, CC-BY-4.0; Estelle voice, CC0")
            .put("experimental", true).put("installed", installed()).put("downloadBytes", manifest.bytes)
        // Partial downloads count through their .part files, capped at each asset's size.
        val downloaded = manifest.assets.sumOf { asset ->
            maxOf(File(dir, asset.local).length(), File(dir, "${asset.local}.part").length()).coerceAtMost(asset.bytes)
        }
        return status.put("downloadedBytes", downloaded).put("available", available()).put("eligible", false)
            .put("maxSpeed", 0).put("benchmark", validation()).put("validationRequired", !available())
            .put("sampleRate", SAMPLE_RATE).put("runtimeThreads", THREADS).put("preparationRequired", true)
            .put("wordTiming", false).put("navigation", "paragraph").put("qualityVerified", false)
            .put("longSessionVerified", false)
    }

    override fun remove() {
        // The epoch is bumped before taking the lock, so a running synthesis aborts at its next
        // checkpoint. commit() clears the preferences before this method returns.
        cancelSynthesis(); synchronized(this) { release(); dir.deleteRecursively(); prefs.edit().clear().commit() }
    }
    /**
     * Example: a realTimeFactor of 0.5 and 120 chars gives 0.5 × 10 × 1.5 + 3 = 10.5 seconds;
     * without a valid record the estimate is infinite.
     */
    override fun estimatedGenerationSeconds(chars: Int): Double =
        validation()?.let { it.optDouble("realTimeFactor", 1.0) * (chars / 12.0) * 1.5 + 3.0 } ?: Double.POSITIVE_INFINITY

    override fun benchmark(): JSONObject = synchronized(this) {
        val output = File(context.cacheDir, "$model-validation.wav")
        try {
            // A run cancelled during synthesis must not be persisted as validation.
            val epoch = cancellationEpoch.get()
            val startedAt = SystemClock.elapsedRealtime()
            synthesize("Un lecteur de documents doit préserver le sens du texte original.\n\nLa Loi constitutionnelle de 1867 fait partie de la Constitution du Canada.", output)
            checkAttempt(epoch)
            // The audio length must be positive because it is the divisor of realTimeFactor.
            val audio = WavSilence.duration(output).takeIf { it > 0L } ?: throw IllegalStateException("Check failed.")
            val generation = SystemClock.elapsedRealtime() - startedAt
            // For example, 6000 ms of generation for 4000 ms of audio stores a realTimeFactor of
            // 1.5.
            JSONObject().put("model", model).put("revision", manifest.revision)
                .put("cacheIdentity", cacheIdentity()).put("validationIdentity", validationIdentity())
                .put("fullPipelineValidated", true).put("pipelineVersion", PIPELINE_VERSION).put("threads", THREADS)
                .put("sampleRate", SAMPLE_RATE).put("preset", "Estelle")
                .put("generationMs", generation).put("audioMs", audio)
                .put("realTimeFactor", generation.toDouble() / audio)
                .put("qualityVerified", false).put("longSessionVerified", false).put("experimental", true)
                .also {
                    // commit() rather than apply() makes a failed write throw instead of returning
                    // a record that was never stored.
                    if (!prefs.edit().putString("benchmark", it.toString()).commit()) {
                        throw IllegalStateException("Could not persist Pocket French validation.")
                    }
                }
        } finally { output.delete() }
    }

    override fun download(attempt: DownloadAttempt): String {
        // The attempt is published so cancelDownload() can reach it; the finally block clears it
        // only if no newer attempt has replaced it.
        attempt.check(); downloadAttempt = attempt
        return try { NeuralAssetDownloader.download(context, model, attempt); status().toString() }
        finally { if (downloadAttempt === attempt) downloadAttempt = null; attempt.unbind() }
    }

    override fun cancelDownload() { downloadAttempt?.cancel() }

    override fun cancelSynthesis() { cancellationEpoch.incrementAndGet() }

    override fun synthesize(text: String, file: File): Int = synchronized(this) {
        val epoch = cancellationEpoch.get()
        // Cancels the attempt if synthesis outlives the deadline.
        val watchdog = OnnxSessions.schedule(SYNTHESIS_DEADLINE_SECONDS) { cancelSynthesis() }
        try {
            // A NeuralInputException is rethrown unchanged ahead of the general case; any other
            // IllegalArgumentException from the pipeline is reported as unsupported input.
            val samples = try { runtime(epoch).synthesize(text) } catch (e: NeuralInputException) { throw e } catch (e: IllegalArgumentException) { throw NeuralInputException("Pocket French input is unsupported: ${e.message}", e) }
            checkAttempt(epoch)
            // 14,400,000 samples at 24,000 Hz is 600 seconds of audio.
            if (samples.isEmpty() || samples.size > 14_400_000) {
                throw IllegalStateException("Pocket French generated empty or oversized audio.")
            }
            var energy = 0.0
            // The 44-byte header describes mono 16-bit PCM with a byte rate of SAMPLE_RATE × 2 and
            // a block align of 2. For 24,000 samples the data size is 48,000 bytes and the RIFF
            // size is 48,036.
            FileOutputStream(file).use { stream ->
                stream.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                    .put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray())
                    .putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                    .putShort(2).putShort(16).put("data".toByteArray()).putInt(samples.size * 2).array())
                // 16,384 bytes hold 8,192 samples, flushed to the stream whenever the buffer
                // fills.
                val bytes = ByteBuffer.allocate(16384).order(ByteOrder.LITTLE_ENDIAN)
                var transferred = 0
                // The cancellation check fires at samples 0, 8192, 16384 and so on.
                for (sample in samples) {
                    // Periodic checkpoints keep cancellation latency bounded for long audio.
                    if (transferred++ and 8191 == 0) checkAttempt(epoch)
                    if (!sample.isFinite()) throw IllegalStateException("Pocket French generated non-finite audio.")
                    energy += sample.toDouble() * sample.toDouble()
                    // Clamps to [-1, 1] and scales by 32767, truncating toward zero; 0.5 becomes
                    // 16383.
                    bytes.putShort((sample.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort())
                    if (!bytes.hasRemaining()) {
                        stream.write(bytes.array())
                        bytes.clear()
                    }
                }
                // Writes the partly filled tail of the buffer.
                if (bytes.position() > 0) stream.write(bytes.array(), 0, bytes.position())
                // Mean-square energy is tested only after the file is written; the catch block
                // below then deletes the file.
                if (energy / samples.size <= 1.0e-10) throw IllegalStateException("Pocket French generated silent audio.")
            }
            checkAttempt(epoch)
        } catch (e: Exception) {
            // A failed attempt removes its partial file; cancellation takes precedence over the error.
            file.delete(); checkAttempt(epoch); throw e
        } finally {
            // Passing false lets a deadline callback that is already running finish without being
            // interrupted.
            watchdog.cancel(false)
        }
        // The sample rate is returned so callers can interpret the written file.
        SAMPLE_RATE
    }

    @Synchronized
    override fun warm() { runtime(cancellationEpoch.get()) }

    @Synchronized
    override fun release() { try { runtime?.close() } finally { runtime = null; verified = false } }

    /**
     * The epoch is checked before each 64 KiB read, so a cancel stops hashing of large assets
     * early.
     */
    private fun digest(file: File, epoch: Long): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                checkAttempt(epoch)
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase two-digit hex per byte gives a 64-character string, compared directly against
        // the manifest's sha256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val PIPELINE_VERSION = 1
        const val THREADS = 2
        const val SAMPLE_RATE = 24_000
        private const val SYNTHESIS_DEADLINE_SECONDS = 180L
        const val LABEL = "Pocket · Estelle · Français · Experimental"
    }
}
