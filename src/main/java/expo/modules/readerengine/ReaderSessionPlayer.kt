package expo.modules.readerengine

import android.os.Looper
import unnamed.aa6
import unnamed.b39
import unnamed.bl0
import unnamed.dr4
import unnamed.ea6
import unnamed.g63
import unnamed.gt7
import unnamed.ht7
import unnamed.m10
import unnamed.n96
import unnamed.nt7
import unnamed.ot7
import unnamed.p96
import unnamed.pt7
import unnamed.xs3
import unnamed.y45
import unnamed.z96

/**
 * A forwarding player presenting a single-item view of a document playback session.
 * Play/pause, stop, item navigation and skip commands are routed to the session
 * callbacks. [setDirectState] and [setDocumentProgress] override the reported state;
 * [refresh] rebuilds it.
 */
class ReaderSessionPlayer(
  transport: ea6,
  private val onPlay: () -> Unit,
  private val onPause: () -> Unit,
  private val onNavigate: (Int) -> Unit,
  private val onSkip: (Long) -> Unit,
  private val onStop: () -> Unit,
  private val checkAdmission: () -> Unit = {},
) : g63(transport) {
  private companion object {
    const val SKIP_MS = 15_000L
    // Item navigation and seek back/forward commands, handled in [handleSeek].
    val semanticCommands = intArrayOf(8, 6, 9, 7, 11, 12)
    /** Constant command set published while a [DirectState] is set. */
    val directCommands: aa6 =
        z96().run {
          a.d(1, 3, 16, 17, 18, 21, 22)
          a.d(*semanticCommands)
          c()
        }
  }
  data class DirectState(
    val mediaItem: y45,
    val playbackState: Int,
    val playWhenReady: Boolean,
    val positionMs: Long = 0L,
    val error: n96? = null,
    val playbackParameters: p96? = null,
  )
  data class DocumentProgress(
    val mediaItem: y45,
    val durationMs: Long,
    val positionMs: Long,
  )
  // When set, replaces the forwarded playback state reported by [getState].
  private var directState: DirectState? = null
  private var documentProgress: DocumentProgress? = null
  // Overlays the document as the single current item, with its duration and position.
  private fun documentState(state: pt7): pt7 {
    val progress = documentProgress ?: return state
    val item = gt7(progress.mediaItem.a)
    item.c = progress.mediaItem
    item.d = progress.mediaItem.d
    // Duration is scaled by 1_000 here, so 90_000 ms becomes 90_000_000.
    item.a(progress.durationMs * 1_000)
    item.j = false
    val builder = state.a()
    builder.c(b39.b0(ht7(item)))
    builder.F = 0
    val commands = z96(state.a)
    // Commands 5 and 10 are withdrawn while the document overlay is shown.
    commands.a.g(5)
    commands.a.g(10)
    builder.a = commands.c()
    builder.I = null
    builder.J = m10(progress.positionMs)
    builder.L = m10(progress.positionMs)
    builder.N = nt7.t
    return pt7(builder)
  }
  // Exceptions from a session callback become a failed result instead of propagating; success
  // yields xs3.n.
  private fun guardedCommand(block: () -> Unit): dr4<*> =
      try {
        block()
        xs3.n
      } catch (error: Exception) {
        bl0.y(error)
      }
  override fun getState(): pt7 {
    val direct = directState
    if (direct == null) {
      val state = super.getState()
      val builder = state.a()
      val commands = z96(state.a)
      // Forwarded state also advertises the commands that handleSeek reroutes to the session
      // callbacks.
      commands.a.d(*semanticCommands)
      builder.a = commands.c()
      builder.j = SKIP_MS
      builder.k = SKIP_MS
      return documentState(pt7(builder))
    }
    val item = gt7(direct.mediaItem.a)
    item.c = direct.mediaItem
    item.d = direct.mediaItem.d
    // Duration is unset.
    item.a(-9_223_372_036_854_775_807L)
    item.j = false
    val builder = ot7()
    builder.a = directCommands
    builder.c(b39.b0(ht7(item)))
    builder.F = 0
    builder.d = direct.playbackState
    builder.b = direct.playWhenReady
    builder.c = 1
    builder.e = 0
    builder.i = direct.playbackState == 2
    builder.f = direct.error
    builder.I = null
    builder.J = m10(direct.positionMs)
    builder.L = m10(direct.positionMs)
    builder.N = nt7.t
    builder.o = player.audioAttributes
    builder.m = direct.playbackParameters ?: player.playbackParameters
    builder.d(player.volume)
    builder.j = SKIP_MS
    builder.k = SKIP_MS
    return documentState(pt7(builder))
  }
  override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): dr4<*> {
    try {
      // Runs before every seek, including those passed to the delegate; a failure is returned, not
      // thrown.
      checkAdmission()
    } catch (error: Exception) {
      return bl0.y(error)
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
        xs3.n
      }
    }
  }
  override fun handleSetPlayWhenReady(playWhenReady: Boolean): dr4<*> =
      guardedCommand {
        if (playWhenReady) onPlay() else onPause()
      }
  override fun handleStop(): dr4<*> =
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
