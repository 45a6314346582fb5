package expo.modules.readerengine

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * Wraps the device's text-to-speech engine. [ready] completes once the engine
 * has connected, or fails when no engine is installed. Utterance events are
 * delivered to [Callbacks] on the main thread; synthesis requests are tracked
 * until the engine reports them done or failed.
 */
internal class SystemSpeech(context: Context, private val callbacks: Callbacks) {
    val ready = CompletableDeferred<Unit>()

    /** Pending synthesis requests by utterance id, completed by the engine's events. */
    private val waits = mutableMapOf<String, CompletableDeferred<Unit>>()
    private val main = Handler(Looper.getMainLooper())
    val tts = TextToSpeech(context) {
        // Any status other than SUCCESS fails ready, so voices() and other awaiting callers throw.
        if (it == TextToSpeech.SUCCESS) ready.complete(Unit) else ready.completeExceptionally(
            IllegalStateException("Install an Android text-to-speech engine to listen.")
        )
    }

    init {
        // Engine events are handed to the main thread.
        tts.setOnUtteranceProgressListener(
            object : UtteranceProgressListener() {
                override fun onStart(id: String) {
                    main.post { callbacks.onStart(id) }
                }

                override fun onRangeStart(id: String, start: Int, end: Int, frame: Int) {
                    main.post { callbacks.onRange(id, start, end, frame) }
                }

                override fun onDone(id: String) {
                    main.post {
                        // Removed before completing, so each request completes at most once even
                        // if the engine reports it twice.
                        waits.remove(id)?.complete(Unit)
                        callbacks.onDone(id)
                    }
                }

                @Deprecated("Deprecated in Java")
                override fun onError(id: String) {
                    // The older error event carries no code and is reported as -1.
                    onError(id, -1)
                }

                override fun onError(id: String, code: Int) {
                    main.post {
                        // A failed request completes exceptionally, so whoever awaits it sees the
                        // error code instead of waiting forever.
                        waits.remove(id)?.completeExceptionally(
                            IllegalStateException("System voice synthesis failed ($code).")
                        )
                        callbacks.onError(id, code)
                    }
                }

                override fun onBeginSynthesis(id: String, sampleRate: Int, audioFormat: Int, channels: Int) {
                    main.post { callbacks.onBeginSynthesis(id, sampleRate) }
                }
            },
        )
    }

    /** Base language of the text being read, as set by [setLanguage]. */
    var language: String = "und"
        private set
    /** Saved voice names by language. */
    private var savedVoices: Map<String, String> = emptyMap()
    /** The language for which the last [applyLanguage] found no system voice, or null. */
    var missingLanguage: String? = null
        private set
    /** Whether a voice was selected for [language], and the voice it replaced. */
    private var languageVoice = false
    private var voiceBeforeLanguage: Voice? = null

    /**
     * Switches to a system voice for [language] when it isn't English, and
     * returns to the voice it replaced when no such voice is chosen.
     */
    private fun applyLanguage() {
        val voices = tts.voices
        val chosen = if (SpeechLanguage.english(language) || voices == null) null else {
            val saved = savedVoices[language]
            SystemVoiceChoice.choose(
                voices.map(::info), language, Locale.getDefault().country, saved,
            )
        }
        // A language counts as missing only when it isn't English and the engine did list its
        // voices.
        missingLanguage = if (SpeechLanguage.english(language) || chosen != null || voices == null) {
            null
        } else language
        if (chosen != null) {
            // The replaced voice is saved only on the first switch, so moving between two
            // non-English languages keeps the voice that was there before either.
            if (!languageVoice) voiceBeforeLanguage = tts.voice
            languageVoice = true
            if (tts.voice?.name != chosen) voices.firstOrNull { it.name == chosen }?.let { tts.voice = it }
        } else if (languageVoice) {
            // Cleared before restoring: with no saved voice, selectVoice calls applyLanguage
            // again, which then finds languageVoice false and does nothing further.
            languageVoice = false
            voiceBeforeLanguage?.let { tts.setVoice(it) } ?: selectVoice("", true)
        }
    }

    /** Runs [queue] with the voice for [passage], restoring the current voice afterwards. */
    private fun <T> inPassage(passage: String, queue: () -> T): T {
        val chosen = passageVoice(passage)
        val default = tts.voice
        // With no passage voice, or the same one already active, queue runs without any voice
        // switch.
        if (chosen == null || default?.name == chosen.name) return queue()
        tts.setVoice(chosen)
        return try {
            queue()
        } finally {
            // Restored in finally, so the voice comes back even if queue throws; if no voice was
            // active, none is restored.
            default?.let { tts.setVoice(it) }
        }
    }

    /** Describes [voice] for [SystemVoiceChoice]. */
    private fun info(voice: Voice) = SystemVoiceInfo(
        voice.name,
        iso639(voice.locale),
        voice.locale.country,
        voice.isNetworkConnectionRequired,
        voice.features?.contains("notInstalled") ?: false,
        voice.quality,
    )

    /** The two-letter code for a three-letter language where one exists, otherwise the language as given. */
    private fun iso639(locale: Locale): String {
        val language = locale.language
        if (language.length != 3) return language
        return Locale.getISOLanguages().firstOrNull {
            // iso3Language throws when a language has no three-letter code, so such entries count
            // as no match; for example "deu" maps to "de".
            runCatching { Locale(it).isO3Language == language }.getOrDefault(false)
        } ?: language
    }

