package expo.modules.readerengine

import unnamed.Checker

/**
 * Trims the tail of generated audio: up to 5000 samples, but never more than a quarter
 * of the buffer, are dropped from the end.
 */
object KittenAudioBounds {
  /** Returns how many samples of a buffer of [total] samples are kept. */
  fun usableSamples(total: Int): Int {
    // Zero or negative totals keep no samples.
    if (total <= 0) {
      Checker.warn("Kitten generated empty audio.")
      return 0
    }
    // For example, 8000 samples keep 6000, and 40000 samples keep 35000.
    val dropped = minOf(KittenOnnxVoice.TAIL_TRIM, total / 4)
    return total - dropped
  }
}
