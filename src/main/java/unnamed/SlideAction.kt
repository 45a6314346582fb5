package unnamed

import kotlinx.coroutines.CoroutineScope

/** Slides the player out of hearing: its volume goes to 0 along spec. */
class SlideAction(private val player: PlayerHost, private val spec: TweenSpec, completion: Any?, kind: Int) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = player.animateVolume(0f, spec)
}
