/*
 * Logs a load duration only for names of 1 to 40 lowercase letters or hyphens; other names and
 * negative, infinite or NaN durations are skipped.
 */
package expo.modules.readerengine

import android.util.Log
import java.util.regex.Pattern

class RecordReaderLoad : Function1<Array<Any?>, Any?> {
  override fun invoke(array: Array<Any?>): Any? {
    val durationMs = (array[1] as Number).toDouble()
    if (!Pattern.compile("[a-z-]{1,40}").matcher(array[0] as String).matches()) {
      return Unit
    }

    // Only finite, non-negative durations are logged
    if (Math.abs(durationMs) <= Double.MAX_VALUE && durationMs >= 0.0) {
      Log.i("AudioReadingLoad", array[0] as String + " elapsedMs=" + durationMs)
    }

    return Unit
  }
}
