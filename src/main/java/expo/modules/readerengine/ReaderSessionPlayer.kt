package expo.modules.readerengine

import android.os.Looper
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
    const val SKIP_MS = 15_000L
    // Item navigation and seek back/forward commands, handled in [handleSeek].
    val semanticCommands = intArrayOf(8, 6, 9, 7, 11, 12)
    /** Constant command set published while a [DirectState] is set. */
    val directCommands: Player.Commands =
        Player.Commands.Builder().run {
          addAll(1, 3, 16, 17, 18, 21, 22)
          addAll(*semanticCommands)
          build()
        }
  }
  data class DirectState(
    val mediaItem: MediaItem,
    val playbackState: Int,
    val playWhenReady: Boolean,
    val positionMs: Long = 0L,
    val error: PlaybackException? = null,
    val playbackParameters: PlaybackParameters? = null,
  )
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
    val progress = documentProgress ?: return state
    val item = MediaItemData.Builder(progress.mediaItem.mediaId)
    item.setMediaItem(progress.mediaItem)
    item.setMediaMetadata(progress.mediaItem.mediaMetadata)
    // Duration is scaled by 1_000 here, so 90_000 ms becomes 90_000_000.
    item.setDurationUs(progress.durationMs * 1_000)
    item.setIsPlaceholder(false)
    val builder = state.buildUpon()
    builder.setPlaylist(ImmutableList.of(item.build()))
    builder.setCurrentMediaItemIndex(0)
    val commands = state.availableCommands.buildUpon()
    // Commands 5 and 10 are withdrawn while the document overlay is shown.
    commands.remove(5)
    commands.remove(10)
    builder.setAvailableCommands(commands.build())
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
        Futures.immediateVoidFuture()
      } catch (error: Exception) {
        Futures.immediateFailedFuture<Any>(error)
      }
  override fun getState(): State {
    val direct = directState
    if (direct == null) {
      val state = super.getState()
      val builder = state.buildUpon()
      val commands = state.availableCommands.buildUpon()
      // Forwarded state also advertises the commands that handleSeek reroutes to the session
      // callbacks.
      commands.addAll(*semanticCommands)
      builder.setAvailableCommands(commands.build())
      builder.setSeekBackIncrementMs(SKIP_MS)
      builder.setSeekForwardIncrementMs(SKIP_MS)
      return documentState(builder.build())
    }
    val item = MediaItemData.Builder(direct.mediaItem.mediaId)
    item.setMediaItem(direct.mediaItem)
    item.setMediaMetadata(direct.mediaItem.mediaMetadata)
    // Duration is unset.
    item.setDurationUs(-9_223_372_036_854_775_807L)
    item.setIsPlaceholder(false)
    val builder = State.Builder()
    builder.setAvailableCommands(directCommands)
    builder.setPlaylist(ImmutableList.of(item.build()))
    builder.setCurrentMediaItemIndex(0)
    builder.setPlaybackState(direct.playbackState)
    builder.setPlayWhenReady(direct.playWhenReady, 1)
    builder.setPlaybackSuppressionReason(0)
    builder.setIsLoading(direct.playbackState == 2)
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
      // Runs before every seek, including those passed to the delegate; a failure is returned, not
      // thrown.
      checkAdmission()
    } catch (error: Exception) {
      return Futures.immediateFailedFuture<Any>(error)
    }
    return when (seekCommand) {
      // Both commands of each pair move one item in the same direction; the requested index and
      // position are ignored.
      7, 6 ->
        guardedCommand { onNavigate(-1) }
      9, 8 ->
        guardedCommand { onNavigate(1) }
      11 -> guardedCommand { onSkip(-SKIP_MS) }
      12 -> guardedCommand { onSkip(SKIP_MS) }
      else -> {
        // The delegate's own result is discarded and success is reported at once.
        super.handleSeek(mediaItemIndex, positionMs, seekCommand)
        Futures.immediateVoidFuture()
      }
    }
  }
  override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> =
      guardedCommand {
        if (playWhenReady) onPlay() else onPause()
      }
  override fun handleStop(): ListenableFuture<*> =
      guardedCommand { onStop() }
  /** Invalidates the cached state so subsequent reads rebuild from the latest snapshots. */
  fun refresh() {
    // Throws IllegalStateException unless called on the application looper.
    check(Looper.myLooper() == applicationLooper)
    invalidateState()
  }
  /**
   * Replaces the delegate-supplied playback state. Subsequent [getState] reads return the
   * supplied values; `null` restores the delegate state.
   */
  fun setDirectState(next: DirectState?) {
    check(Looper.myLooper() == applicationLooper)
    // Negative positions are rejected.
    require(next == null || next.positionMs >= 0L)
    directState = next
    invalidateState()
  }
  fun setDocumentProgress(next: DocumentProgress?) {
    check(Looper.myLooper() == applicationLooper)
    if (next != null) {
      require(next.durationMs > 0L)
      // Position must lie in 0..duration inclusive, and a zero or negative duration is rejected
      // first.
      require(next.positionMs in 0L..next.durationMs)
    }
    // Data class equality skips the invalidation when nothing changed.
    if (documentProgress == next) return
    documentProgress = next
    invalidateState()
  }
}
