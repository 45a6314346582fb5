// Stand-in for expo-audio (not served as a package): a player of a list of sources, one after another.
package expo.modules.audio

import androidx.media3.common.Player
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AudioPlaylist(ref: Player, sources: List<Any?>) : BaseAudioPlayer(ref) {
  /** The sources, in playing order. */
  @JvmField val P: MutableList<Any?> = sources.toMutableList()

  /** A value that JS reads as it is. */
  @JvmField var C: Any? = null

  /** The index of the source playing now. */
  fun n0(): StateFlow<Int> = MutableStateFlow(ref.currentMediaItemIndex)
}
