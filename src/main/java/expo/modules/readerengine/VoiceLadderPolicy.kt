package expo.modules.readerengine

/**
 * Pure decisions behind the two-tier voice ladder (Supertonic and Pocket).
 */
object VoiceLadderPolicy {
  enum class Tier(val model: String) {
    SUPERTONIC("supertonic-3-int8-f1"),
    POCKET("pocket-litert-alba"),
  }

  /** Cold first-audio latency of Supertonic. */
  const val SUPERTONIC_COLD_START_MS = 5_400L

  /** Base reserve added to the slow-Pocket buffer requirement. */
  const val SLOW_POCKET_RESERVE_MS = 30_000L

  /** Minimum Pocket rate-to-speed ratio for Pocket to read live. */
  const val LIVE_POCKET_RATIO = 1.5

  /** Buffer required once Pocket is at least [FAST_POCKET_RATIO] times
   * faster than playback. */
  const val FAST_POCKET_BUFFER_MS = 60_000L
  /**
   * Lower than LIVE_POCKET_RATIO: Pocket may fill a buffer without being fast enough to read live.
   */
  const val FAST_POCKET_RATIO = 1.15

  /** Safety factor on the slow-Pocket shortfall. */
  const val SLOW_POCKET_MARGIN = 1.25

  /** Cap on disk devoted to retained generated audio. */
  const val CACHE_BYTES = 512L * 1_048_576L
  /**
   * Two retained documents at 224 MiB each take 448 MiB, within the 512 MiB cache cap.
   */
  const val RETAINED_DOCUMENT_BYTES = 224L * 1_048_576L
  const val RETAINED_DOCUMENTS = 2

  /** Order in which the tier models are downloaded. */
  val downloadOrder: List<Tier> = listOf(Tier.SUPERTONIC, Tier.POCKET)

  /** Model ids the voice ladder needs on disk. */
  val models: Set<String> = downloadOrder.map { it.model }.toSet()

  /** Model id → tier; null for ids the ladder does not serve. */
  fun tierOf(model: String): Tier? = Tier.entries.firstOrNull { it.model == model }

  /** Live tier: Supertonic when available, otherwise none. */
  fun liveTier(supertonicAvailable: Boolean): Tier? = if (supertonicAvailable) Tier.SUPERTONIC else null

  /** Pocket can read live when it synthesizes at least [LIVE_POCKET_RATIO]
   * times faster than playback. */
  fun pocketLive(
    pocketRate: Double,
    speed: Double,
  ): Boolean = pocketRate.isFinite() && pocketRate > 0 && speed.isFinite() && speed > 0 &&
    pocketRate / speed >= LIVE_POCKET_RATIO

  /** Whether Pocket has buffered enough audio ahead to cover the rest. */
  fun pocketSufficient(
    aheadMs: Long,
    remainingMs: Long,
    pocketRate: Double,
    speed: Double,
  ): Boolean {
    // Checked before the remaining comparison, so an empty buffer is never sufficient, even with
    // nothing left.
    if (aheadMs <= 0) return false
    if (aheadMs >= remainingMs) return true // buffer already covers the rest
    if (!pocketRate.isFinite() || pocketRate <= 0 || !speed.isFinite() || speed <= 0) {
      return false // no usable rate measurement
    }
    return aheadMs >= requiredPocketBufferMs(remainingMs, pocketRate, speed)
  }

  /** Buffer needed before relying on Pocket: a flat buffer when Pocket is fast
   * enough, otherwise a reserve plus the shortfall scaled by how far Pocket
   * falls behind playback speed. Never more than what remains. */
  fun requiredPocketBufferMs(
    remainingMs: Long,
    pocketRate: Double,
    speed: Double,
  ): Long {
    // Example: rate 0.8, speed 1, 100 s remaining gives a shortfall of 100000 × 0.2 × 1.25 = 25 s,
    // so 55 s is required. At rate 1.2 the requirement is min(remaining, 60 s).
    val converged = pocketRate / speed
    if (converged >= FAST_POCKET_RATIO) {
      return minOf(remainingMs, FAST_POCKET_BUFFER_MS)
    }
    // Between 1 and FAST_POCKET_RATIO the shortfall clamps to 0, leaving just the 30 s reserve.
    val shortfall = (remainingMs * (1.0 - converged).coerceAtLeast(0.0) * SLOW_POCKET_MARGIN).toLong()
    return minOf(remainingMs, SLOW_POCKET_RESERVE_MS + shortfall)
  }

