/*
 * Loads a Supertonic model directory once, then turns text into mono float samples one paragraph
 * at a time. The constructor reads the config, the character index table and the style vectors,
 * then opens the four ONNX sessions in order. If any session fails to open, the ones already open
 * are closed. synthesize passes each paragraph to paragraph, which chains the four models through
 * run. run stores the run in flight in activeRun so that cancel can terminate it, and
 * checkCancellation is called before each session opens and around each model run.
 */
package expo.modules.readerengine

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.Closeable
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.text.Normalizer
import java.util.Random
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

/**
 * Supertonic text to speech on ONNX Runtime: the duration predictor sets the length, the text encoder
 * embeds the text, the vector estimator denoises a seeded latent over a fixed number of flow steps and
 * the vocoder turns the latent into samples. Text is indexed per character through
 * unicode_indexer.json; a character without an index is refused with IllegalArgumentException.
 */
class SupertonicPipeline(dir: File, threads: Int, private val checkCancellation: () -> Unit) : Closeable {
  class Result(val samples: FloatArray)

  private val env = OrtEnvironment.getEnvironment()
  private val config = JSONObject(File(dir, "tts.json").readText())
  val sampleRate = config.getJSONObject("ae").getInt("sample_rate")
  /**
   * Samples per latent frame: for example, a base chunk of 512 with a compress factor of 6 gives
   * 3072.
   */
  private val chunkSize = config.getJSONObject("ae").getInt("base_chunk_size") * config.getJSONObject("ttl").getInt("chunk_compress_factor")
  /**
   * The compress factor folds frames into channels, so a latent_dim of 24 with a factor of 6 gives
   * 144 channels.
   */
  private val latentChannels = config.getJSONObject("ttl").getInt("latent_dim") * config.getJSONObject("ttl").getInt("chunk_compress_factor")
  /**
   * An entry below zero, or a character code beyond the table, marks a character that ids refuses.
   */
  private val indexer = JSONArray(File(dir, "unicode_indexer.json").readText()).let { json -> IntArray(json.length()) { json.getInt(it) } }
  private val style = JSONObject(File(dir, "style.json").readText())
  /**
   * Every session opened so far, so close can also release a partial set when init fails.
   */
  private val sessions = ArrayList<OrtSession>()
  private val durationPredictor: OrtSession
  private val textEncoder: OrtSession
  private val vectorEstimator: OrtSession
  private val vocoder: OrtSession
  /**
   * Set only while a model runs; volatile so a cancel from another thread sees the current run.
   */
  @Volatile private var activeRun: OnnxSessions.Run? = null

  init {
    try {
      durationPredictor = open(dir, "duration_predictor.onnx", threads)
      textEncoder = open(dir, "text_encoder.onnx", threads)
      vectorEstimator = open(dir, "vector_estimator.onnx", threads)
      vocoder = open(dir, "vocoder.onnx", threads)
    } catch (error: Throwable) {
      // Releases the sessions already opened before the error is rethrown.
      close()
      throw error
    }
  }

  private fun open(dir: File, name: String, threads: Int): OrtSession {
    // Lets a cancellation during loading stop before the next model is opened.
    checkCancellation()
    return OnnxSessions.create(File(dir, name).path, threads).also { sessions.add(it) }
  }

