/*
 * Accumulates playback telemetry events into lifetime counters and turns them into a JSON report.
 * Each event object passed to record is dispatched on its "event" field. Fallback and underrun
 * events bump plain counters, synthesis events split into cached and uncached totals, and
 * completed chunk_playback events add audio, playing and wall time. Every synthesis and completed
 * chunk is also credited to one of at most three per-voice VoiceTotals buckets, so global and
 * per-voice sums move together. snapshot reads all of this without resetting it, and the companion
 * helpers compute a completed-audio duration and a word count under the same definition the report
 * publishes.
 */
package expo.modules.readerengine

import org.json.JSONObject

internal class PlaybackMeasurements {
    /**
     * Per-voice counters; the word fields only grow for chunks that passed the from-start word
     * check in record, so their rates divide by time from those chunks alone, not by all completed
     * time.
     */
    class VoiceTotals {
        var chunks = 0L; var audioMs = 0L; var playingMs = 0L; var wallMs = 0L
        var words = 0L; var wordChunks = 0L; var wordAudioMs = 0L
        var wordPlayingMs = 0L; var wordWallMs = 0L
        // Whitespace-token coverage is tracked independently of letter/digit word coverage.
        var whitespaceWords = 0L; var whitespaceChunks = 0L
        var whitespaceAudioMs = 0L; var whitespacePlayingMs = 0L
        var whitespaceWallMs = 0L
        var cached = 0L; var uncached = 0L; var generationMs = 0L; var generatedAudioMs = 0L
        fun snapshot(): JSONObject {
            // Returns words per minute as words × 60,000 / milliseconds, e.g. 150 words over
            // 60,000 ms gives 150.0; a zero duration yields JSON null instead of dividing by zero.
            fun rate(words: Long, duration: Long) =
                if (duration > 0) words * 60_000.0 / duration else JSONObject.NULL
            return JSONObject()
                .put("completedChunks", chunks).put("completedAudioMs", audioMs)
                .put("completedPlayingMs", playingMs).put("completedWallMs", wallMs)
                .put("fullChunkWords", words).put("wordCoveredChunks", wordChunks)
                .put("wordCoveredAudioMs", wordAudioMs).put("wordCoveredPlayingMs", wordPlayingMs)
                .put("wordCoveredWallMs", wordWallMs)
                .put("baselineWordsPerMinute", rate(words, wordAudioMs))
                .put("observedWordsPerMinuteWhilePlaying", rate(words, wordPlayingMs))
                .put("observedWordsPerMinuteOverChunkWallTime", rate(words, wordWallMs))
                .put("fullChunkWhitespaceWords", whitespaceWords)
                .put("whitespaceWordCoveredChunks", whitespaceChunks)
                .put("whitespaceWordCoveredAudioMs", whitespaceAudioMs)
                .put("whitespaceWordCoveredPlayingMs", whitespacePlayingMs)
                .put("whitespaceWordCoveredWallMs", whitespaceWallMs)
                .put("whitespaceBaselineWordsPerMinute", rate(whitespaceWords, whitespaceAudioMs))
                .put("whitespaceWordsPerMinuteWhilePlaying", rate(whitespaceWords, whitespacePlayingMs))
                .put("whitespaceWordsPerMinuteOverChunkWallTime", rate(whitespaceWords, whitespaceWallMs))
                .put("cachedSynthesisChunks", cached).put("uncachedSynthesisChunks", uncached)
                .put("uncachedGenerationMs", generationMs).put("uncachedGeneratedAudioMs", generatedAudioMs)
        }
    }

    /**
     * Service-lifetime totals across all voices; nothing here resets them, so snapshot reports
     * everything recorded since this object was created.
     */
    private var chunks = 0L; private var audioMs = 0L; private var playingMs = 0L; private var wallMs = 0L
    private var cachedSynthesis = 0L; private var uncachedSynthesis = 0L
    private var generationMs = 0L; private var generatedAudioMs = 0L
    private var underruns = 0L; private var neuralFallbacks = 0L
    private var wordExcludedChunks = 0L; private var incompleteChunks = 0L
    /**
     * Keyed only by "neural", "system" or "unknown", as chosen by voice.
     */
    private val voices = LinkedHashMap<String, VoiceTotals>()

    /**
     * Chooses the bucket from "backend", or from "voice" when backend is missing or empty;
     * "enhanced-offline" is merged into "neural", any other or absent value lands in "unknown",
     * and the bucket is created on first use.
     */
    private fun voice(event: JSONObject): VoiceTotals = voices.getOrPut(
        when (event.optString("backend").ifEmpty { event.optString("voice") }) {
            "neural", "enhanced-offline" -> "neural"
            "system" -> "system"
            else -> "unknown"
        },
    ) { VoiceTotals() }