    /**
     * The voice for [passage]'s language: for English, the voice that was
     * replaced by the language voice; otherwise the voice [SystemVoiceChoice]
     * picks.
     */
    private fun passageVoice(passage: String): Voice? {
        // An empty passage means the current voice is used unchanged.
        if (passage.isEmpty()) return null
        val voices = tts.voices ?: return null
        val language = when {
            SpeechLanguage.english(passage) -> "en"
            else -> SpeechLanguage.base(passage)
        }
        if (language == "en") {
            val system = voiceBeforeLanguage
            // An English passage inside a non-English book goes back to the voice the language
            // voice replaced.
            if (system != null && languageVoice) return system
        }
        val preferred = SystemVoiceChoice.choose(
            voices.map(::info), language, Locale.getDefault().country, savedVoices[language],
        ) ?: return null
        return voices.firstOrNull { it.name == preferred }
    }

    /** Interrupts whatever is being spoken or synthesized right now. */
    fun stop() {
        tts.stop()
    }

    /** Cancels and forgets all pending synthesis requests. */
    fun cancelPending() {
        // Cancelled rather than dropped, so callers awaiting a request end with a cancellation
        // instead of waiting forever.
        waits.values.forEach { it.cancel() }
        waits.clear()
    }

    val engineName: String? get() = tts.defaultEngine

    /** Sets the base language of [tag] and the saved voice names by language from [saved]. */
    fun setLanguage(tag: String, saved: JSONObject?) {
        language = SpeechLanguage.base(tag)
        this.savedVoices = saved?.let { voices ->
            voices.keys().asSequence().associateWith { voices.optString(it) }
        } ?: emptyMap()
    }

    /** Selects the voice named [name] (empty for the engine default). With [offlineDefault],
     * a network voice chosen by default is replaced by an offline voice in the
     * device's language. */
    fun selectVoice(name: String, offlineDefault: Boolean) {
        val chosen = if (name.isEmpty()) tts.defaultVoice
        else tts.voices?.firstOrNull { it.name == name }
        chosen?.let { tts.setVoice(it) }
        val current = tts.voice
        // Only the engine default or "enhanced-offline" is swapped for an offline voice; an
        // explicitly named network voice is kept.
        if (offlineDefault && current != null && current.isNetworkConnectionRequired &&
            (name.isEmpty() || name == "enhanced-offline")
        ) {
            // Prefer an offline voice in the device's language.
            tts.voices?.firstOrNull {
                !it.isNetworkConnectionRequired && it.locale.language == Locale.getDefault().language
            }?.let { tts.setVoice(it) }
        }
        applyLanguage()
    }

    /** Drops the pending request for [id] without completing it. */
    fun forget(id: String) {
        // Whoever already holds the deferred for id is never completed afterwards.
        waits.remove(id)
    }

    val voiceName: String? get() = tts.voice?.name

    /** The installed voices, ordered for [language], as a JSON array. */
    suspend fun voices(): String {
        ready.await()
        val installed = tts.voices.orEmpty().associateBy { it.name }
        return SystemVoiceChoice.ordered(
            installed.values.map(::info).filter { !it.notInstalled }, language,
        ).map { info ->
            val voice = installed.getValue(info.name)
            JSONObject()
                .put("id", info.name)
                .put("label", "${voice.locale.displayName} · ${info.name}")
                .put("offline", !info.networkRequired)
                .put("language", info.language)
        }.let(::JSONArray).toString()
    }

    fun setSpeechRate(rate: Float) {
        tts.setSpeechRate(rate)
    }

    /** Speaks [text], flushing the queue, in the voice for [passage]. */
    fun speak(text: CharSequence, id: String, rate: Float, volume: Float, passage: String = ""): Int {
        // Attributes are set on every call, marking the audio as speech played as media.
        tts.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        tts.setSpeechRate(rate)
        return inPassage(passage) {
            // QUEUE_FLUSH discards anything still queued before this utterance.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle().apply { putFloat("volume", volume) }, id)
        }
    }

    /**
     * Writes [text] to [file] in the voice for [passage]; the result completes
     * when the engine reports [id] done. Fails with [failure] when the engine
     * refuses the request.
     */
    fun synthesizeToFile(text: CharSequence, file: File, id: String, failure: String, passage: String = ""): CompletableDeferred<Unit> {
        val expected = CompletableDeferred<Unit>()
        // Registered before queuing, so the engine's done or failed event for id always finds the
        // request waiting.
        waits[id] = expected
        val queued = inPassage(passage) { tts.synthesizeToFile(text, null, file, id) }
        if (queued != TextToSpeech.SUCCESS) {
            // A refused request is dropped so no later event completes it; error() then throws
            // IllegalStateException carrying failure.
            waits.remove(id)
            error(failure)
        }
        return expected
    }

    /** The events a [SystemSpeech] delivers on the main thread. */
    interface Callbacks {
        fun onStart(id: String)
        fun onRange(id: String, start: Int, end: Int, frame: Int)
        fun onDone(id: String)
        fun onError(id: String, code: Int)
        fun onBeginSynthesis(id: String, sampleRate: Int)
    }

    /** Cancels pending requests and releases the engine. */
    fun shutdown() {
        cancelPending()
        tts.shutdown()
    }
}
