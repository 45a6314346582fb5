// Stand-in for expo-audio (not served as a package): a player of one source.
package expo.modules.audio

import androidx.media3.common.Player

class AudioPlayer(ref: Player) : BaseAudioPlayer(ref) {
  /** Values that JS reads as they are. */
  @JvmField var P: Any? = null
  @JvmField var C: Any? = null
}
