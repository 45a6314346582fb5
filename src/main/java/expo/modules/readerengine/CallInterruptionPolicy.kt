package expo.modules.readerengine

/**
 * Voice communication is represented by the platform as an audio-mode
 * transition. Any mode other than the normal one counts as a call, and this
 * policy decides how a call affects one reading session.
 */
class CallInterruptionPolicy {
  enum class Decision { NONE, PAUSE, RESUME }

  private val normalMode = 0

  var interrupted = false
    private set
  var resumeAfterCall = false
    private set

  fun onAudioMode(mode: Int, wantsPlay: Boolean, pendingFocusResume: Boolean): Decision {
    val inCall = mode != normalMode
    // Only a change between call and no call acts. Repeated reports of the same state return NONE.
    if (inCall == interrupted) return Decision.NONE
    interrupted = inCall
    return if (inCall) {
      // A pending focus resume is kept across the call, though only active playback is paused.
      resumeAfterCall = wantsPlay || pendingFocusResume
      if (wantsPlay) Decision.PAUSE else Decision.NONE
    } else {
      val shouldResume = resumeAfterCall
      // Cleared so each call yields at most one RESUME.
      resumeAfterCall = false
      if (shouldResume) Decision.RESUME else Decision.NONE
    }
  }

  /** An explicit reader decision survives the call instead of auto-resuming. */
  fun onUserTransport() {
    resumeAfterCall = false
  }
}