  /** Keep Pocket for a paragraph when it is cached, or when the queued audio,
   * in playback time, covers the step-down reserve plus the time Pocket needs
   * to synthesize the paragraph. */
  fun keepPocketForParagraph(
    cached: Boolean,
    queuedMs: Long,
    paragraphAudioMs: Long,
    pocketRate: Double,
    speed: Double,
  ): Boolean {
    if (cached) return true
    if (!pocketRate.isFinite() || pocketRate <= 0) return false
    // The floor keeps the divisions finite for zero or negative speed.
    val liveRate = speed.coerceAtLeast(0.1)
    // Both sides are wall-clock time: queued audio and reserve are divided by speed, and synthesis
    // time is audio over Pocket's rate. Example: 30 s queued at speed 1 covers the 10 s reserve
    // plus 5 s for 10 s of audio at rate 2.
    val remaining = queuedMs / liveRate
    val liveClock = paragraphAudioMs / pocketRate
    return remaining >= stepDownReserveMs(speed) / liveRate + liveClock
  }

  /** Give up on Pocket synthesis once the queue drops below half the
   * step-down reserve. */
  fun abandonPocketSynthesis(
    queuedMs: Long,
    speed: Double,
  ): Boolean = queuedMs < stepDownReserveMs(speed) / 2

  /** Reason shown while waiting for the natural voice, or empty for none. */
  fun naturalVoiceWaiting(
    playing: Boolean,
    readyToEnd: Boolean,
    pocketAvailable: Boolean,
    heat: Boolean,
    backgroundRestricted: Boolean,
  ): String {
    // These two conditions silence every reason, and playing outranks heat and background.
    if (readyToEnd || !pocketAvailable) return ""
    return when {
      playing -> "playing"
      heat -> "heat"
      backgroundRestricted -> "background"
      else -> ""
    }
  }

  /** Warm Supertonic when a document opens, unless it is already warm or
   * playback is running. */
  fun warmAtOpen(
    supertonicAvailable: Boolean,
    supertonicWarm: Boolean,
    playing: Boolean,
  ): Boolean = supertonicAvailable && !supertonicWarm && !playing

  /**
   * Background work is admitted only while nothing plays, storage is not low
   * and the device is not thermally throttled.
   */
  fun prefetchAllowed(
    playing: Boolean,
    storageLow: Boolean,
    thermalModerate: Boolean,
  ): Boolean = !playing && !storageLow && !thermalModerate

  /** Prepare Pocket only when it is available and nothing is playing. */
  fun preparePocket(
    playing: Boolean,
    pocketAvailable: Boolean,
  ): Boolean = pocketAvailable && !playing

  /** Read a paragraph with Pocket only when it is available and the paragraph
   * is prepared. */
  fun readParagraphWithPocket(
    pocketAvailable: Boolean,
    paragraphPrepared: Boolean,
  ): Boolean = pocketAvailable && paragraphPrepared

  /** Next chunk size while ramping up: 1.6× the previous one, at least 40
   * chars. Null means the canonical target stands. */
  fun rampChars(
    previousChars: Int,
    canonicalChars: Int,
  ): Int? {
    // Example: previous 0 gives 40 and previous 100 gives 160; null once growth reaches the
    // canonical size.
    val grown = (previousChars * 1.6).toInt().coerceAtLeast(40)
    return grown.takeIf { it < canonicalChars }
  }

  /** Speak the opening first when neither voice has the passage prepared and
   * it is longer than 40 chars. */
  fun speakOpeningFirst(
    livePassagePrepared: Boolean,
    pocketPrepared: Boolean,
    passageChars: Int,
  ): Boolean = !livePassagePrepared && !pocketPrepared && passageChars > 40

  /** Reserve for a step-down: the cold start scaled by speed (at least 1×)
   * and 1.5, never below 10 s. */
  fun stepDownReserveMs(speed: Double): Long = (SUPERTONIC_COLD_START_MS * speed.coerceAtLeast(1.0) * 1.5).toLong().coerceAtLeast(10_000L)

  /** Smoothed throughput sample: EMA (0.3) over completed batches. */
  fun updateRate(
    previous: Double?,
    audioMs: Long,
    elapsedMs: Long,
  ): Double? {
    // Empty or untimed batches leave the estimate unchanged, possibly null.
    if (audioMs <= 0 || elapsedMs <= 0) return previous
    val sample = audioMs.toDouble() / elapsedMs
    // A missing or invalid estimate is replaced by the raw sample; otherwise previous 2.0 and
    // sample 3.0 give 2.3.
    return if (previous == null || previous <= 0 || !previous.isFinite()) {
      sample
    } else {
      0.3 * sample + 0.7 * previous
    }
  }

  /** Retained document ids, most recent first: [add] goes in front, [remove]
   * is dropped, capped at [RETAINED_DOCUMENTS]. */
  fun retainedDocuments(
    order: List<String>,
    add: String? = null,
    remove: String? = null,
  ): List<String> {
    // Dropping [add] first moves an existing id to the front instead of duplicating it; when add
    // equals remove, add still goes in front.
    val result = order.filterNot { it == add || it == remove }.toMutableList()
    add?.let { result.add(0, it) }
    return result.take(RETAINED_DOCUMENTS)
  }
}
