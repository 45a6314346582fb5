/*
 * Computes playback speeds: target picks where speed should head and step moves the current speed
 * toward it, with step and valid clamping to 0.5–5.0.
 */
package expo.modules.readerengine

/** Pure helpers for the adaptive playback speed policy. */
internal object PlaybackSpeedPolicy {
    private fun valid(value: Double, fallback: Double) =
        if (value.isFinite()) value.coerceIn(0.5, 5.0) else fallback

    /**
     * When adaptive, moves about 9.5% of the gap per call, capped at ±0.025: from 1.0 toward 1.5
     * the raw move of 0.0476 is capped, giving 1.025; otherwise it jumps straight to target.
     */
    fun step(current: Double, target: Double, adaptive: Boolean, min: Double, max: Double): Double = if (adaptive) {
        val alpha = 0.09516258196
        (current + ((target - current) * alpha).coerceIn(-0.025, 0.025)).coerceIn(0.5, 5.0)
    } else {
        target
    }

    /**
     * Non-finite inputs fall back to defaults and the multiplier is limited to 0.7–1.15; the
     * adaptive product never goes below the smaller of base and min nor above the larger of base
     * and max: base 2.0, multiplier 0.7, min 1.5 gives 1.4, raised to 1.5.
     */
    fun target(base: Double, multiplier: Double, adaptive: Boolean, min: Double, max: Double): Double {
        val speed = valid(base, 1.0)
        val safeMultiplier = if (multiplier.isFinite()) multiplier.coerceIn(0.7, 1.15) else 1.0
        return if (adaptive) (safeMultiplier * speed).coerceIn(Math.min(speed, valid(min, 0.5)), Math.max(speed, valid(max, 5.0)))
        else speed
    }
}
