/*
 * Turns text into audio samples using three ONNX sessions loaded from a model directory that
 * manifest.json describes. Construction loads the sessions, a half-precision text embedding table
 * and the default voice's per-layer caches. synthesize splits the text into chunks and passes each
 * one to chunk. chunk primes the main session with the voice caches and the text embeddings. It
 * then alternates main and flow runs frame by frame, passing each result's cache and offset
 * tensors into the next run, until an end-of-speech logit passes a threshold. decode feeds the
 * collected latents to the decoder in groups, and the chunk outputs are joined end to end.
 */
package expo.modules.readerengine

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.util.Random
import kotlin.math.ceil
import kotlin.math.sqrt
import org.json.JSONObject
import unnamed.FileUtils

/**
 * Owns the three sessions and releases them in close. checkCancellation is invoked after each
 * session load, once per generated frame and once per decoded group, so a throwing callback
 * unwinds through the cleanup paths.
 */
internal class PocketFrenchPipeline(
    dir: File,
    threads: Int,
    private val checkCancellation: () -> Unit,
) : AutoCloseable {
    val manifest = JSONObject(FileUtils.readText(File(dir, "manifest.json")))
    val sampleRate = manifest.getInt("sample_rate")
    private val env = OrtEnvironment.getEnvironment()
    /**
     * Holds one entry per flow layer: that layer's initial cache values, with the tensor shape [2,
     * 1, position, heads, headDim].
     */
    private val voice = ArrayList<Pair<FloatArray, LongArray>>()
    private val voiceOffsets = ArrayList<Long>()
    /**
     * Seeded here and reseeded at the start of each synthesize call, so repeated calls on the same
     * text draw the same noise sequence.
     */
    private val random = Random(SEED)
    private val main: OrtSession
    private val flow: OrtSession
    private val decoder: OrtSession
    private val dim: Int
    /**
     * Holds raw half-precision bits, row-major with dim entries per token id; entries are
     * converted through halfTable when read.
     */
    private val table: ShortArray
    val text: PocketFrenchText

    init {
        val models = manifest.getJSONObject("models")
        // Collects the sessions created so far, so a later failure in init can close them before
        // rethrowing; close errors are suppressed so the original error propagates.
        val opened = ArrayList<OrtSession>()
        try {
            fun initSession(key: String): OrtSession {
                val session = OnnxSessions.create(File(dir, models.getString(key)).path, threads)
                opened.add(session)
                checkCancellation.invoke()
                return session
            }

            main = initSession("flow_lm_main")
            flow = initSession("flow_lm_flow")
            decoder = initSession("mimi_decoder")
            val embeddings = manifest.getJSONObject("text_embeddings")
            dim = embeddings.getInt("dim")
            table = readHalves(File(dir, "text_embeddings.f16"))
            // Rejects a file whose length differs from rows × dim, which would misalign the id
            // lookups in chunk.
            require(table.size == embeddings.getInt("rows") * dim) {
                "Pocket French text embeddings have the wrong size."
            }

            val voiceSpec = manifest.getJSONObject("voices").getJSONObject(manifest.getString("default_voice"))
            // Only the file name is kept, so the voice file is resolved inside dir whatever
            // directory the manifest gives.
            val file = File(voiceSpec.getString("file"))
            val all = readHalves(File(dir, file.name))
            val geometry = manifest.getJSONArray("flow_layers")
            val positions = voiceSpec.getJSONArray("offsets")
            var offset = 0
            for (layer in 0 until geometry.length()) {
                val shape = geometry.getJSONObject(layer)
                val position = positions.getInt(layer)
                val heads = shape.getInt("heads")
                val headDim = shape.getInt("head_dim")
                // Each layer takes position × 2 × heads × headDim halves from the flat voice file.
                // For example, position 100, 16 heads and head dim 64 take 204800 values, and
                // offset advances by that amount.
                val count = position * 2 * heads * headDim
                voice.add(
                    FloatArray(count) { halfTable[all[offset + it].toInt() and 0xFFFF] } to
                        longArrayOf(2, 1, position.toLong(), heads.toLong(), headDim.toLong()),
                )
                voiceOffsets.add(position.toLong())
                offset += count
            }
            // Requires the layers to consume the whole file, so a manifest with an extra or
            // missing layer is rejected.
            require(offset == all.size) { "Pocket French voice does not match the manifest." }
            text = PocketFrenchText(manifest, PocketTokenizer.fromHuggingFace(File(dir, manifest.getString("tokenizer"))))
        } catch (error: Throwable) {
            opened.forEach { runCatching { it.close() } }
            throw error
        }
    }

    /**
     * Renames the main session's out_cache_i and out_offset_i outputs to the cache_i and offset_i
     * input names. The tensors stay owned by result, so result must remain open while they are in
     * use.
     */
    private fun cacheOutputs(result: OrtSession.Result): List<Pair<String, OnnxTensor>> {
        val out = ArrayList<Pair<String, OnnxTensor>>()
        for (stream in 0 until voice.size) {
            out.addAll(
                listOf("cache_$stream", "offset_$stream").map {
                    it to (result["out_$it"].get() as OnnxTensor)
                },
            )
        }
        return out
    }

    /**
     * Generates audio for one token chunk. If the manifest has no frames_after_eos, the trailing
     * frame count is guess + 2.
     */
    private fun chunk(ids: IntArray, guess: Int): FloatArray {
        val trailing =
            if (manifest.isNull("frames_after_eos")) {
                guess + 2
            } else {
                manifest.getInt("frames_after_eos")
            }
        // Everything added here is closed in the finally block. Main results are swapped in and
        // out of this list as the loop advances.
        val owned = ArrayList<AutoCloseable>()
        val state = HashMap<String, OnnxTensor>()
        val latents = ArrayList<FloatArray>()
        try {
            // Builds fresh tensors from the stored voice arrays for every chunk, so each chunk
            // starts from the same voice state.
            voice.forEachIndexed { index, (values, shape) ->
                val cache = floats(values, shape)
                owned.add(cache)
                state["cache_$index"] = cache
                val offset = longs(voiceOffsets[index])
                owned.add(offset)
                state["offset_$index"] = offset
            }
            // Gathers each id's embedding row into a [1, ids, dim] tensor. Masking with 0xFFFF
            // turns the signed short into a 0..65535 index, so bits stored as -1 read entry 65535.
            val textual = FloatArray(ids.size * dim)
            ids.forEachIndexed { index, id ->
                for (column in 0 until dim) {
                    textual[index * dim + column] = halfTable[table[id * dim + column].toInt() and 0xFFFF]
                }
            }
            val emptyAudio = floats(FloatArray(0), longArrayOf(1, 0, LATENT.toLong()))
            owned.add(emptyAudio)
            val textEmbeddings = floats(textual, longArrayOf(1, ids.size.toLong(), dim.toLong()))
            owned.add(textEmbeddings)
            var mainResult =
                main.run(
                    state +
                        mapOf(
                            "sequence" to emptyAudio,
                            "text_embeddings" to textEmbeddings,
                        ),
                )
            owned.add(mainResult)
            cacheOutputs(mainResult).forEach { state[it.first] = it.second }

            // During frame generation the inputs swap roles: the text input is empty at
            // conditioning width, and the sequence carries one latent per run.
            val frameTensor = floats(FloatArray(0), longArrayOf(1, 0, manifest.getLong("conditioning_dim")))
            owned.add(frameTensor)
            // Sets an upper bound on frames from the text length. For instance, 30 ids at 3 tokens
            // per second, with 2 seconds of padding and a frame rate of 12.5, give ceil((10 + 2) ×
            // 12.5) = 150 frames.
            val frames = ceil(((ids.size / manifest.getDouble("tokens_per_second")) + manifest.getDouble("gen_seconds_padding")) * manifest.getDouble("frame_rate")).toInt()
            // Noise uses standard deviation sqrt(temperature), so a temperature of 0.49 gives 0.7.
            val deviation = sqrt(manifest.getDouble("temperature"))
            val warmup = manifest.getInt("min_frames_before_eos")
            val eosThreshold = manifest.getDouble("eos_threshold")
            val startTensor = floats(floatArrayOf(0f), longArrayOf(1, 1))
            owned.add(startTensor)
            val stopTensor = floats(floatArrayOf(1f), longArrayOf(1, 1))
            owned.add(stopTensor)
            // The first feedback frame is all NaN; each later frame feeds back the latent produced
            // by the previous iteration.
            var latent = FloatArray(LATENT) { Float.NaN }
            var eosFrame = -1
            for (frame in 0 until frames) {
                checkCancellation.invoke()
                val feedback = floats(latent, longArrayOf(1, 1, LATENT.toLong()))
                val next =
                    try {
                        main.run(
                            state +
                                mapOf(
                                    "sequence" to feedback,
                                    "text_embeddings" to frameTensor,
                                ),
                        )
                    } finally {
                        feedback.close()
                    }
                // State is repointed at the new result's caches before the old result is closed,
                // because the old result owns the tensors that were just used as inputs.
                cacheOutputs(next).forEach { state[it.first] = it.second }
                owned.remove(mainResult)
                mainResult.close()
                mainResult = next
                owned.add(mainResult)
                val eosLogit = (mainResult["eos_logit"].get() as OnnxTensor).floatBuffer.get(0).toDouble()
                // End of speech is latched only once, and never before the warmup frame index.
                if (eosFrame < 0 && frame >= warmup && eosLogit > eosThreshold) {
                    eosFrame = frame
                }
                // Keep generating a few frames after the end of speech is detected.
                if (eosFrame >= 0 && frame >= eosFrame + trailing) {
                    // The loop breaks before a latent is produced for that frame. With eosFrame 40
                    // and trailing 3, the latents cover frames 0 through 42.
                    break
                }
                val generated = FloatArray(LATENT) { (random.nextGaussian() * deviation).toFloat() }
                val noise = floats(generated, longArrayOf(1, LATENT.toLong()))
                val velocity =
                    try {
                        // Maps the noise x from s = 0 to t = 1 under this frame's conditioning.
                        // The latent is the noise plus the returned velocity, taken as a single
                        // step.
                        flow.run(
                            mapOf(
                                "c" to mainResult["conditioning"].get() as OnnxTensor,
                                "s" to startTensor,
                                "t" to stopTensor,
                                "x" to noise,
                            ),
                        ).use { outputs ->
                            val buffer = (outputs[0] as OnnxTensor).floatBuffer
                            FloatArray(LATENT) { buffer.get(it) }
                        }
                    } finally {
                        noise.close()
                    }
                latent = FloatArray(LATENT) { generated[it] + velocity[it] }
                latents.add(latent)
            }
            // If the frame budget runs out with no end of speech latched, the chunk fails rather
            // than returning audio.
            if (eosFrame < 0) {
                throw NeuralInputException("Pocket French found no end of speech within $frames frames.")
            }
            // Releases the session tensors before decoding, so the finally block then finds an
            // empty list.
            owned.forEach { runCatching { it.close() } }
            owned.clear()
            return decode(latents).also { audio ->
                val fade = minOf(audio.size, sampleRate / 200)
                // Applies a linear fade-in over sampleRate / 200 samples. At 24000 Hz that is 120
                // samples, with gain 0 at index 0 and gain 1 at index 119; a one-sample fade
                // zeroes that sample.
                for (index in 0 until fade) audio[index] *= if (fade > 1) index.toFloat() / (fade - 1).toFloat() else 0f
            }
        } finally {
            owned.forEach { runCatching { it.close() } }
        }
    }

    /**
     * Decodes latents in groups of MIMI_FRAMES, carrying the decoder state from each run's
     * out_mimi_i outputs into the next run's mimi_i inputs. The audio from every group is
     * concatenated.
     */
    private fun decode(latents: List<FloatArray>): FloatArray {
        val states = manifest.getJSONArray("mimi_states")
        val state = HashMap<String, OnnxTensor>()
        val audio = ArrayList<FloatArray>()
        // The previous decoder result owns the current state tensors; before the first run the state map owns them.
        var result: OrtSession.Result? = null
        try {
            for (index in 0 until states.length()) {
                val spec = states.getJSONObject(index)
                val shapeArray = spec.getJSONArray("shape")
                val shape = LongArray(shapeArray.length()) { shapeArray.getLong(it) }
                val count = shape.fold(1L) { total, value -> total * value }.toInt()
                // The state entry keyed first starts as ones or true; every other entry starts as
                // zeros or false.
                val first = spec.getString("key") == "first"
                val tensor =
                    when (spec.getString("dtype")) {
                        "float32" ->
                            floats(
                                FloatArray(count) { if (first) 1f else 0f },
                                shape,
                            )
                        "int64" ->
                            OnnxTensor.createTensor(env, LongBuffer.wrap(LongArray(count) { if (first) 1L else 0L }), shape)
                        "bool" -> {
                            require(shape.contentEquals(longArrayOf(1))) { "Unexpected Mimi state shape." }
                            OnnxTensor.createTensor(env, booleanArrayOf(first))
                        }
                        else -> error("Unexpected Mimi state type.")
                    }
                state["mimi_$index"] = tensor
            }
            var offset = 0
            while (offset < latents.size) {
                checkCancellation.invoke()
                // Groups are contiguous and the last one may be short: 30 latents yield groups of
                // 12, 12 and 6 frames.
                val segment = latents.subList(offset, minOf(offset + MIMI_FRAMES, latents.size))
                val interleaved = FloatArray(segment.size * LATENT)
                segment.forEachIndexed { frame, values -> values.copyInto(interleaved, frame * LATENT) }
                val latent = floats(interleaved, longArrayOf(1, segment.size.toLong(), LATENT.toLong()))
                val next = try { decoder.run(state + mapOf("latent" to latent)) } finally { latent.close() }
                val buffer = (next["audio"].get() as OnnxTensor).floatBuffer
                // Copies the audio out before the result that owns its buffer is closed.
                audio.add(FloatArray(buffer.remaining()).also(buffer::get))
                // The holder of the old state is closed only after the new run, because its
                // tensors were that run's inputs.
                if (result == null) {
                    state.values.forEach { it.close() }
                } else {
                    result.close()
                }
                for (index in 0 until states.length()) {
                    state["mimi_$index"] = next["out_mimi_$index"].get() as OnnxTensor
                }
                result = next
                offset += MIMI_FRAMES
            }
        } catch (error: Throwable) {
            // On failure, closes whichever currently owns the state tensors: either the initial
            // map or the last result.
            if (result == null) {
                state.values.forEach { runCatching { it.close() } }
            } else {
                result.close()
            }
            throw error
        }
        // Releases the final state. With no latents the loop never runs, and the initial tensors
        // are closed here.
        if (result == null) {
            state.values.forEach { runCatching { it.close() } }
        } else {
            result.close()
        }
        val output = FloatArray(audio.sumOf { it.size })
        var start = 0
        audio.forEach { it.copyInto(output, start); start += it.size }
        return output
    }

    private fun floats(values: FloatArray, shape: LongArray): OnnxTensor =
        OnnxTensor.createTensor(env, FloatBuffer.wrap(values), shape)

    private fun longs(value: Long): OnnxTensor =
        OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(value)), longArrayOf(1))

    /**
     * Reads the file as consecutive little-endian 16-bit values; a trailing odd byte is not
     * included.
     */
    private fun readHalves(file: File): ShortArray =
        ByteBuffer.wrap(FileUtils.readBytes(file))
            .order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()
            .let { buffer -> ShortArray(buffer.remaining()).also(buffer::get) }

    override fun close() {
        listOf(main, flow, decoder).forEach { runCatching { it.close() } }
    }

    /** Synthesizes [raw] chunk by chunk; the random generator is reseeded with [SEED] on every call. */
    fun synthesize(raw: String): FloatArray {
        random.setSeed(SEED)
        // Each chunk is generated with fresh voice caches and its own fade-in. The pieces are then
        // joined in order, with no gap or overlap.
        val sound = text.chunks(raw).map { chunk(it.ids, it.framesAfterEosGuess) }
        val output = FloatArray(sound.sumOf { it.size })
        var start = 0
        sound.forEach { it.copyInto(output, start); start += it.size }
        return output
    }

    companion object {
        private const val LATENT = 32
        private const val MIMI_FRAMES = 12
        const val SEED = 20261129L
        /**
         * Precomputed for every 16-bit pattern, so converting a half is a single array lookup.
         */
        private val halfTable = FloatArray(65536) { bits -> halfToFloat(bits) }

        /** Converts IEEE 754 half-precision bits to a float. */
        fun halfToFloat(bits: Int): Float {
            val sign = bits shr 15 and 1
            var exponent = bits shr 10 and 31
            var mantissa = bits and 1023
            // Normal values rebias the exponent by 112, the difference between float bias 127 and
            // half bias 15, and shift the ten fraction bits up by 13.
            val result =
                when {
                    exponent == 0 && mantissa == 0 -> sign shl 31
                    exponent == 0 -> {
                        // Subnormal halves are normalized by shifting the mantissa until bit 10 is
                        // set while the exponent drops from 113. For mantissa 1 the loop runs ten
                        // times and leaves 103, which is 2^-24 under the float bias.
                        exponent = 113
                        while (mantissa and 1024 == 0) {
                            mantissa = mantissa shl 1
                            exponent--
                        }
                        mantissa = mantissa and 1023
                        sign shl 31 or (exponent shl 23) or (mantissa shl 13)
                    }
                    // Infinity and NaN map to the float's all-ones exponent; the fraction is kept,
                    // so NaNs stay NaN.
                    exponent == 31 -> sign shl 31 or 0x7F800000 or (mantissa shl 13)
                    else -> sign shl 31 or ((exponent + 112) shl 23) or (mantissa shl 13)
                }
            return Float.fromBits(result)
        }
    }
}
