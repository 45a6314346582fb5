/*
 * Plays a short synthesized voice sample, one run at a time. A synthesizer supplied by the caller
 * writes a temporary WAV file into the cache. The run checks the sample's duration and then plays
 * it through MediaPlayer, with an optional audio focus request. run records the calling
 * coroutine's job and the engine's cancel callback, which cancel() uses to stop the run from
 * outside. run's finally block deletes the file and clears only state that this run still owns.
 */
package expo.modules.readerengine

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class VoicePreview(private val context: Context) {
  companion object {
    private const val MAX_DURATION_MS = 30_000
    private const val TIMEOUT_MS = 60_000L
    internal const val TEXT =
      "Artificial intelligence can help us understand a paper. Clear speech and natural pauses make it easier to follow."
  }

  private var owner: Job? = null

  // Cancels the synthesis engine while synthesis is still running.
  private var cancelSynthesis: (() -> Unit)? = null
  /**
   * Replaceable playback step that defaults to play. run passes the volume already clamped, so 1.4
   * arrives here as 1.0.
   */
  internal var playback: suspend (File, String, Float) -> Unit = { file, mode, volume ->
    play(file, mode, volume)
  }

  val active: Boolean
    get() = owner?.isActive == true

  fun cancel() {
    // Does nothing when no run owns the preview.
    val job = owner ?: return
    val cancelEngine = cancelSynthesis
    // Cleared before invoking, so run's finally block cannot call the engine cancel a second time.
    cancelSynthesis = null
    try {
      cancelEngine?.invoke()
    } finally {
      // Inside finally, so the job is cancelled even if the engine callback throws.
      job.cancel(CancellationException("Voice preview stopped."))
    }
  }

  suspend fun run(
    mode: String,
    volume: Float,
    synthesize: suspend (File) -> Unit,
    cancel: () -> Unit,
  ) {
    // A second concurrent call fails before changing any state, so the first run keeps ownership.
    if (owner != null) {
      error("Stop the current voice preview first.")
    }
    // Keep this run's job so cleanup only clears state that this run still owns.
    val job = coroutineContext[Job]!!
    val directory = File(context.cacheDir, "voice-preview").apply { mkdirs() }
    val audio = File.createTempFile("sample-", ".wav", directory)
    // Ownership is taken only after the file exists, so a failure to create it leaves no state
    // behind.
    owner = job
    cancelSynthesis = cancel
    try {
      withTimeout(TIMEOUT_MS) {
        synthesize(audio)
        // Stops here if cancel() or the timeout fired while synthesize returned normally.
        ensureActive()
        // Synthesis has finished; there is no engine left to cancel.
        cancelSynthesis = null
        val trim = withContext(Dispatchers.IO) { WavSilence.trimTransport(audio)!! }
        // Accepts 1 to 30000 ms. For example, 4500 passes, while 0 or 30001 throws.
        if (trim.durationMs !in 1..MAX_DURATION_MS.toLong()) {
          error("Voice preview has an invalid duration.")
        } else {
          playback(audio, mode, volume.coerceIn(0f, 1f))
        }
      }
    } finally {
      // Still set only when synthesis did not finish (failure, timeout or cancellation
      // mid-synthesis), so the engine is stopped here.
      cancelSynthesis?.invoke()
      if (owner === job) {
        owner = null
        cancelSynthesis = null
      }
      // NonCancellable lets the deletion run even though this run's job may already be cancelled.
      withContext(NonCancellable + Dispatchers.IO) { audio.delete() }
    }
  }

  private suspend fun play(file: File, mode: String, volume: Float) {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val player = MediaPlayer()
    val attributes = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build()
    var focusRequest: AudioFocusRequest? = null
    var legacyListener: AudioManager.OnAudioFocusChangeListener? = null
    var focused = false
    try {
      // Suspends until completion, a player error or focus loss. Cancelling the coroutine unwinds
      // into the finally block, which releases the player and the focus.
      suspendCancellableCoroutine<Unit> { continuation ->
        try {
          // "mix" plays without focus. "duck" lets other audio lower its volume. Any other mode
          // requests exclusive transient focus.
          if (mode != "mix") {
            val hint = if (mode == "duck")
              AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            else AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            val listener = AudioManager.OnAudioFocusChangeListener { change ->
              if (change < 0 && continuation.isActive) {
                continuation.cancel(CancellationException("Voice preview interrupted."))
              }
            }
            legacyListener = listener
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              val request = AudioFocusRequest.Builder(hint)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(listener)
                .build()
              focusRequest = request
              audioManager.requestAudioFocus(request)
            } else {
              // Marks the legacy listener for abandonment in finally.
              focused = true
              @Suppress("DEPRECATION")
              audioManager.requestAudioFocus(
                listener,
                AudioManager.STREAM_MUSIC,
                hint,
              )
            }
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
              throw IllegalStateException("Audio focus is unavailable.")
            }
          }
          player.apply {
            setAudioAttributes(attributes)
            setVolume(volume, volume)
            // Playback starts only after asynchronous preparation and only if the coroutine is
            // still waiting.
            setOnPreparedListener { if (continuation.isActive) start() }
            setOnCompletionListener { if (continuation.isActive) continuation.resume(Unit) }
            setOnErrorListener { _, _, _ ->
              if (continuation.isActive) {
                continuation.resumeWithException(IllegalStateException("Could not play the voice preview."))
              }
              // Returning true marks the error as handled, so MediaPlayer does not also call the
              // completion listener.
              true
            }
            setDataSource(file.absolutePath)
            prepareAsync()
          }
        } catch (e: Exception) {
          // Setup failures, including a refused focus request, resume the caller with that
          // exception.
          if (continuation.isActive) {
            continuation.resumeWithException(e)
          }
        }
      }
    } finally {
      // Release happens first, then focus is abandoned through the same API that requested it.
      player.release()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        focusRequest?.let(audioManager::abandonAudioFocusRequest)
      } else if (focused) {
        @Suppress("DEPRECATION")
        audioManager.abandonAudioFocus(legacyListener)
      }
    }
  }
}
