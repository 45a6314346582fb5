/*
 * Turns text into 24 kHz mono audio using three LiteRT compiled models: a fused language model
 * that advances one token or latent frame per call against a key/value cache, a decoder
 * transformer and a waveform decoder. synthesize splits the text into chunks of at most
 * maxTextTokens. For each chunk it resets the cache to the voice state, feeds the prompt tokens,
 * samples latent frames until an end-of-speech score passes a threshold plus a delay, decodes
 * those frames to samples and concatenates the results. The caches, mask, position and random
 * generator are mutable fields with no synchronization, so calls on one instance must not overlap.
 * Every model, buffer and the mapped embedding channel is added to owned, and close releases them
 * newest first.
 */
package expo.modules.readerengine

import android.util.Half
import android.util.Log
import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel
import com.google.ai.edge.litert.TensorBuffer
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.Random
import kotlin.math.ceil
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The constructor is private so that instances come from create, which can release whatever was
 * already added to owned if initialization throws partway.
 */
class PocketPipeline private constructor(
    private val modelDir: File,
    private val checkCancellation: () -> Unit,
    private val owned: MutableList<AutoCloseable>,
    private val maxTextTokens: Int = MAX_TOKENS_PER_CHUNK,
    private val cpuThreads: Int = CPU_THREADS
) : Closeable {
    // Stops on a thread interrupt or when the caller's cancellation hook throws.
    private fun checkpoint(stage: String) {
        if (Thread.currentThread().isInterrupted) throw InterruptedException("Pocket synthesis interrupted")
        checkCancellation()
    }

    /**
     * audio is the concatenated samples clamped to [-1, 1]; frames is the total number of latent
     * frames over all chunks; ms is the wall time of synthesize.
     */
    data class Result(val audio: FloatArray, val frames: Int, val ms: Long)
    companion object {
        /** The count of tokens [chunk] takes once prepared as a text prompt. */
        @JvmStatic
        fun countTokens(pipeline: PocketPipeline, chunk: String): Int = pipeline.tokenizer.encode(pipeline.prepareTextPrompt(chunk).first).size

        /**
         * cpuThreads must be 2, 4 or 6. On a constructor failure there is no instance to close, so
         * the partly filled owned list is closed here in reverse and the error is rethrown.
         */
        fun create(dir: File, cpuThreads: Int = CPU_THREADS, checkCancellation: () -> Unit): PocketPipeline {
            require(cpuThreads in setOf(2, 4, 6)) { "Unsupported Pocket CPU comparison setting" }
            val owned = mutableListOf<AutoCloseable>()
            return try {
                PocketPipeline(dir, checkCancellation, owned, cpuThreads = cpuThreads)
            } catch (error: Throwable) {
                for (resource in owned.asReversed()) resource.closeQuietly()
                throw error
            }
        }
        /**
         * Six names are listed, but synthesize accepts only "alba".
         */
        val VOICES = listOf("alba", "marius", "javert", "charles", "mary", "eve")
        const val LM = "pt_flowlm_fused_fp16.tflite"; const val DEC_TX = "pt_mimi_dec_tx_fp16.tflite"
        const val DECONLY = "pt_mimi_deconly_fp16.tflite"; const val TOKENIZER = "pt_tokenizer.tsv"
        const val EMBED = "pt_embed_f16.bin"; const val INPUT_LINEAR = "pt_input_linear_f32.bin"
        const val BOS = "pt_bos_input_f32.bin"; const val NEUTRAL = "pt_neutral_latent_f32.bin"
        /**
         * G equals LAYERS * NH (6 * 16 = 96) and indexes the cache groups; PMAX is the number of
         * cache positions per group.
         */
        const val LAYERS = 6; const val H = 1024; const val NH = 16; const val HD = 64
        const val G = 96; const val PMAX = 512; const val LDIM = 32; const val MIMI_D = 512
        /**
         * S_BLK = 64 * 16 = 1024 samples per channel per transformer block; S_DEC = 32 * 128 =
         * 4096 = DEC_FRAMES * UPS, one full decoder input per channel.
         */
        const val F_BLK = 64; const val F_HOP = 32; const val S_BLK = F_BLK * 16; const val S_DEC = F_HOP * 128
        const val DEC_FRAMES = 256; const val UPS = 16
        const val THETA = 10000.0; const val MASK_NEG = -10000f
        /**
         * SPF = SAMPLE_RATE / FRAME_RATE = 24000 / 12.5 = 1920 samples per latent frame.
         */
        const val SAMPLE_RATE = 24000; const val SPF = 1920; const val FRAME_RATE = 12.5
        const val TOKENS_PER_SECOND = 3.0
        const val GEN_SECONDS_PADDING = 2.0
        /**
         * Sampling noise has standard deviation sqrt(0.3) ≈ 0.548; the raw end-of-speech output is
         * compared against EOS_THRESHOLD.
         */
        const val TEMP = 0.3f; const val EOS_THRESHOLD = -4.0f
        const val MAX_TOKENS_PER_CHUNK = 50
        const val CPU_THREADS = 4

        private fun AutoCloseable.closeQuietly() {
            try { close() } catch (ignored: Throwable) { }
        }

        /**
         * Returns cut indices from 0 to tokens.size, with a cut at the first non-end token after a
         * run of end tokens, so punctuation stays with the text before it. Example: [a, ., b, c,
         * !] with ends {., !} gives [0, 2, 5].
         */
        private fun boundaries(tokens: List<Int>, ends: Set<Int>): List<Int> {
            val bounds = arrayListOf(0)
            var pending = false
            tokens.forEachIndexed { index, token ->
                if (token in ends) pending = true
                else {
                    if (pending) bounds.add(index)
                    pending = false
                }
            }
            bounds.add(tokens.size); return bounds
        }

        /**
         * Pairs each slice's token count with its decoded text. Empty tokens give bounds [0, 0]
         * and one empty segment.
         */
        private fun segments(pipeline: PocketPipeline, tokens: List<Int>, bounds: List<Int>): List<Pair<Int, String>> =
            (0 until bounds.size - 1).map { i -> val ids = tokens.subList(bounds[i], bounds[i + 1]); Pair(ids.size, pipeline.tokenizer.decode(ids)) }

        /**
         * buf holds one context latent followed by F_BLK frames from start, with frames at or past
         * frames padded by the neutral latent, giving (64 + 1) * 32 = 2080 floats. The output is
         * MIMI_D channels of S_BLK samples each, stored channel by channel.
         */
        private fun runBlock(buf: FloatArray, frames: Int, latents: List<FloatArray>, pipeline: PocketPipeline, last: FloatArray, start: Int): FloatArray {
            System.arraycopy(last, 0, buf, 0, LDIM)
            for (k in 0 until F_BLK) { val idx = start + k; val latent = if (idx < frames) latents[idx] else pipeline.neutral; System.arraycopy(latent, 0, buf, (k + 1) * LDIM, LDIM) }
            pipeline.dxIn[0].writeFloat(buf)
            return pipeline.invoke("decoderTransformer", pipeline.dectx, pipeline.dxIn, pipeline.dxOut).takeIf { it.size == MIMI_D * S_BLK }
                ?.also { pipeline.blockIndex += 1 } ?: error("Unexpected decoder transformer shape")
        }
    }
    private val lmPair: Pair<CompiledModel, String>; private val dectxP: Pair<CompiledModel, String>
    private val deconlyP: Pair<CompiledModel, String>
    private val lm: CompiledModel; private val dectx: CompiledModel; private val deconly: CompiledModel
    init {
        val cpu = Accelerator.CPU
        // Property initializers run in declaration order, so the models must be loaded here before
        // the buffer fields below call createInputBuffers.
        lmPair = strictLoad(LM, cpu)
        dectxP = strictLoad(DEC_TX, cpu)
        // The waveform decoder asks for GPU while the other two ask for CPU with cpuThreads;
        // placements reports the requested accelerators.
        deconlyP = strictLoad(DECONLY, Accelerator.GPU)
        lm = lmPair.first; dectx = dectxP.first; deconly = deconlyP.first
    }
    val placements = "lm:${lmPair.second} dectx:${dectxP.second} dec:${deconlyP.second}"
    private val lmIn = lm.createInputBuffers().also(owned::addAll); private val lmOut = lm.createOutputBuffers().also(owned::addAll)
    private val dxIn = dectx.createInputBuffers().also(owned::addAll); private val dxOut = dectx.createOutputBuffers().also(owned::addAll)
    private val dxdIn = deconly.createInputBuffers().also(owned::addAll); private val dxdOut = deconly.createOutputBuffers().also(owned::addAll)
    /**
     * Embedding rows are fp16, little-endian, H values per token id. The mapping is read in place;
     * only the channel is registered for closing.
     */
    private val embMap = RandomAccessFile(path(EMBED), "r").channel.also(owned::add).let { it.map(FileChannel.MapMode.READ_ONLY, 0, it.size()).order(ByteOrder.LITTLE_ENDIAN) }
    /**
     * Files are read as little-endian float32; trailing bytes beyond a multiple of four are
     * ignored.
     */
    private val inputLinear = readF32(path(INPUT_LINEAR)); private val bosInput = readF32(path(BOS)); private val neutral = readF32(path(NEUTRAL))
    val tokenizer = PocketTokenizer(path(TOKENIZER))
    /**
     * This check runs after the models and buffers are created, so a failure relies on create to
     * release them.
     */
    init { require(maxTextTokens in setOf(50, 100)) }
    /**
     * Any token produced by these strings counts as a boundary on its own.
     */
    private val endsOfSentence = tokenizer.encode(".!...?").toSet(); private val secondaryBoundaries = tokenizer.encode(",;:").toSet()
    /**
     * Caches are laid out with position p of group g at offset (g * PMAX + p) * HD. Each head's
     * mask row has PMAX + 1 entries; MASK_NEG blocks a position and 0 opens it.
     */
    private val pk = FloatArray(G * PMAX * HD); private val pv = FloatArray(G * PMAX * HD); private val mask = FloatArray(NH * (PMAX + 1))
    private var voiceName = ""; private var voiceKStates = FloatArray(0); private var voiceVStates = FloatArray(0); private var voiceLen = 0
    /**
     * pos is the next free cache position and must stay below PMAX.
     */
    private var pos = 0; private var chunkIndex = -1; private var blockIndex = 0
    private val cos = FloatArray(HD); private val sin = FloatArray(HD)
    /**
     * invFreq[i] = 10000^(-i/32), for example 1.0 at i = 0 and 0.01 at i = 16.
     */
    private val invFreq = DoubleArray(HD / 2) { 1.0 / THETA.pow(it.toDouble() / (HD / 2)) }
    /**
     * rnd is reseeded in synthesize, so the same text gets the same noise. zeroPad is the noise
     * passed while the prompt tokens are fed.
     */
    private val rnd = Random(1234); private val zeroPad = FloatArray(LDIM)

    /**
     * Reverse order closes the channel and buffers before the models. Close errors are swallowed,
     * and clearing makes a second close do nothing.
     */
    override fun close() { owned.asReversed().forEach { it.closeQuietly() }; owned.clear() }
    private fun strictLoad(name: String, accelerator: Accelerator): Pair<CompiledModel, String> {
        checkpoint("load_$name")
        val options = CompiledModel.Options(accelerator)
        if (accelerator == Accelerator.CPU) options.setCpuOptions(CompiledModel.CpuOptions(cpuThreads, null, null))
        val model = path(name).let { CompiledModel.create(it.absolutePath, options, null) }
        owned.add(model); checkpoint("loaded_$name"); return model to accelerator.toString()
    }
    /**
     * A missing asset throws IllegalStateException and names the file.
     */
    private fun path(name: String) = File(modelDir, name).takeIf { it.exists() } ?: error("Missing Pocket asset: $name")
    private fun readF32(f: File): FloatArray { val bytes = f.readBytes(); val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN); return FloatArray(bytes.size / 4) { buf.float } }

    /**
     * Format: an int32 length L, then L * G * HD fp16 keys, then the same number of values, all
     * little-endian. Loading the current name again is skipped. When L > PMAX the error leaves the
     * previous voice in place.
     */
    fun loadVoice(name: String) {
        if (name == voiceName) return
        val buf = ByteBuffer.wrap(path("pt_voice_$name.bin").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val L = buf.int
        if (L <= PMAX) {
            val n = L * G * HD
            val ks = FloatArray(n) { Half.toFloat(buf.short) }
            val vs = FloatArray(n) { Half.toFloat(buf.short) }
            voiceKStates = ks
            voiceVStates = vs
            voiceLen = L
            voiceName = name
        }
        else error("voice state longer than KV capacity: $L > $PMAX")
    }
    /**
     * Copies each group's voiceLen positions from the packed offset g * voiceLen * HD to the
     * strided offset g * PMAX * HD; with voiceLen 100, group 1 goes from 6400 to 32768. Only the
     * voice positions and slot PMAX are opened, and pos starts after the voice.
     */
    private fun resetToVoice() { pk.fill(0f); pv.fill(0f); for (g in 0 until G) { System.arraycopy(voiceKStates, g * voiceLen * HD, pk, g * PMAX * HD, voiceLen * HD); System.arraycopy(voiceVStates, g * voiceLen * HD, pv, g * PMAX * HD, voiceLen * HD) }; mask.fill(MASK_NEG); for (h in 0 until NH) { val b = h * (PMAX + 1); for (t in 0 until voiceLen) mask[b + t] = 0f; mask[b + PMAX] = 0f }; pos = voiceLen }
    /**
     * The angle p * invFreq[i] is written to both halves, i and i + 32 (HD / 2).
     */
    private fun ropeFill(p: Int) { for (i in 0 until HD / 2) { val f = p * invFreq[i]; val c = kotlin.math.cos(f).toFloat(); val s = kotlin.math.sin(f).toFloat(); cos[i] = c; cos[i + 32] = c; sin[i] = s; sin[i + 32] = s } }
    // Runs one model, rejecting any non-finite output value.
    private fun invoke(stage: String, model: CompiledModel, ins: List<TensorBuffer>, outs: List<TensorBuffer>): FloatArray {
        checkpoint(stage)
        model.run(ins, outs)
        val out = outs[0].readFloat()
        for (v in out) if (!v.isFinite()) error("Nonfinite output at $stage")
        checkpoint(stage + "_complete")
        return out
    }
    /**
     * The output must be [eos, 32 latent values, G * HD keys, G * HD values], which is 12321
     * floats. The new keys and values go into column pos of every group before the mask opens that
     * position and pos advances. The input order 0 to 6 must match the model's signature.
     */
    private fun step(emb: FloatArray, noise: FloatArray): Pair<FloatArray, Float> {
        if (pos >= PMAX) error("KV cache overflow at $pos")
        ropeFill(pos)
        checkpoint("lm_write")
        lmIn[0].writeFloat(emb); lmIn[1].writeFloat(cos); lmIn[2].writeFloat(sin); lmIn[3].writeFloat(mask); lmIn[4].writeFloat(pk); lmIn[5].writeFloat(pv); lmIn[6].writeFloat(noise)
        return invoke("lm", lm, lmIn, lmOut).takeIf { it.size == 1 + LDIM + 2 * G * HD }?.let { out ->
            val eos = out[0]; val latent = out.copyOfRange(1, 1 + LDIM)
            for (g in 0 until G) { val off = 1 + LDIM + g * HD; System.arraycopy(out, off, pk, g * PMAX * HD + pos * HD, HD); System.arraycopy(out, off + G * HD, pv, g * PMAX * HD + pos * HD, HD) }
            for (h in 0 until NH) mask[h * (PMAX + 1) + pos] = 0f
            pos++; Pair(latent, eos)
        } ?: error("Unexpected fused LM shape")
    }
    /**
     * Multiplies the H × LDIM row-major matrix by the latent to give the next 1024-wide LM input.
     */
    private fun projectLatent(lat: FloatArray) = FloatArray(H) { n -> var s = 0f; val row = n * LDIM; for (k in 0 until LDIM) s += inputLinear[row + k] * lat[k]; s }
    /**
     * The byte offset is (id * H + j) * 2; for id 5 and j 0 that is 10240.
     */
    private fun embRow(id: Int) = FloatArray(H) { Half.toFloat(embMap.getShort((id * H + it) * 2)) }
    private fun generateChunk(ids: IntArray, eosDelay: Int): List<FloatArray> {
        // Prompt tokens are fed with zero noise, and their outputs only fill the cache.
        resetToVoice(); for (id in ids) step(embRow(id), zeroPad)
        val genLen = ids.size / TOKENS_PER_SECOND
        // Example: 30 tokens give 10 s + 2 s = 12 s × 12.5 = 150 frames, capped by the cache room
        // left, PMAX - 1 - pos.
        val cap = minOf(ceil((genLen + GEN_SECONDS_PADDING) * FRAME_RATE).toInt(), PMAX - 1 - pos)
        val latents = ArrayList<FloatArray>(cap); var seq = bosInput; var eosAt = -1
        for (f in 0 until cap) {
            val noise = FloatArray(LDIM) { (rnd.nextGaussian() * sqrt(TEMP.toDouble())).toFloat() }
            val (latent, eos) = step(seq, noise)
            if (eos > EOS_THRESHOLD && eosAt < 0) eosAt = f
            // Generation stops eosDelay frames after the first frame whose score exceeds the
            // threshold, and that frame is not kept. With eosAt 40 and delay 3, 43 latents are
            // returned.
            if (eosAt >= 0 && f >= eosAt + eosDelay) break
            latents.add(latent); seq = projectLatent(latent)
        }
        // This also fails when cap is zero or negative, because the loop never runs.
        if (eosAt < 0 || eosAt + eosDelay >= cap) error("EOS tail not completed before generation limit")
        return latents
    }
    /**
     * "hello world" becomes "Hello world." with 3. Prompts of four words or fewer get a longer
     * tail after end-of-speech.
     */
    internal fun prepareTextPrompt(raw: String): Pair<String, Int> {
        var text = raw.trim(); require(text.isNotEmpty()) { "Text prompt cannot be empty" }
        text = text.replace('\n', ' ').replace('\r', ' ').replace("  ", " ")
        val words = text.trim().split("\\s+".toRegex())
        val framesAfterEos = if (words.size <= 4) 3 else 1
        if (!text[0].isUpperCase()) text = text[0].uppercaseChar() + text.substring(1)
        if (text.last().isLetterOrDigit()) text += "."
        return text to framesAfterEos
    }

    private fun decode(latents: List<FloatArray>): FloatArray {
        val frames = minOf(latents.size, DEC_FRAMES)
        val deq = FloatArray(1 * MIMI_D * S_DEC)
        val buf = FloatArray((F_BLK + 1) * LDIM)
        var s = runBlock(buf, frames, latents, this, neutral, 0)
        // The first block uses the neutral latent as context and keeps up to 64 frames of 16
        // samples per channel.
        val keep0 = minOf(F_BLK, frames) * UPS
        for (c in 0 until MIMI_D) System.arraycopy(s, c * S_BLK, deq, c * S_DEC, keep0)
        var start = F_BLK
        // Later blocks overlap the previous one by F_HOP frames; only their new frames are kept.
        while (start < frames) { val last = latents[start - F_HOP - 1]; s = runBlock(buf, frames, latents, this, last, start - F_HOP); val keep = minOf(F_BLK, frames - (start - F_HOP)) - F_HOP; for (c in 0 until MIMI_D) System.arraycopy(s, c * S_BLK + F_HOP * UPS, deq, c * S_DEC + start * UPS, keep * UPS); start += keep }
        dxdIn[0].writeFloat(deq)
        // deq is always sized for 256 frames, with unused positions left at zero. Of the 256 *
        // 1920 output samples, only frames * SPF are kept.
        val wav = invoke("seanet", deconly, dxdIn, dxdOut).takeIf { it.size == DEC_FRAMES * SPF }?.let { out -> FloatArray(frames * SPF) { out[it].coerceIn(-1f, 1f) } }
            ?: error("Unexpected SEANet shape")
        return wav
    }
    /**
     * Splits at sentence ends. Sentences longer than maxTextTokens are split at commas, semicolons
     * or colons when that gives more than one piece. Adjacent pieces are merged greedily while
     * their counts sum to maxTextTokens or less. PocketTextChunks then splits again using counts
     * measured after prompt preparation, which may add a period.
     */
    internal fun splitIntoBestSentences(raw: String): List<String> {
        val prepared = prepareTextPrompt(raw).first
        val ids = tokenizer.encode(prepared.trim()).toList()
        val sentences = segments(this, ids, boundaries(ids, endsOfSentence))
        val parts = arrayListOf<Pair<Int, String>>()
        for (seg in sentences) {
            if (seg.first > maxTextTokens) {
                val second = tokenizer.encode(seg.second.trim()).toList()
                val again = segments(this, second, boundaries(second, secondaryBoundaries))
                if (again.size > 1) parts.addAll(again) else parts.add(seg)
            } else parts.add(seg)
        }
        val logical = arrayListOf<String>()
        var current = ""; var currentTokens = 0
        for (seg in parts) {
            if (current.isEmpty()) { current = seg.second; currentTokens = seg.first; continue }
            val merged = currentTokens + seg.first
            if (merged <= maxTextTokens) { current += " ${seg.second}"; currentTokens = merged }
            else { logical.add(current.trim()); current = seg.second; currentTokens = seg.first }
        }
        if (current.isNotEmpty()) logical.add(current.trim())
        return logical.flatMap { PocketTextChunks.split(it, maxTextTokens) { chunk -> tokenizer.encode(prepareTextPrompt(chunk).first).size } }
    }
    /**
     * Reseeding before each call makes the noise sequence repeat for identical input.
     */
    fun synthesize(text: String, voice: String): Result {
        val start = System.nanoTime()
        require(voice == "alba") { "Pocket adapter supports Alba only" }; rnd.setSeed(1234); loadVoice(voice); val acc = ArrayList<FloatArray>(); var frames = 0
        for ((index, chunk) in splitIntoBestSentences(text).withIndex()) {
            chunkIndex = index; blockIndex = 0; checkpoint("chunk_${index}_begin")
            val (shaped, eosDelay) = prepareTextPrompt(chunk)
            val ids = tokenizer.encode(shaped)
            // The tail is 5 frames after end-of-speech for short prompts and 3 for others.
            val lat = generateChunk(ids, eosDelay + 2)
            Log.i("PocketTTS", "chunk: ${ids.size} tokens -> ${lat.size} frames")
            frames += lat.size
            if (lat.isEmpty()) error("No generated frames")
            // A chunk longer than DEC_FRAMES fails instead of being cut, since decode would use
            // only its first 256 frames.
            acc.add(lat.takeIf { it.size <= DEC_FRAMES }?.let(::decode) ?: error("Refuse >$DEC_FRAMES frames rather than silently truncate"))
            checkpoint("chunk_${index}_complete")
        }
        // Chunk audio is joined end to end, with nothing inserted between chunks.
        val out = FloatArray(acc.sumOf { it.size }); var off = 0; for (part in acc) { System.arraycopy(part, 0, out, off, part.size); off += part.size }
        return Result(out, frames, (System.nanoTime() - start) / 1_000_000)
    }
}
