// The device's audio output, as the host supplies it: Robolectric's audio track reports each frame as
// played the moment it is written, so a player could run a whole queue out at once. This track plays
// the written frames as the (Robolectric) clock runs while it plays, as a device does.
package examples

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class AudioTrackShadow : ShadowAudioTrack() {
  @RealObject private lateinit var track: AudioTrack

  /** Frames played before the current run; the run began at [since] (-1 while paused). */
  private var played = 0L
  private var since = -1L

  private fun clockFrames() = played + if (since < 0) 0 else (SystemClock.elapsedRealtime() - since) * track.sampleRate / 1000

  @Implementation
  override fun play() {
    super.play()
    if (since < 0) since = SystemClock.elapsedRealtime()
  }

  /** A paused track holds its position; a stopped one plays out what it was given. */
  @Implementation
  protected fun native_pause() {
    played = minOf(clockFrames(), super.getPlaybackHeadPosition().toLong())
    since = -1
  }

  @Implementation
  override fun flush() {
    super.flush()
    played = 0
    if (since >= 0) since = SystemClock.elapsedRealtime()
  }

  @Implementation
  override fun getPlaybackHeadPosition(): Int = minOf(clockFrames(), super.getPlaybackHeadPosition().toLong()).toInt()
}
