/*
 * Turns text into 16-bit mono WAV files with an ONNX Runtime session, and tunes and benchmarks how
 * that session runs. The phonemizer's output is split at spaces into windows of phoneme
 * characters. Each window becomes token ids and is run with a style vector taken from the voice
 * file, and the float output is appended as PCM after a 44-byte header placeholder. runtime()
 * builds and caches the session, voice, vocabulary and phonemizer, hashing the assets once per
 * process, and drops them when the asset generation or the requested configuration changes. Tuning
 * comes from shared preferences unless testingConfig overrides it, and a shared cancellation epoch
 * lets another thread abort work.
 */
package expo.modules.readerengine

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class KokoroOnnxVoice(
	private val context: Context,
	private val modelId: String = MODEL,
) : EnhancedVoice {
	/**
	 * REVISION must equal the contents of the "verified" marker file. A stored benchmark whose
	 * benchmarkVersion differs from BENCHMARK_VERSION makes maxSpeed return 0. FRONTEND_VERSION is
	 * folded into cacheIdentity.
	 */
	companion object {
		const val MODEL = "kokoro-82m-v1-quantized-en-heart"
		const val REVISION = "1939ad2a8e416c0acfeecc08a694d14ef25f2231"
		const val MODEL_SHA = "fbae9257e1e05ffc727e951ef9b9c98418e6d79f1c9b6b13bd59f5c9028a1478"
		const val VOICE_SHA = "d583ccff3cdca2f7fae535cb998ac07e9fcb90f09737b9a41fa2734ec44a8f0b"
		const val DOWNLOAD_BYTES = 92883356L
		private const val BENCHMARK_VERSION = 3
		private const val FRONTEND_VERSION = 9
		private const val RUN_DEADLINE_SECONDS = 90L
	}

	/**
	 * A snapshot of the four tuning values; runtime compares it by data-class equality to decide
	 * whether cached state must be released.
	 */
	data class Configuration(
		val threads: Int,
		val span: Int,
		val provider: String,
		val kernel: String,
	)

	/**
	 * Construction throws IllegalArgumentException for a model id with no preset.
	 */
	private val preset = KokoroVoicePresets.find(modelId) ?: throw IllegalArgumentException("Unknown Kokoro voice.")
	/**
	 * Replaced whole with a copy, so a reader sees either the old map or the new one, never a
	 * half-updated one.
	 */
	@Volatile private var pronunciationRules = emptyMap<String, String>()
	private val assets = NeuralModelAssets.forModel(modelId).assets
	private val dir = File(context.filesDir, "voices/$modelId")
	private val prefs = context.getSharedPreferences(preset.preferencesName, Context.MODE_PRIVATE)
	private var session: OrtSession? = null
	@Volatile private var activeRun: OnnxSessions.Run? = null
	private var voice = FloatArray(0)
	private var vocab = mapOf<Char, Long>()
	private var frontend: EnglishPhonemizer? = null
	@Volatile private var downloadAttempt: DownloadAttempt? = null
	@Volatile private var testingConfig: Configuration? = null
	/**
	 * Set only at the end of a successful runtime() and cleared by release(), so a non-null value
	 * means the cached session matches it.
	 */
	private var loadedConfiguration: Configuration? = null
	private var verifiedThisProcess = false
	/**
	 * Each operation records this value when it starts; any later increment makes checkAttempt
	 * throw for that operation.
	 */
	private val cancellationEpoch = AtomicLong()
	private var lastStages = JSONObject()
	/**
	 * Last seen "assetsGeneration" preference; refreshAssetGeneration releases everything cached
	 * when the stored value moves on.
	 */
	private var assetGeneration = prefs.getString("assetsGeneration", "") ?: ""

	override fun available(): Boolean = installed()

	override fun unsupportedLetter(): (Int) -> Boolean = EnglishPhonemizer.Companion::foreignLetter

	override fun configurePronunciations(rules: Map<String, String>) {
		pronunciationRules = rules.toMap()
	}

	/**
	 * The finally block drops the voice, vocabulary and phonemizer even if closing the session
	 * throws. Clearing loadedConfiguration forces the next runtime() to reload them.
	 */
	@Synchronized override fun release() {
		try {
			releaseIdle()
		} finally {
			frontend = null
			voice = FloatArray(0)
			vocab = emptyMap()
			loadedConfiguration = null
		}
	}

	@Synchronized internal fun refreshAssetGeneration() {
		val current = prefs.getString("assetsGeneration", "") ?: ""
		if (assetGeneration != current) {
			release()
			assetGeneration = current
		}
	}

	/**
	 * Not synchronized, so it can run while synthesize holds the lock. The epoch is bumped before
	 * terminating, so the catch in synthesize sees the new epoch and reports a cancellation
	 * instead of the run's own error.
	 */
	override fun cancelSynthesis() {
		cancellationEpoch.incrementAndGet()
		activeRun?.terminate()
	}

	private fun checkAttempt(attempt: Long) {
		if (attempt != cancellationEpoch.get()) throw CancellationException("Neural work cancelled.")
	}

	/**
	 * Keeps the voice, vocabulary and phonemizer. Resetting verifiedThisProcess makes the next
	 * runtime() rehash every asset before building a new session.
	 */
	@Synchronized override fun releaseIdle() {
		try {
			session?.close()
		} finally {
			session = null
			verifiedThisProcess = false
		}
	}

	/**
	 * Also deletes the derived float-kernel model in the cache dir, and clears every preference,
	 * including tuning and the stored benchmark.
	 */
	@Synchronized override fun remove() {
		release()
		dir.deleteRecursively()
		File(context.cacheDir, "kokoro-float-accumulation-v1.onnx").delete()
		verifiedThisProcess = false
		prefs.edit().clear().apply()
	}

	override fun cancelDownload() = downloadAttempt?.cancel() ?: Unit
	/**
	 * The attempt is checked before it is registered. The identity test in finally leaves a newer
	 * attempt registered by another call in place.
	 */
	override fun download(attempt: DownloadAttempt): String {
		attempt.check()
		downloadAttempt = attempt
		try {
			NeuralAssetDownloader.download(context, modelId, attempt)
			return status().toString()
		} finally {
			if (downloadAttempt === attempt) downloadAttempt = null
			attempt.unbind()
		}
	}

	/**
	 * Streams the file in 64 KiB chunks and returns lowercase hex, two characters per byte (64
	 * characters for SHA-256).
	 */
	private fun digest(file: File): String {
		val digest = java.security.MessageDigest.getInstance("SHA-256")
		file.inputStream().use { input ->
			val buffer = ByteArray(65_536)
			while (true) {
				val count = input.read(buffer)
				if (count < 0) break
				digest.update(buffer, 0, count)
			}
		}
		return digest.digest().joinToString(separator = "") { "%02x".format(it) }
	}

	/**
	 * A cheap check: the marker must match REVISION and each asset's length must equal its
	 * expected byte count. Nothing is hashed here.
	 */
	private fun installed(): Boolean =
		File(dir, "verified").readTextOrNull() == REVISION &&
			assets.all { File(dir, it.local).length() == it.bytes }

	/**
	 * For each asset, downloadedBytes takes the larger of the finished file and its ".part" file,
	 * so progress includes partial downloads. needsBenchmarkAfterUpdate is true only when a
	 * benchmark is stored and its version differs.
	 */
	override fun status() = JSONObject()
		.put("supported", true)
		.put("installed", installed())
		.put("downloadBytes", DOWNLOAD_BYTES)
		.put(
			"downloadedBytes",
			assets.sumOf { asset ->
				maxOf(File(dir, asset.local).length(), File(dir, asset.local + ".part").length())
			},
		)
		.put("label", preset.label)
		.put("license", "Apache-2.0; frontend Apache-2.0 and BSD-3-Clause")
		.put("benchmark", prefs.getString("benchmark", null)?.let(::JSONObject))
		.put("available", available())
		.put("eligible", eligible())
		.put("maxSpeed", maxSpeed())
		.put(
			"needsBenchmarkAfterUpdate",
			prefs.getString("benchmark", null)?.let { JSONObject(it).optInt("benchmarkVersion") != BENCHMARK_VERSION } ?: false,
		)

	private fun File.readTextOrNull(): String? = if (exists()) readText() else null

	/**
	 * Defaults to 2 and is clamped to 1..8; for example, a stored 12 becomes 8.
	 */
	private fun threads(): Int {
		return (testingConfig?.threads ?: prefs.getInt("threads", 2)).coerceIn(1, 8)
	}

	private fun spanLimit(): Int {
		return (testingConfig?.span ?: prefs.getInt("spanLimit", 500)).coerceIn(128, 500)
	}

	/**
	 * Any value other than "xnnpack", including "nnapi" or null, resolves to "cpu".
	 */
	private fun provider(): String = (testingConfig?.provider ?: prefs.getString("provider", "cpu"))?.takeIf { it == "xnnpack" } ?: "cpu"

	/**
	 * Not validated here; runtime treats every value other than "float" as the original model
	 * file.
	 */
	private fun kernel(): String = testingConfig?.kernel ?: prefs.getString("kernel", "integer") ?: "integer"

	/**
	 * Built from every setting that affects output. The rules are sorted first, so the same rules
	 * in a different order give the same identity.
	 */
	override fun cacheIdentity(): String {
		return "$modelId|$FRONTEND_VERSION|style:1|${spanLimit()}|${threads()}|${provider()}|${kernel()}|${pronunciationRules.toSortedMap()}"
	}

	/**
	 * Cuts at the last space at or before index spanLimit-1 and drops that space. With limit 128,
	 * a 300-character string with its last qualifying space at 120 yields 0..119, then continues
	 * from 121. It fails when there is no space, or only one at index 0. A blank remainder is
	 * dropped, so blank input gives an empty list.
	 */
	private fun windows(phonemes: String): List<String> {
		val result = mutableListOf<String>()
		var rest = phonemes
		while (rest.length > spanLimit()) {
			val split = rest.lastIndexOf(' ', spanLimit() - 1)
			if (split <= 0) error("Neural pronunciation span too long.")
			result += rest.substring(0, split)
			rest = rest.substring(split + 1)
		}
		if (rest.isNotBlank()) result += rest
		return result
	}

	/**
	 * Steps run in a fixed order: generation check, configuration check, size check, one hash pass
	 * per process, then the session, then the voice assets. Each failure path calls release() so
	 * partly loaded state is not reused.
	 */
	private fun runtime(): OrtSession {
		refreshAssetGeneration()
		val requested = Configuration(threads(), spanLimit(), provider(), kernel())
		if (loadedConfiguration != null && loadedConfiguration != requested) release()
		val isInstalled =
			try {
				installed()
			} catch (error: Exception) {
				release()
				throw error
			}
		if (!isInstalled) {
			release()
			error("Download the offline voice first.")
		}
		// When a hash mismatches, the marker is deleted so installed() stays false until the voice
		// is downloaded again.
		if (!verifiedThisProcess) {
			val intact =
				try {
					assets.all { asset -> digest(File(dir, asset.local)) == asset.sha256 }
				} catch (error: Exception) {
					release()
					throw error
				}
			if (!intact) {
				release()
				File(dir, "verified").delete()
				error("The offline voice was modified; download it again.")
			}
			verifiedThisProcess = true
		}
		if (session == null) {
			// The float kernel uses a converted copy in the cache dir and reuses it only if its
			// digest matches. Otherwise the model is converted into a staging file, which must
			// report exactly 87 replacements and match the digest before it is renamed into place.
			// After a successful rename, the delete in finally finds nothing to remove.
			val modelFile = if (kernel() == "float") {
				val optimized = File(context.cacheDir, "kokoro-float-accumulation-v1.onnx")
				if (!optimized.exists() || digest(optimized) != "2b72dfff655502d63efade0f1e534282abfa6d9e4343ada33aa21e9aa2edc030") {
					val staging = File(context.cacheDir, "kokoro-float-accumulation-v1.part")
					try {
						val replacements = NeuralModelOptimizer.convert(File(dir, "model.onnx"), staging)
						check(replacements == 87)
						check(digest(staging) == "2b72dfff655502d63efade0f1e534282abfa6d9e4343ada33aa21e9aa2edc030") {
							"Optimized model integrity check failed."
						}
						check(staging.renameTo(optimized))
					} finally {
						staging.delete()
					}
				}
				optimized
			} else File(dir, "model.onnx")
			session = OnnxSessions.create(modelFile.path, threads(), provider() == "xnnpack")
		}
		// A null frontend marks the voice, vocabulary and phonemizer as unloaded; all three are
		// loaded together.
		if (frontend == null) {
			try {
				// voice.bin is read as little-endian 32-bit floats; for example, 1024 bytes give
				// 256 values.
				voice = File(dir, "voice.bin").readBytes().let { bytes ->
					ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().let { values ->
						FloatArray(values.remaining()).also(values::get)
					}
				}
				val table = JSONObject(context.assets.open("neural/vocab.json").bufferedReader().use { it.readText() })
				// Each vocabulary key is reduced to its first character and mapped to its id.
				vocab = table.keys()
					.asSequence()
					.associateBy({ it[0] }, { key -> table.getLong(key) })
				frontend = EnglishPhonemizer(context)
			} catch (error: Exception) {
				release()
				throw error
			}
		}
		loadedConfiguration = requested
		return session!!
	}

	/**
	 * Returns the sample rate, 24000. The stage timings are left in lastStages for benchmark and
	 * runProfile to read.
	 */
	@Synchronized override fun synthesize(text: String, file: File): Int {
		// The epoch is captured before runtime(), so a cancellation that arrives during loading is
		// still caught.
		val attempt = cancellationEpoch.get()
		val initStart = android.os.SystemClock.elapsedRealtime()
		val initializedSession = runtime()
		val env = OrtEnvironment.getEnvironment()
		checkAttempt(attempt)
		val initMs = android.os.SystemClock.elapsedRealtime() - initStart
		val frontendStart = android.os.SystemClock.elapsedRealtime()
		val phonemes = frontend!!.phonemes(text, pronunciationRules)
		val spans = windows(phonemes)
		val frontendMs = android.os.SystemClock.elapsedRealtime() - frontendStart
		var samples = 0
		val writeStart = android.os.SystemClock.elapsedRealtime()
		var measuredInferenceMs = 0L
		FileOutputStream(file).use { out ->
			// Placeholder for the WAV header, rewritten once the sample count is known.
			out.write(ByteArray(44))
			for (span in spans) {
				checkAttempt(attempt)
				// Token ids padded with 0 on both ends.
				val tokens = LongArray(span.length + 2)
				span.forEachIndexed { index, letter ->
					tokens[index + 1] = vocab[letter] ?: error("Unsupported neural phoneme.")
				}
				val style = KokoroStyle.select(voice, span.length)
				OnnxTensor.createTensor(env, LongBuffer.wrap(tokens), longArrayOf(1, tokens.size.toLong())).use { input ->
					OnnxTensor.createTensor(env, FloatBuffer.wrap(style), longArrayOf(1, 256)).use { styleInput ->
						OnnxTensor.createTensor(env, FloatBuffer.wrap(floatArrayOf(1f)), longArrayOf(1)).use { speed ->
							val inputName = if (initializedSession.inputNames.contains("input_ids")) "input_ids" else "tokens"
							val inferenceStart = android.os.SystemClock.elapsedRealtime()
							val run = OnnxSessions.Run(RUN_DEADLINE_SECONDS)
							// Published so cancelSynthesis on another thread can terminate this
							// run; it is cleared in finally.
							activeRun = run
							try {
								checkAttempt(attempt)
								initializedSession.run(mapOf(
									inputName to input,
									"style" to styleInput,
									"speed" to speed,
								), run.options).use { result ->
									measuredInferenceMs += android.os.SystemClock.elapsedRealtime() - inferenceStart
								// Each value is clamped to [-1, 1], scaled by 32767 and truncated;
								// for example, 0.5 becomes 16383. A NaN or infinite value aborts
								// synthesis.
								val floats = (result[0] as OnnxTensor).floatBuffer
								val bytes = ByteBuffer.allocate(floats.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN)
								while (floats.hasRemaining()) {
									val value = floats.get()
									check(value.isFinite()) { "The offline voice generated invalid audio." }
									bytes.putShort((value.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort())
								}
									samples += bytes.capacity() / 2
									out.write(bytes.array())
								}
							} catch (error: Exception) {
								// If the epoch changed, this throws CancellationException and
								// hides the error caused by terminate().
								checkAttempt(attempt)
								throw error
							} finally {
								activeRun = null
								run.close()
							}
						}
					}
				}
			}
			check(samples > 0) { "The offline voice generated no audio." }
			// The header fields are PCM format 1, 1 channel, 24000 Hz, a byte rate of 48000 (24000
			// samples at 2 bytes each), block align 2 and 16 bits. For 24000 samples, data size is
			// 48000 and the RIFF size is 48036.
			val size = samples * 2
			val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
			header.put("RIFF".toByteArray()).putInt(size + 36).put("WAVEfmt ".toByteArray()).putInt(16)
				.putShort(1).putShort(1).putInt(24_000).putInt(48_000).putShort(2).putShort(16)
				.put("data".toByteArray()).putInt(size)
			// Seeks the underlying channel back to the start so the header overwrites the 44-byte
			// placeholder.
			out.channel.position(0)
			out.write(header.array())
		}
		// audioWriteAndTensorMs is the wall time of the write loop minus inference time, floored
		// at 0.
		lastStages = JSONObject()
			.put("initializationMs", initMs)
			.put("frontendMs", frontendMs)
			.put("inferenceMs", measuredInferenceMs)
			.put("audioWriteAndTensorMs", (android.os.SystemClock.elapsedRealtime() - writeStart - measuredInferenceMs).coerceAtLeast(0))
			.put("spans", spans.size)
		return 24_000
	}

	/**
	 * Synthesizes three short passages and one long passage, each timed from the start of the
	 * call, and keeps the worst ratio of elapsed time to WavSilence.duration. cold records whether
	 * a session had to be built.
	 */
	@Synchronized override fun benchmark(): JSONObject {
		val attempt = cancellationEpoch.get()
		val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
		val cold = session == null
		val initStart = android.os.SystemClock.elapsedRealtime()
		runtime()
		val coldInitMs = android.os.SystemClock.elapsedRealtime() - initStart
		val passages =
			listOf(
				"Document readers should preserve the meaning of the original material. Clear navigation makes listening easier.",
				"The congestion window governs the number of unacknowledged bytes in flight. A multiplicative decrease reduces the sending rate after packet loss.",
				"We next describe the experiment and compare the resulting measurements with our earlier observations.",
				("Document readers preserve the meaning of the original material. Clear navigation makes listening easier. " +
					"The congestion window governs the number of unacknowledged bytes in flight. A multiplicative decrease reduces the sending rate after packet loss. " +
					"We next describe the experiment and compare the measurements with earlier observations. ").repeat(2),
			)
		var worst = 0.0
		var generation = 0L
		var audio = 0L
		val stages = JSONArray()
		val wav = File(context.cacheDir, "neural-benchmark.wav")
		try {
			for (passage in passages) {
				checkAttempt(attempt)
				val start = android.os.SystemClock.elapsedRealtime()
				synthesize(passage, wav)
				val elapsed = android.os.SystemClock.elapsedRealtime() - start
				val seconds = WavSilence.duration(wav)
				check(seconds > 0)
				worst = maxOf(worst, elapsed.toDouble() / seconds)
				stages.put(JSONObject(lastStages.toString()).put("audioMs", seconds).put("generationMs", elapsed))
				generation += elapsed
				audio += seconds
			}
		} finally {
			wav.delete()
		}
		// Averages over the totals; maxOf(1) avoids dividing by zero.
		val average = generation.toDouble() / maxOf(1L, audio)
		// passed1xThroughput requires a worst ratio below 0.8. sustainableSpeed is 0.8 / worst;
		// for example, a worst of 0.2 gives 4.0. The 3x and 5x thresholds are 0.8/3 (about 0.267)
		// and 0.16 (0.8/5).
		val result =
			JSONObject()
				.put("device", Build.MODEL)
				.put("android", Build.VERSION.RELEASE)
				.put("model", modelId)
				.put("frontendVersion", FRONTEND_VERSION)
				.put("benchmarkVersion", BENCHMARK_VERSION)
				.put("coldInit", cold)
				.put("initMs", coldInitMs)
				.put("generationMs", generation)
				.put("audioMs", audio)
				.put("kernel", kernel())
				.put("provider", provider())
				.put("threads", threads())
				.put("spanLimit", spanLimit())
				.put("stages", stages)
				.put("textChars", passages.sumOf { it.length })
				.put("passed1xThroughput", worst < 0.8)
				.put("realTimeFactor", average)
				.put("worstChunkRealTimeFactor", worst)
				.put("sustainableSpeed", 0.8 / maxOf(.001, worst))
				.put("passed3xThroughput", worst < 0.8 / 3)
				.put("passed5xThroughput", worst < .16)
				.put("nativeHeapBytes", Debug.getNativeHeapAllocatedSize())
				.put("thermalStatus", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) power.currentThermalStatus else -1)
				.put("longSessionVerified", false)
		// Not saved while testingConfig is set, so profiling runs cannot overwrite the stored
		// benchmark; runProfile saves its own validation result.
		if (testingConfig == null) prefs.edit().putString("benchmark", result.toString()).apply()
		return result
	}

	@Synchronized override fun profile(): JSONObject = runProfile(comparisonOnly = false)

	/**
	 * commit() writes synchronously, so the reset values are already stored when runProfile reads
	 * its fallback tuning.
	 */
	@Synchronized override fun compareKernel(): JSONObject {
		// Tuning saved for the nnapi provider is reset to the CPU baseline first.
		if (prefs.getString("provider", "cpu") == "nnapi") {
			release()
			prefs.edit()
				.putInt("threads", 2)
				.putInt("spanLimit", 500)
				.putString("provider", "cpu")
				.putString("kernel", "integer")
				.remove("benchmark")
				.commit()
		}
		return runProfile(comparisonOnly = true)
	}

	/**
	 * Restores the default tuning and then benchmarks it, so maxSpeed reflects the defaults.
	 */
	@Synchronized override fun resetTuning(): JSONObject {
		release()
		prefs.edit()
			.putInt("threads", 2)
			.putInt("spanLimit", 500)
			.putString("provider", "cpu")
			.putString("kernel", "integer")
			.remove("benchmark")
			.apply()
		return benchmark()
	}

	/**
	 * Runs each candidate under testingConfig with a warmup and then a timed passage, picks the
	 * lowest ratio, validates it with benchmark(), and falls back if validation fails. The
	 * fallback keeps the current tuning only when a stored benchmark passed 1x and maxSpeed is at
	 * least 1; otherwise it is the CPU baseline. If every candidate fails, the best values stay
	 * equal to the fallback.
	 */
	private fun runProfile(comparisonOnly: Boolean): JSONObject {
		val attempt = cancellationEpoch.get()
		if (!installed()) {
			error("Download the offline voice first.")
		}
		val candidates = JSONArray()
		val validated = prefs.getString("benchmark", null)?.let(::JSONObject)
		val preserveTuning = validated?.optBoolean("passed1xThroughput") == true &&
			maxSpeed() >= 1.0
		val fallbackThreads = if (preserveTuning) threads() else 2
		val fallbackSpan = if (preserveTuning) spanLimit() else 500
		val fallbackProvider = if (preserveTuning) provider() else "cpu"
		val fallbackKernel = if (preserveTuning) kernel() else "integer"
		val passage =
			("Document readers preserve the meaning of the original material. " +
				"Clear navigation makes listening easier. " +
				"The congestion window governs the number of unacknowledged bytes in flight. " +
				"A multiplicative decrease reduces the sending rate after packet loss. " +
				"We next describe the experiment and compare the measurements with earlier observations. ").repeat(2)
		val output = File(context.cacheDir, "neural-profile.wav")
		var best = Double.POSITIVE_INFINITY
		var bestThreads = fallbackThreads
		var bestSpan = fallbackSpan
		var bestKernel = fallbackKernel
		var bestProvider = fallbackProvider
		// Candidates are (provider, threads, span limit) paired with a kernel.
		val candidateSet =
			if (!comparisonOnly) {
				listOf(
					Triple("cpu", 1, 250),
					Triple("cpu", 2, 128),
					Triple("cpu", 2, 250),
					Triple("cpu", 2, 500),
					Triple("cpu", 4, 250),
					Triple("cpu", 6, 250),
					Triple("cpu", 8, 250),
					Triple("xnnpack", 2, 250),
					Triple("xnnpack", 4, 250),
				).map { it to "integer" } +
					listOf(
						Triple("cpu", 2, 250) to "float",
						Triple("cpu", 4, 250) to "float",
						Triple("xnnpack", 2, 250) to "float",
					)
			} else {
				listOf(
					Triple("cpu", 2, 500) to "integer",
					Triple("cpu", 2, 500) to "float",
				)
			}
		try {
			for ((candidate, candidateKernel) in candidateSet) {
				checkAttempt(attempt)
				val candidateProvider = candidate.first
				val candidateThreads = candidate.second
				val candidateSpan = candidate.third
				writeProfileProgress(
					JSONObject()
						.put("device", Build.MODEL)
						.put("status", "running")
						.put("kernelOnly", comparisonOnly)
						.put("active", JSONObject()
							.put("provider", candidateProvider)
							.put("threads", candidateThreads)
							.put("spanLimit", candidateSpan)
							.put("kernel", candidateKernel))
						.put("candidates", candidates),
				)
				// Releasing before each candidate forces the session to be rebuilt with that
				// candidate's settings. The warmup keeps first-run costs out of the timed passage.
				release()
				testingConfig = Configuration(candidateThreads, candidateSpan, candidateProvider, candidateKernel)
				try {
					runtime()
					synthesize("A short warmup passage.", output)
					val start = android.os.SystemClock.elapsedRealtime()
					synthesize(passage, output)
					val elapsed = android.os.SystemClock.elapsedRealtime() - start
					val duration = WavSilence.duration(output)
					check(duration > 0)
					val ratio = elapsed.toDouble() / duration
					val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
					candidates.put(
						JSONObject()
							.put("kernel", candidateKernel)
							.put("provider", candidateProvider)
							.put("thermalStatus", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) power.currentThermalStatus else -1)
							.put("nativeHeapBytes", Debug.getNativeHeapAllocatedSize())
							.put("threads", candidateThreads)
							.put("spanLimit", candidateSpan)
							.put("generationMs", elapsed)
							.put("audioMs", duration)
							.put("realTimeFactor", ratio)
							.put("operatorProfiling", false)
							.put("stages", lastStages)
							.put("operatorTimeUs", JSONObject(emptyMap<String, String>())),
					)
					if (ratio < best) {
						best = ratio
						bestThreads = candidateThreads
						bestSpan = candidateSpan
						bestKernel = candidateKernel
						bestProvider = candidateProvider
					}
				} catch (error: Exception) {
					// Any error that arrives after a cancellation becomes a cancellation here.
					// Other failures are recorded against the candidate, and the loop moves on.
					checkAttempt(attempt)
					if (error is CancellationException) throw error
					candidates.put(JSONObject().put("kernel", candidateKernel).put("provider", candidateProvider).put("threads", candidateThreads).put("spanLimit", candidateSpan).put("error", error.message))
				}
				writeProfileProgress(
					JSONObject()
						.put("device", Build.MODEL)
						.put("status", "running")
						.put("kernelOnly", comparisonOnly)
						.put("candidates", candidates),
				)
			}
		} catch (error: Throwable) {
			// Records whether the profile was cancelled or failed, then rethrows. finally releases
			// the session and deletes the output file on both paths.
			try {
				testingConfig = null
				writeProfileProgress(
					JSONObject()
						.put("device", Build.MODEL)
						.put("status", if (error is CancellationException) "cancelled" else "failed")
						.put("candidates", candidates)
						.put("error", error.message),
				)
				throw error
			} finally {
				release()
				output.delete()
			}
		}
		release()
		output.delete()
		return try {
			checkAttempt(attempt)
			writeProfileProgress(JSONObject().put("device", Build.MODEL).put("status", "validating").put("candidates", candidates))
			testingConfig = Configuration(bestThreads, bestSpan, bestProvider, bestKernel)
			var selectedKernel = bestKernel
			var selectedProvider = bestProvider
			var selectedThreads = bestThreads
			var selectedSpan = bestSpan
			// Runs while testingConfig is set, so benchmark() does not save this result itself.
			var validation = benchmark()
			val accepted = validation.optBoolean("passed1xThroughput")
			if (!accepted) {
				release()
				selectedKernel = fallbackKernel
				selectedProvider = fallbackProvider
				selectedThreads = fallbackThreads
				selectedSpan = fallbackSpan
				testingConfig = Configuration(selectedThreads, selectedSpan, selectedProvider, selectedKernel)
				validation = benchmark()
			}
			val result =
				JSONObject()
					.put("device", Build.MODEL)
					.put("candidates", candidates)
					.put("profiledWinnerThreads", bestThreads)
					.put("profiledWinnerSpanLimit", bestSpan)
					.put("tuningAccepted", accepted)
					.put("selectedKernel", selectedKernel)
					.put("selectedProvider", selectedProvider)
					.put("selectedThreads", selectedThreads)
					.put("selectedSpanLimit", selectedSpan)
					.put("validation", validation)
					.put("note", "Synthetic text, one warmed unprofiled comparison per candidate; ordering and thermal effects remain. Final validation uses three short passages and a long passage. A candidate failing 1x headroom restores a previously validated configuration or the default CPU baseline. Long-session and listening acceptance are separate.")
			// The saved tuning equals the benchmarked configuration, so maxSpeed accepts the
			// stored validation result afterwards.
			prefs.edit()
				.putInt("threads", selectedThreads)
				.putInt("spanLimit", selectedSpan)
				.putString("provider", selectedProvider)
				.putString("kernel", selectedKernel)
				.putString("benchmark", validation.toString())
				.putString("profile", result.toString())
				.commit()
			val completed = JSONObject(result.toString()).put("status", "complete").put("kernelOnly", comparisonOnly)
			writeProfileProgress(completed)
			result
		} finally {
			testingConfig = null
			release()
		}
	}

	/**
	 * Writes to a temporary file and renames it, so a reader does not see a half-written progress
	 * file.
	 */
	private fun writeProfileProgress(value: JSONObject) {
		val directory = File(context.getExternalFilesDir(null), "benchmarks").apply { mkdirs() }
		val temp = File(directory, "neural-profile-progress.json.tmp")
		temp.writeText(value.toString())
		File(directory, "neural-profile-progress.json.tmp").renameTo(File(directory, "neural-profile-progress.json"))
	}

	override fun eligible(): Boolean = installed() && maxSpeed() >= 1.0

	/**
	 * A stored benchmark counts only if its version and all four settings match the current ones;
	 * the result is clamped to 0..5.
	 */
	override fun maxSpeed(): Double {
		val benchmark = prefs.getString("benchmark", null)?.let(::JSONObject) ?: return 0.0
		val benchmarkProvider = benchmark.optString("provider", "cpu")
		val benchmarkKernel = benchmark.optString("kernel", "integer")
		return if (benchmark.optInt("benchmarkVersion") != BENCHMARK_VERSION ||
			benchmark.optInt("threads", 2) != threads() ||
			benchmark.optInt("spanLimit", 500) != spanLimit() ||
			benchmarkProvider != provider() ||
			benchmarkKernel != kernel()
		) {
			0.0
		} else {
			benchmark.optDouble("sustainableSpeed", 0.0).coerceIn(0.0, 5.0)
		}
	}

	/**
	 * The estimate is the init seconds plus chars/12 × worst ratio × 1.25. For example, initMs
	 * 1500, 240 chars and a worst ratio of 0.5 give 1.5 + 20 × 0.5 × 1.25 = 14.0. With no stored
	 * benchmark, the result is infinite.
	 */
	override fun estimatedGenerationSeconds(chars: Int): Double {
		val benchmark = prefs.getString("benchmark", null)?.let(::JSONObject) ?: return Double.POSITIVE_INFINITY
		val initialization = benchmark.optDouble("initMs", 2_000.0) / 1_000
		return initialization + (chars / 12.0) * benchmark.optDouble("worstChunkRealTimeFactor", 1.0) * 1.25
	}
}
