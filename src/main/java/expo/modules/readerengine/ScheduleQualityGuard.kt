/*
 * Polls every 250 ms and cancels optional quality synthesis, with its owning job, once playback
 * needs the device. That happens while playing with under 15 seconds buffered, or at moderate or
 * worse thermal status on API 29+. The loop stops when the epoch changes or the voice stops being
 * neural.
 */
package expo.modules.readerengine

import android.os.Build
import android.os.PowerManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

private suspend fun ReaderPlaybackService.scheduleQualityGuard(
    owner: Job,
    generation: Int,
    target: EnhancedVoice,
    power: PowerManager
) {
    if (!owner.isActive) return
    delay(250)
    while (generation == epoch && target === neural) {
        val shouldYield = wantsPlay && bufferedSeconds() < 15 ||
            Build.VERSION.SDK_INT >= 29 &&
            power.currentThermalStatus >= PowerManager.THERMAL_STATUS_MODERATE
        if (!shouldYield) {
            if (!owner.isActive) return
            delay(250)
            continue
        }
        target.cancelSynthesis()
        owner.cancel(
            CancellationException("Optional quality work yielded to playback.")
        )
        return
    }
}
