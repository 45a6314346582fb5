package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Moves the player's volume to target along spec, a step every 16 ms. */
internal suspend fun PlayerHost.animateVolume(target: Float, spec: TweenSpec) {
  delay(spec.delayMs.toLong())
  val from = volume
  val steps = maxOf(1, spec.durationMs / 16)
  for (step in 1..steps) {
    delay(16)
    volume = from + (target - from) * spec.easing.getInterpolation(step.toFloat() / steps)
  }
}

/** Fades the player's volume to target. */
class VolumeFadeAction(private val player: PlayerHost, private val target: Float, private val spec: TweenSpec,
  completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = player.animateVolume(target, spec)
}
