// Stand-in for expo-audio (not served as a package): what a player and a playlist share, the media3 player they drive.
package expo.modules.audio

import androidx.media3.common.Player
import unnamed.Holder
import unnamed.Seekable

open class BaseAudioPlayer(@JvmField val ref: Player) {
  /** The handle that seeks [ref]. */
  @JvmField val x: Any = PlayerHandle(ref)

  /** Whether the player is muted. */
  @JvmField var E = false

  /** The volume last set from JS, kept while muted. */
  @JvmField var F = 1f
}

/** Seeks a media3 player. */
class PlayerHandle(private val player: Player) : Holder(), Seekable {
  override fun seekTo(positionMs: Long) = player.seekTo(positionMs)
}