    fun record(event: JSONObject) {
        // Unrecognised or missing event names match no branch and are ignored.
        when (event.optString("event")) {
            "neural_fallback" -> neuralFallbacks++
            "underrun" -> underruns++
            "synthesis" -> {
                val totals = voice(event)
                if (event.optBoolean("cached")) {
                    cachedSynthesis++; totals.cached++
                } else {
                    // Only uncached syntheses add generation time, and negative or missing timings
                    // count as zero so a bad event cannot shrink the totals.
                    uncachedSynthesis++; totals.uncached++
                    val elapsed = event.optLong("elapsedMs").coerceAtLeast(0)
                    val generated = event.optLong("audioMs").takeIf { it >= 0 } ?: 0
                    generationMs += elapsed; generatedAudioMs += generated
                    totals.generationMs += elapsed; totals.generatedAudioMs += generated
                }
            }
            "chunk_playback" -> {
                // Incomplete segments are an explicit coverage caveat.
                if (!event.optBoolean("complete")) { incompleteChunks++; return }
                // Completed-chunk totals are added before the word checks, so chunks excluded from
                // word coverage still count toward completed time.
                chunks++
                val expectedAudio = event.optLong("audioMs").coerceAtLeast(0)
                val playing = event.optLong("playingMs").coerceAtLeast(0)
                val wall = event.optLong("wallMs").coerceAtLeast(0)
                audioMs += expectedAudio; playingMs += playing; wallMs += wall
                val totals = voice(event); totals.chunks++
                totals.audioMs += expectedAudio; totals.playingMs += playing; totals.wallMs += wall
                // A chunk counts toward word rates only if it played from the start and carries a
                // non-negative spokenWords; the has check plus the -1 default rejects both a
                // missing and a negative count, and each rejected completed chunk is tallied in
                // wordExcludedChunks.
                if (event.optBoolean("fullChunkFromStart") && event.has("spokenWords") &&
                    event.optLong("spokenWords", -1) >= 0
                ) {
                    totals.wordChunks++; totals.words += event.getLong("spokenWords")
                    totals.wordAudioMs += expectedAudio
                    totals.wordPlayingMs += playing; totals.wordWallMs += wall
                } else wordExcludedChunks++
                if (event.optBoolean("fullChunkFromStart") && event.has("whitespaceWords") &&
                    event.optLong("whitespaceWords", -1) >= 0
                ) {
                    // Whitespace coverage uses the same test on whitespaceWords but keeps no
                    // exclusion count, so a chunk can be in one coverage set and not the other.
                    totals.whitespaceChunks++; totals.whitespaceWords += event.getLong("whitespaceWords")
                    totals.whitespaceAudioMs += expectedAudio
                    totals.whitespacePlayingMs += playing
                    totals.whitespaceWallMs += wall
                }
            }
        }
    }

    /**
     * Builds a fresh JSON object on each call from the current counters, with fixed text fields
     * describing coverage and each voice bucket serialised through VoiceTotals.snapshot;
     * effectiveFactorWhilePlaying is audio over playing time, e.g. 60,000 ms of audio played in
     * 50,000 ms gives 1.2, or null before any playing time.
     */
    fun snapshot() = JSONObject()
        .put("scope", "service lifetime")
        .put("completedChunks", chunks).put("completedAudioMs", audioMs)
        .put("completedPlayingMs", playingMs).put("completedWallMs", wallMs)
        .put("underruns", underruns)
        .put("cachedSynthesisChunks", cachedSynthesis).put("uncachedSynthesisChunks", uncachedSynthesis)
        .put("uncachedGenerationMs", generationMs).put("uncachedGeneratedAudioMs", generatedAudioMs)
        .put("neuralFallbackEvents", neuralFallbacks)
        .put("incompletePlaybackSegments", incompleteChunks)
        .put("wordExcludedCompletedChunks", wordExcludedChunks)
        .put("spokenWordDefinition", WORD_DEFINITION)
        .put(
            "whitespaceWordDefinition",
            "All nonempty whitespace-separated prepared chunk tokens, including " +
                "punctuation-only tokens; independent coverage from spokenWords",
        )
        .put(
            "wordCoverage",
            "Complete WAV chunks started at zero, including automatic transitions of " +
                "unclipped WAVs; offset resumes and incomplete segments excluded",
        )
        .put(
            "coverageCaveats",
            "Timing uses app-thread playback callbacks, not acoustic samples; " +
                "individual chunk rates can vary with callback delay. Direct live TTS " +
                "and ongoing/incomplete playback segments excluded; synthesis counts successful WAVs " +
                "including preparation, not failed attempts; pronunciation expansions " +
                "are not counted; wall WPM excludes gaps between chunks",
        )
        .put("voices", JSONObject(voices.mapValues { it.value.snapshot() }))
        .put("effectiveFactorWhilePlaying", if (playingMs > 0) audioMs.toDouble() / playingMs else JSONObject.NULL)

    companion object {
        const val WORD_DEFINITION =
            "Whitespace-separated prepared chunk tokens containing a Unicode letter or digit"

        // Subtracts the start offset, treating a negative offset as zero and flooring the result
        // at zero: 10,000 ms starting at 2,500 gives 7,500, and a start past the end gives 0.
        fun completedAudioMs(durationMs: Long, startPositionMs: Long): Long =
            (durationMs - startPositionMs.coerceAtLeast(0)).coerceAtLeast(0)

        // Counts whitespace-separated tokens that contain at least one letter or digit, matching
        // WORD_DEFINITION: "Hello, world — 42" has four tokens but "—" is dropped, giving 3.
        fun spokenWords(text: String): Int = Regex("\\S+").findAll(text)
            .count { word -> word.value.any(Char::isLetterOrDigit) }
    }
}
