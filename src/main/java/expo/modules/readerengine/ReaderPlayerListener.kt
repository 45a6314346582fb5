/*
 * Handles Media3 player callbacks for ReaderPlaybackService, reading and changing its shared
 * fields such as wantsPlay, failure, producer, chunks and ranges. Buffering and end-of-queue
 * states drive underrun logging, an automatic pause when the offline pocket-litert-alba voice
 * falls behind, and the hand-off to a deferred plan or a pending direct fallback. Play and pause
 * changes control audio focus and ticking, and can restart the producer from nextCursor. Item
 * transitions and seeks close and open measurement intervals and trim old queue items. Most
 * handlers return early while service.fallback is set, and onEvents pushes state out after each
 * batch of events.
 */
package expo.modules.readerengine

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.text.CueGroup
import androidx.media3.common.text.Cue
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import org.json.JSONObject
import unnamed.JsonObjects

/**
 * Keeps only the service reference, so all the state it reads or changes lives on the service.
 */
class ReaderPlayerListener(private val service: ReaderPlaybackService) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (service.fallback) return
        // Buffering at item index 0 is the first load, so only buffering on a later item while
        // play is wanted counts as an underrun.
        if (state == Player.STATE_BUFFERING && service.wantsPlay && service.player.currentMediaItemIndex > 0) {
            service.record(
                JsonObjects.of("event", "underrun")
                    .put("elapsedRealtime", SystemClock.elapsedRealtime())
                    .put("speed", service.player.playbackParameters.speed)
            )
        }
        // Pauses only when all of these hold: the queue is starved (buffering past the first item,
        // or ended with items still present), the producer is running, less than 1000 ms of queued
        // audio remains, and the offline pocket-litert-alba voice is selected. For example, 800 ms
        // remaining with the producer running triggers the pause, but 1200 ms does not.
        if (((state == Player.STATE_BUFFERING && service.player.currentMediaItemIndex > 0) ||
                (state == Player.STATE_ENDED && service.player.mediaItemCount > 0)) &&
            service.wantsPlay &&
            service.producer?.isRunning() == true &&
            service.queueSnapshot().optLong("remainingQueuedConsumptionMs") < 1000L &&
            service.prefs.optString("neuralModel") == "pocket-litert-alba" &&
            service.desiredVoice(service.prefs) == "enhanced-offline"
        ) {
            // wantsPlay, the paused-at time, the failure text and the logged event are all set
            // before checkpoint is called.
            service.wantsPlay = false
            service.player.pause()
            service.setPausedAt(SystemClock.elapsedRealtime())
            service.failure = "Pocket needs more prepared audio. Prepare audio ahead, lower the speed, or choose another offline voice."
            service.record(JsonObjects.of("event", "neural_buffer_pause").put("speed", service.player.playbackParameters.speed))
            service.checkpoint()
        }
        // The measurement is closed before any hand-off below, so it still runs when a deferred
        // plan or a direct fallback takes over and returns.
        if (state == Player.STATE_ENDED) service.finishMeasurement(true)
        // A true result means playback was taken over, so the stop handling and updateStalls below
        // are skipped.
        if (state == Player.STATE_ENDED && service.applyDeferredPlan()) return
        if (state == Player.STATE_ENDED && service.pendingDirectFallback != null && service.enterPendingDirect()) return
        // When the queue ends and no producer is running, nothing more will be queued, so the wish
        // to play is cleared. While a producer runs, wantsPlay stays set.
        if (state == Player.STATE_ENDED && service.producer?.isRunning() != true) {
            service.wantsPlay = false
            service.checkpoint()
        }
        service.updateStalls()
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Changes raised while the queue is being rebuilt neither log nor alter wantsPlay.
        if (service.changingQueue || service.fallback) return
        service.record(
            JSONObject()
                .put("event", "play_when_ready")
                .put("playWhenReady", playWhenReady)
                .put("reason", reason)
                .put("elapsedRealtime", SystemClock.elapsedRealtime())
                .put("controllerPackage", (try {
                    service.session
                } catch (e: UninitializedPropertyAccessException) {
                    null
                })?.controllerForCurrentRequest?.packageName ?: JSONObject.NULL)
        )
        // From here wantsPlay follows the player's play-when-ready flag, and a pause ends the
        // current stall interval.
        service.wantsPlay = playWhenReady
        if (!playWhenReady) service.stalls.interrupt(SystemClock.elapsedRealtime())
        if (playWhenReady) {
            service.setPausedAt(0)
            service.ensureTicking()
            service.acquireFocus()
            // Synthesis restarts from nextCursor and nextSpeechOffset only when no direct fallback
            // is pending, no producer is running and the cursor is still inside units. Once the
            // cursor is past the last unit, nothing restarts.
            if (service.wantsPlay && service.pendingDirectFallback == null &&
                service.producer?.isRunning() != true && service.nextCursor < service.units.length()) {
                service.startProducer(service.nextCursor, 0, service.nextSpeechOffset)
            }
        } else {
            service.setPausedAt(SystemClock.elapsedRealtime())
            // Audio focus is kept while resumeAfterFocus is set.
            if (!service.resumeAfterFocus) service.releaseFocus()
            service.checkpoint()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Ticking is started even in fallback mode, because this call comes before the fallback
        // return.
        if (isPlaying) service.ensureTicking()
        if (service.fallback) return
        service.updateMeasurement(isPlaying)
        service.updateStalls()
        // A requestedPlayAt of 0 means no request is pending, and resetting it means
        // first_playback is logged once per request. For example, a request at 10000 and playback
        // at 10350 logs 350 ms.
        if (isPlaying && service.requestedPlayAt > 0L) {
            service.record(
                JsonObjects.of("event", "first_playback")
                    .put("latencyMs", SystemClock.elapsedRealtime() - service.requestedPlayAt)
            )
            service.requestedPlayAt = 0L
        }
        service.checkpoint()
    }

    override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
        if (service.fallback) return
        service.transitionMeasurement(item, reason, service.player.currentPosition)
        service.updateMeasurement(service.player.isPlaying)
        service.locate()
        service.checkpoint()
        // Drops items before the previous one, then forgets chunks that are no
        // longer queued as media items.
        Handler(Looper.getMainLooper()).post {
            val currentMediaItemIndex = service.player.currentMediaItemIndex
            if (currentMediaItemIndex > 1) {
                // The end index is excluded, so at index 3 this removes items 0 and 1 and keeps
                // the previous item 2 and the current item 3. At index 0 or 1 nothing is removed.
                service.player.removeMediaItems(0, currentMediaItemIndex - 1)
            }
            // Chunks and ranges are keyed by mediaId, so any id that is no longer queued is
            // dropped from both.
            val queued = (0 until service.player.mediaItemCount)
                .map { service.player.getMediaItemAt(it).mediaId }
                .toSet()
            service.chunks.keys.filter { it !in queued }.forEach { id ->
                service.chunks.remove(id)
                service.ranges.remove(id)
            }
        }
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        if (service.fallback || service.changingQueue) return
        // Only the echo of a measurement recovery seek skips the stall interruption.
        if (reason == Player.DISCONTINUITY_REASON_SEEK ||
            reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT
        ) {
            // The stored recovery item is cleared on every seek, so it can excuse at most the next
            // seek, and only if the player is now on that same media id.
            val observedSeekItem = service.measurementRecoverySeekItem
            val internalSeekEcho = observedSeekItem != null &&
                observedSeekItem == service.player.currentMediaItem?.mediaId
            service.measurementRecoverySeekItem = null
            if (!internalSeekEcho) {
                service.stalls.interrupt(SystemClock.elapsedRealtime())
            }
            // Close the current interval and start a new one at the new position.
            service.finishMeasurement(false)
            service.beginMeasurement(service.player.currentMediaItem, newPosition.positionMs)
            service.updateMeasurement(service.player.isPlaying)
        }
    }

    /**
     * The callbacks returning Unit here and below are deliberate no-ops.
     */
    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) = Unit
    override fun onAudioSessionIdChanged(audioSessionId: Int) = Unit
    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) = Unit
    override fun onVideoSizeChanged(videoSize: VideoSize) = Unit
    override fun onVolumeChanged(volume: Float) = Unit
    override fun onCues(cues: List<Cue>) = Unit
    override fun onCues(cueGroup: CueGroup) = Unit
    override fun onMetadata(metadata: Metadata) = Unit
    override fun onTracksChanged(tracks: Tracks) = Unit
    override fun onPlayerError(error: PlaybackException) {
        // A pending direct fallback gets the first chance to recover. Only when there is none, or
        // enterPendingDirect returns false, is the error shown and play cancelled.
        if (service.fallback || (service.pendingDirectFallback != null && service.enterPendingDirect())) return
        service.failure = "Audio playback failed. Try another system voice."
        service.wantsPlay = false
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) = Unit
    override fun onPlaybackSuppressionReasonChanged(suppressionReason: Int) = Unit
    override fun onPlayerErrorChanged(error: PlaybackException?) = Unit
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = Unit
    override fun onRenderedFirstFrame() = Unit
    override fun onRepeatModeChanged(repeatMode: Int) = Unit
    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) = Unit
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = Unit
    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) = Unit
    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) = Unit
    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) = Unit
    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) = Unit
    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) = Unit
    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) = Unit
    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) = Unit
    override fun onTimelineChanged(timeline: Timeline, reason: Int) = Unit
    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) = Unit
    override fun onIsLoadingChanged(isLoading: Boolean) = Unit
    override fun onSurfaceSizeChanged(width: Int, height: Int) = Unit
    override fun onPositionDiscontinuity(reason: Int) = Unit
    override fun onLoadingChanged(isLoading: Boolean) = Unit

    override fun onEvents(player: Player, events: Player.Events) {
        // Runs once per batch of player events, so state is published even for the events the
        // handlers above ignore or return early from.
        service.notifyPlaybackState()
    }
}
