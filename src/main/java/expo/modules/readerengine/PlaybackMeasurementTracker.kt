/*
 * Tracks one media item at a time and, when it ends, emits a JSON "chunk_playback" record that
 * compares the audio covered against wall-clock and playing time. begin snapshots the chunk found
 * by media id and resets the timers. update starts the wall clock on the first playing call and
 * adds up playing intervals. finish closes any open interval, records only if playback ever
 * started, and clears the item. transition runs finish and then begin, keeping all state in the
 * mutable fields.
 */
package expo.modules.readerengine

import android.os.SystemClock
import java.security.MessageDigest
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject
import androidx.media3.common.MediaItem

/**
 * Zero marks the timestamp fields below as unset, so a clock reading of exactly 0 would be treated
 * as not started.
 */
internal class PlaybackMeasurementTracker(
    private val chunkFor: (String) -> Chunk?,
    private val selectedRate: () -> Number,
    private val record: (JSONObject) -> Unit,
    private val clock: () -> Number = { SystemClock.elapsedRealtime() }
) {
    internal var measuredItem: String? = null
    internal var measuredAudioMs = 0L
    internal var measuredStartPositionMs = 0L
    internal var measuredCallbackPositionMs = 0L
    internal var measuredAutomaticStart = false
    internal var measuredWords: Int? = null
    internal var measuredWhitespaceWords: Int? = null
    internal var measuredTextSha256: String? = null
    internal var measuredParts = JSONArray()
    internal var measuredPartsComplete = false
    internal var measuredVoice = ""
    internal var measuredBackend = "unknown"
    internal var measuredWallStart = 0L
    // Start of the open playing interval, or 0 while paused. measuredPlayingMs holds the sum of
    // closed intervals.
    internal var measuredPlayingSince = 0L
    internal var measuredPlayingMs = 0L

    fun begin(item: MediaItem?, positionMs: Long) {
        measuredItem = item?.mediaId
        val chunk = item?.mediaId?.let(chunkFor)
        measuredAudioMs = chunk?.durationMs ?: 0L
        measuredVoice = chunk?.voice ?: ""
        // The backend is "neural" only for the enhanced-offline voice, and "unknown" when no chunk
        // was found for the id.
        measuredBackend = when { chunk == null -> "unknown"; chunk.voice == "enhanced-offline" -> "neural"; else -> "system" }
        measuredWords = chunk?.let { PlaybackMeasurements.spokenWords(it.text) }
        measuredWhitespaceWords = chunk?.let { """\S+""".toRegex().findAll(it.text).count() }
        measuredTextSha256 = chunk?.let {
            // Lowercase hex SHA-256 of the text's UTF-8 bytes, two characters per byte.
            MessageDigest.getInstance("SHA-256").digest(it.text.toByteArray()).joinToString("") { byte -> "%02x".format(byte) }
        }
        // Parts are exported only if every one passes these bounds. An empty list, more than 128
        // parts, or a single bad part leaves the array empty and the flag false.
        measuredPartsComplete = chunk != null &&
            chunk.parts.isNotEmpty() &&
            chunk.parts.size <= 128 &&
            chunk.parts.all {
            it.unitId.isNotEmpty() &&
                it.unitId.length <= 512 &&
                it.tokenStart >= 0 &&
                    it.charStart >= 0 &&
                    it.charEnd >= it.charStart &&
                    it.charEnd <= chunk.text.length
        }
        measuredParts = JSONArray()
        // The flag is true only when chunk is non-null, which the assertion relies on.
        if (measuredPartsComplete) chunk!!.parts.forEach {
            val part = JSONObject().put("unitId", it.unitId).put("tokenStart", it.tokenStart)
                .put("charStart", it.charStart).put("charEnd", it.charEnd)
            // Speech offsets and the mapped flag are included only when spanVersion is above 0.
            if (chunk.spanVersion > 0) {
                part.put("spanVersion", chunk.spanVersion).put("speechCharStart", it.sourceCharStart)
                    .put("speechCharEnd", it.sourceCharEnd).put("mapped", it.mapped)
            }
            measuredParts.put(part)
        }
        // Negative positions are clamped to 0.
        measuredStartPositionMs = positionMs.coerceAtLeast(0)
        measuredCallbackPositionMs = measuredStartPositionMs
        measuredAutomaticStart = false
        // With the timers zeroed, nothing is recorded unless update(true) arrives before finish.
        measuredWallStart = 0; measuredPlayingMs = 0; measuredPlayingSince = 0
    }

    fun finish(complete: Boolean) {
        if (measuredItem == null) return
        val now = clock().toLong()
        // Closes an interval that update(false) never ended, so time played up to now still
        // counts.
        if (measuredPlayingSince > 0) measuredPlayingMs += now - measuredPlayingSince
        // If playback never started or the duration is 0, no record is written, but the item is
        // still cleared below.
        if (measuredWallStart > 0 && measuredAudioMs > 0) {
            // Wall time is floored at 1 ms so the factor below never divides by zero. For example,
            // audioMs 3000 over a wall of 1500 gives an effectiveFactor of 2.0.
            val wall = max(1L, now - measuredWallStart); val playingMs = measuredPlayingMs
            val audioMs = PlaybackMeasurements.completedAudioMs(measuredAudioMs, measuredStartPositionMs)
            record(JSONObject().put("event", "chunk_playback").put("complete", complete)
                .put("audioMs", audioMs).put("sourceAudioMs", measuredAudioMs)
                .put("startPositionMs", measuredStartPositionMs)
                .put("callbackPositionMs", measuredCallbackPositionMs)
                .put("automaticWholeChunkStart", measuredAutomaticStart)
                .put("fullChunkFromStart", complete && measuredStartPositionMs == 0L)
                .put("spokenWords", measuredWords ?: JSONObject.NULL)
                .put("whitespaceWords", measuredWhitespaceWords ?: JSONObject.NULL)
                .put("submittedTextSha256", measuredTextSha256 ?: JSONObject.NULL)
                .put("submittedParts", measuredParts)
                .put("submittedPartsComplete", measuredPartsComplete)
                .put("voice", measuredVoice)
                .put("backend", measuredBackend).put("wallMs", wall).put("playingMs", playingMs)
                .put("effectiveFactor", audioMs.toDouble() / wall)
                .put("selectedRate", selectedRate().toDouble()))
        }
        measuredItem = null; measuredPlayingSince = 0
    }

    fun transition(item: MediaItem?, reason: Int, callbackPositionMs: Long) {
        // Reason 1 finishes the previous chunk as complete; a clip starting at 0 then
        // counts as an automatic whole-chunk start.
        val automaticWholeChunkStart = reason == 1 &&
            item?.clippingConfiguration?.startPositionMs == 0L
        // Must run before begin, because begin overwrites the fields that finish reads.
        finish(reason == 1)
        begin(item, if (automaticWholeChunkStart) 0L else callbackPositionMs)
        // Set after begin, because begin copies the start position here. For example, reason 1,
        // clip start 0 and callback 40 give a start of 0 and a callback of 40.
        measuredCallbackPositionMs = callbackPositionMs.coerceAtLeast(0)
        measuredAutomaticStart = automaticWholeChunkStart
    }

    fun update(playing: Boolean) {
        if (measuredItem == null) return
        val now = clock().toLong()
        if (playing) {
            // Wall clock starts with the first playing update.
            if (measuredWallStart == 0L) measuredWallStart = now
            if (measuredPlayingSince == 0L) measuredPlayingSince = now
        } else {
            if (measuredPlayingSince > 0) {
                // For example, playing at 1000 and paused at 1600 adds 600 ms.
                measuredPlayingMs += now - measuredPlayingSince
                measuredPlayingSince = 0
            }
        }
    }

}
