/*
 * Wraps a transport player so media controllers see one document item in place of the transport's
 * own playlist, and sends play/pause, stop, navigation and skip commands to the session callbacks.
 * getState builds the reported state in one of two ways: from the forwarded transport state with
 * navigation and skip commands added, or entirely from a DirectState snapshot. Both results then
 * pass through documentState, which, when progress is set, replaces the playlist with the document
 * item and fixes its position. The setters must run on the application looper and call
 * invalidateState so the base class reads getState again. Seeks must first pass checkAdmission,
 * and an exception from any callback comes back as a failed future.
 */
package expo.modules.readerengine

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.ForwardingSimpleBasePlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * A forwarding player presenting a single-item view of a document playback session.
 * Play/pause, stop, item navigation and skip commands are routed to the session
 * callbacks. [setDirectState] and [setDocumentProgress] override the reported state;
 * [refresh] rebuilds it.
 */
class ReaderSessionPlayer(
  transport: Player,
  private val onPlay: () -> Unit,
  private val onPause: () -> Unit,
  private val onNavigate: (Int) -> Unit,
  private val onSkip: (Long) -> Unit,
  private val onStop: () -> Unit,
  private val checkAdmission: () -> Unit = {},
) : ForwardingSimpleBasePlayer(transport) {
  private companion object {
    /**
     * Used both as the amount passed to onSkip and as the seek back/forward increment in every
     * reported state, so a controller's skip label matches what onSkip receives.
     */
    const val SKIP_MS = 15_000L
    // Item navigation and seek back/forward commands, handled in [handleSeek].
    val semanticCommands = intArrayOf(
        Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, Player.COMMAND_SEEK_TO_NEXT,
        Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_BACK, Player.COMMAND_SEEK_FORWARD,
    )
    /** Constant command set published while a [DirectState] is set. */
    val directCommands: Player.Commands =
        Player.Commands.Builder().run {
          addAll(
              Player.COMMAND_PLAY_PAUSE, Player.COMMAND_STOP, Player.COMMAND_GET_CURRENT_MEDIA_ITEM, Player.COMMAND_GET_TIMELINE,
              Player.COMMAND_GET_METADATA, Player.COMMAND_GET_AUDIO_ATTRIBUTES, Player.COMMAND_GET_VOLUME,
          )
          // Navigation and skip are offered in direct mode even though the playlist holds one
          // item, because handleSeek turns them into callbacks.
          addAll(*semanticCommands)
          build()
        }
  }
  // getState reports this snapshot as given; playbackState is a Player.STATE_* value, positionMs
  // must be non-negative, and a null playbackParameters falls back to the transport's.
  data class DirectState(
    val mediaItem: MediaItem,
    val playbackState: Int,
    val playWhenReady: Boolean,
    val positionMs: Long = 0L,
    val error: PlaybackException? = null,
    val playbackParameters: PlaybackParameters? = null,
  )
  // setDocumentProgress requires durationMs > 0 and positionMs within 0..durationMs. Data class
  // equality lets that setter skip invalidation when it receives an equal value.
  data class DocumentProgress(
    val mediaItem: MediaItem,
    val durationMs: Long,
    val positionMs: Long,
  )
  // When set, replaces the forwarded playback state reported by [getState].
  private var directState: DirectState? = null
  private var documentProgress: DocumentProgress? = null
  // Overlays the document as the single current item, with its duration and position.
  private fun documentState(state: State): State {
    // Without progress the state is returned as built, so both branches of getState can call this
    // unconditionally.
    val progress = documentProgress ?: return state
    val item = MediaItemData.Builder(progress.mediaItem.mediaId)
    item.setMediaItem(progress.mediaItem)
    item.setMediaMetadata(progress.mediaItem.mediaMetadata)
    // Milliseconds to microseconds, e.g. 90_000 ms becomes 90_000_000 µs.
    item.setDurationUs(progress.durationMs * 1_000)
    item.setIsPlaceholder(false)
    val builder = state.buildUpon()
    builder.setPlaylist(ImmutableList.of(item.build()))
    builder.setCurrentMediaItemIndex(0)
    val commands = state.availableCommands.buildUpon()
    // Seeking inside or between items is withdrawn: the reported position comes from progress, so
    // a seek sent on to the transport would not change it.
    commands.remove(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
    commands.remove(Player.COMMAND_SEEK_TO_MEDIA_ITEM)
    builder.setAvailableCommands(commands.build())
    // Constant suppliers mean the position does not advance between updates; it moves only when
    // setDocumentProgress is called again.
    builder.setContentPositionMs(PositionSupplier.getConstant(progress.positionMs))
    builder.setContentBufferedPositionMs(PositionSupplier.getConstant(progress.positionMs))
    builder.setTotalBufferedDurationMs(PositionSupplier.ZERO)
    return builder.build()
  }
  // Exceptions from a session callback become a failed result instead of propagating; success
  // yields an immediate void future.
  private fun guardedCommand(block: () -> Unit): ListenableFuture<*> =
      try {
        block()
        // Completes at once; any work the callback starts is not awaited.
        Futures.immediateVoidFuture()
      } catch (error: Exception) {
        Futures.immediateFailedFuture<Any>(error)
      }
  override fun getState(): State {
    val direct = directState
    if (direct == null) {
      // The forwarded transport state is kept, but its commands gain navigation and skip, which
      // handleSeek intercepts.
      val state = super.getState()
      val builder = state.buildUpon()
      val commands = state.availableCommands.buildUpon()
      commands.addAll(*semanticCommands)
      builder.setAvailableCommands(commands.build())
      builder.setSeekBackIncrementMs(SKIP_MS)
      builder.setSeekForwardIncrementMs(SKIP_MS)
      return documentState(builder.build())
    }
    // Direct mode builds a new State instead of editing the forwarded one; only audio attributes,
    // volume and the fallback playback parameters are still read from the transport.
    val item = MediaItemData.Builder(direct.mediaItem.mediaId)
    item.setMediaItem(direct.mediaItem)
    item.setMediaMetadata(direct.mediaItem.mediaMetadata)
    // Duration is unset.
    item.setDurationUs(C.TIME_UNSET)
    item.setIsPlaceholder(false)
    val builder = State.Builder()
    builder.setAvailableCommands(directCommands)
    builder.setPlaylist(ImmutableList.of(item.build()))
    builder.setCurrentMediaItemIndex(0)
    builder.setPlaybackState(direct.playbackState)
    builder.setPlayWhenReady(direct.playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
    builder.setPlaybackSuppressionReason(Player.PLAYBACK_SUPPRESSION_REASON_NONE)
    // Loading is derived only from the buffering state.
    builder.setIsLoading(direct.playbackState == Player.STATE_BUFFERING)
    builder.setPlayerError(direct.error)
    builder.setContentPositionMs(PositionSupplier.getConstant(direct.positionMs))
    builder.setContentBufferedPositionMs(PositionSupplier.getConstant(direct.positionMs))
    builder.setTotalBufferedDurationMs(PositionSupplier.ZERO)
    builder.setAudioAttributes(player.audioAttributes)
    builder.setPlaybackParameters(direct.playbackParameters ?: player.playbackParameters)
    builder.setVolume(player.volume)
    builder.setSeekBackIncrementMs(SKIP_MS)
    builder.setSeekForwardIncrementMs(SKIP_MS)
    return documentState(builder.build())
  }
  override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
    try {
      // Every seek is admission-checked, including the ones the base class handles; a throw fails
      // the future before any callback or transport call.
      checkAdmission()
    } catch (error: Exception) {
      return Futures.immediateFailedFuture<Any>(error)
    }
    return when (seekCommand) {
      // Previous and next both become one relative step of document navigation.
      Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM ->
        guardedCommand { onNavigate(-1) }
      Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM ->
        guardedCommand { onNavigate(1) }
      // For example, seek back calls onSkip(-15_000).
      Player.COMMAND_SEEK_BACK -> guardedCommand { onSkip(-SKIP_MS) }
      Player.COMMAND_SEEK_FORWARD -> guardedCommand { onSkip(SKIP_MS) }
      else -> {
        // The base class future is dropped, so the caller sees success at once whatever the
        // transport does.
        super.handleSeek(mediaItemIndex, positionMs, seekCommand)
        Futures.immediateVoidFuture()
      }
    }
  }
  override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> =
      guardedCommand {
        // playWhenReady is not stored here; the reported value changes only when a later state
        // reflects it.
        if (playWhenReady) onPlay() else onPause()
      }
  override fun handleStop(): ListenableFuture<*> =
      guardedCommand { onStop() }
  /** Invalidates the cached state so subsequent reads rebuild from the latest snapshots. */
  fun refresh() {
    // check throws IllegalStateException when called off the application looper.
    check(Looper.myLooper() == applicationLooper)
    invalidateState()
  }
  /**
   * Replaces the delegate-supplied playback state. Subsequent [getState] reads return the
   * supplied values; `null` restores the delegate state.
   */
  fun setDirectState(next: DirectState?) {
    check(Looper.myLooper() == applicationLooper)
    require(next == null || next.positionMs >= 0L)
    directState = next
    invalidateState()
  }
  fun setDocumentProgress(next: DocumentProgress?) {
    check(Looper.myLooper() == applicationLooper)
    if (next != null) {
      require(next.durationMs > 0L)
      require(next.positionMs in 0L..next.durationMs)
    }
    if (documentProgress == next) return
    documentProgress = next
    invalidateState()
  }
}
