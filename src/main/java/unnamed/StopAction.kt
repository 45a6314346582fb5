/*
 * Invoked as a suspending block, the action only sets the player's stopped flag.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

/** Stops the player. */
class StopAction(kind: Int, completion: Any?, private val player: PlayerHost) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    player.stopped = true
  }
}