  /** Speaks each paragraph of [text] in [language], with 0.3 s of silence between paragraphs. */
  fun synthesize(text: String, steps: Int, seed: Long, language: String): Result {
    // Paragraphs are split at blank lines, which may hold whitespace, and empty paragraphs are
    // dropped, so "a\n \n\nb" gives two.
    val paragraphs = text.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }
    require(paragraphs.isNotEmpty()) { "No text to speak." }
    // One seeded generator serves every paragraph, so the same text, steps and seed draw the same
    // noise.
    val random = Random(seed)
    // At 44100 Hz this is 13230 zero samples, because the integer division truncates.
    val gap = FloatArray(sampleRate * 3 / 10)
    val parts = paragraphs.flatMapIndexed { index, paragraph ->
      val spoken = paragraph(paragraph, steps, random, language)
      // The gap goes before every paragraph but the first, so n paragraphs get n - 1 gaps.
      if (index == 0) listOf(spoken) else listOf(gap, spoken)
    }
    val samples = FloatArray(parts.sumOf { it.size })
    var offset = 0
    for (part in parts) { part.copyInto(samples, offset); offset += part.size }
    return Result(samples)
  }

  private fun ids(paragraph: String, language: String): LongArray {
    // NFKD splits accented letters into a base letter and combining marks, so each code unit can
    // be looked up in the index table.
    var text = Normalizer.normalize(paragraph, Normalizer.Form.NFKD).replace(Regex("\\s+"), " ").trim()
    // Text that ends in a letter or digit gets a full stop, so "Hello" becomes "Hello." and "Hi!"
    // is left as it is.
    if (text.last().isLetterOrDigit()) text += "."
    // For example, "<en>Hello.</en>"; the tag characters also go through the index table.
    text = "<$language>$text</$language>"
    return LongArray(text.length) { index ->
      val code = text[index].code
      val id = if (code < indexer.size) indexer[code] else -1
      require(id >= 0) { "unsupported character '${text[index]}'" }
      id.toLong()
    }
  }

  private fun paragraph(paragraph: String, steps: Int, random: Random, language: String): FloatArray {
    val ids = ids(paragraph, language)
    // Every tensor made for this paragraph, closed in reverse order in the finally block.
    val owned = ArrayList<AutoCloseable>()
    fun floats(values: FloatArray, vararg shape: Long) = OnnxTensor.createTensor(env, FloatBuffer.wrap(values), shape).also { owned.add(it) }
    fun styleTensor(key: String) = style.getJSONObject(key).let { entry ->
      val dims = entry.getJSONArray("dims").let { LongArray(it.length()) { index -> it.getLong(index) } }
      val values = ArrayList<Float>()
      // Flattens the nested data depth-first into row-major order to match dims.
      fun flatten(value: Any) { if (value is JSONArray) for (index in 0 until value.length()) flatten(value.get(index)) else values.add((value as Number).toFloat()) }
      flatten(entry.getJSONArray("data"))
      floats(values.toFloatArray(), *dims)
    }
    try {
      val textIds = OnnxTensor.createTensor(env, LongBuffer.wrap(ids), longArrayOf(1, ids.size.toLong())).also { owned.add(it) }
      val textMask = floats(FloatArray(ids.size) { 1f }, 1, 1, ids.size.toLong())
      val styleTtl = styleTensor("style_ttl")
      // The first output value of the duration predictor is taken as seconds.
      val seconds = run(durationPredictor, mapOf("text_ids" to textIds, "style_dp" to styleTensor("style_dp"), "text_mask" to textMask)).first[0]
      // For example, 2.5 s at 44100 Hz gives 110250 samples; the fraction is truncated.
      val length = (seconds * sampleRate).toInt()
      require(length > 0) { "no speech duration" }
      val (embedding, embeddingShape) = run(textEncoder, mapOf("text_ids" to textIds, "style_ttl" to styleTtl, "text_mask" to textMask))
      val textEmbedding = floats(embedding, *embeddingShape)
      // Rounded up so the latent covers the whole length: 110250 / 3072 gives 36 frames.
      val frames = ceil(length.toDouble() / chunkSize).toLong()
      // Gaussian noise, laid out as [1, channels, frames].
      var latent = FloatArray((latentChannels * frames).toInt()) { random.nextGaussian().toFloat() }
      val latentMask = floats(FloatArray(frames.toInt()) { 1f }, 1, 1, frames)
      // With steps equal to 0 the loop is skipped and the vocoder receives the noise itself.
      val total = floats(floatArrayOf(steps.toFloat()), 1)
      for (step in 0 until steps) {
        val inputs = mapOf(
          "noisy_latent" to floats(latent, 1, latentChannels.toLong(), frames),
          "text_emb" to textEmbedding, "style_ttl" to styleTtl, "latent_mask" to latentMask, "text_mask" to textMask,
          "current_step" to floats(floatArrayOf(step.toFloat()), 1), "total_step" to total,
        )
        // Each step's output becomes the next step's noisy_latent.
        latent = run(vectorEstimator, inputs).first
      }
      val wave = run(vocoder, mapOf("latent" to floats(latent, 1, latentChannels.toLong(), frames))).first
      // The vocoder covers whole frames, so its output is cut to the predicted length; a shorter
      // output is kept as it is.
      return wave.copyOf(minOf(wave.size, length))
    } finally {
      // Errors while closing are swallowed so that every tensor is still released, even after an
      // earlier throw.
      owned.asReversed().forEach { runCatching { it.close() } }
    }
  }

  /** Runs one model and returns its first output's values and shape; [cancel] stops a run in flight. */
  private fun run(session: OrtSession, inputs: Map<String, OnnxTensor>): Pair<FloatArray, LongArray> {
    checkCancellation()
    val run = OnnxSessions.Run()
    // Published before session.run so that cancel can terminate this run.
    activeRun = run
    try {
      return session.run(inputs, run.options).use { result ->
        val output = result[0] as OnnxTensor
        // Copies the first output and its shape before the result is closed.
        output.floatBuffer.let { FloatArray(it.remaining()).also(it::get) } to output.info.shape
      }
    } finally {
      activeRun = null
      run.close()
      // Checked again after the run, so a cancel that terminated the run takes effect here.
      checkCancellation()
    }
  }

  fun cancel() {
    // With no run in flight this does nothing.
    activeRun?.terminate()
  }

  override fun close() {
    // Failures are ignored so that every session gets its close call.
    sessions.forEach { runCatching { it.close() } }
    sessions.clear()
  }
}
