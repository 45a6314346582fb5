/*
 * Logs a prefetch synthesis event with the Pocket model for the language, the time elapsed since
 * started, the trimmed audio length and pocketRate, or JSON null when it is unset.
 */
package expo.modules.readerengine

import android.os.SystemClock
import org.json.JSONObject

private fun ReaderPlaybackService.recordPrefetch(language: String, started: Long, trim: WavSilence.Result) = record(
    JSONObject().put("event", "synthesis").put("operation", "prefetch").put("model", pocketModel(language))
        .put("elapsedMs", SystemClock.elapsedRealtime() - started).put("audioMs", trim.durationMs)
        .put("pocketRate", pocketRate ?: JSONObject.NULL))
