package expo.modules.readerengine

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Polls every 250 ms and cancels synthesis once the ladder policy judges the buffered runway too short for it.
internal suspend fun ReaderPlaybackService.guardProducer(abandoned: AtomicBoolean, adapter: EnhancedVoice) {
    while (coroutineContext.isActive) {
        delay(250)
        // Judged only while play is wanted and items are queued; otherwise polling continues.
        if (wantsPlay && player.mediaItemCount > 0) {
            if (VoiceLadderPolicy.abandonPocketSynthesis(
                    (bufferedSeconds() * 1000.0 * ladderSpeed()).toLong(),
                    ladderSpeed()
                )
            ) {
                abandoned.set(true)
                adapter.cancelSynthesis()
                return
            }
        }
    }
}
