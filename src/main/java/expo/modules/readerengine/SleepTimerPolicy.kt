/*
 * Computes sleep-timer state from caller-supplied elapsed-realtime and wall-clock values, with no
 * scheduling of its own. It holds at most one Snapshot, which is either a timed clock whose
 * deadline is the arm time plus the minutes, or an end-of-section clock that has a stop unit id
 * and a zero deadline. The timed queries (remaining, display end, volume, wake delay, expiry)
 * treat a section clock as absent. A section clock ends only through the index comparisons the
 * caller passes in. snapshot and restore persist the timer across process restarts.
 */
package expo.modules.readerengine

/**
 * 睡眠定时器策略：纯计算“剩余 / 是否到期 / 音量 / 下次唤醒”，本类不持有计时器。
 * - bootCount 不匹配 = 手机重启过 = elapsedRealtime 归零，`restore` 丢弃。
 */
class SleepTimerPolicy(private val fadeMs: Long = 10_000L) {
  /**
   * - stopUnitId=null → 传统定时钟：deadline = 创建时刻 + 分钟数。
   * - stopUnitId≠null → 本章播完钟：deadline 为 0，停点由 [consumeSectionExpiry] / [cancelSectionIfPassed] 判定。
   */
  data class Snapshot(
    val deadlineElapsedMs: Long,
    val armedElapsedMs: Long,
    val bootCount: Int,
    val stopUnitId: String? = null
  )

  /**
   * A null value means no timer; a non-null stopUnitId marks a section clock.
   */
  private var timer: Snapshot? = null

  // 仅传统定时钟；本章播完钟不计入。
  private val timedActive: Boolean get() = active && !sectionActive

  /**
   * Every caller passes a non-negative b, and the sum clamps to Long.MAX_VALUE instead of
   * wrapping.
   */
  private fun saturatingAdd(a: Long, b: Long): Long {
    if (a > Long.MAX_VALUE - b) return Long.MAX_VALUE
    return a + b
  }

  /** 非正分钟数或负的 nowElapsedMs 会清除定时。nowElapsedMs 为 elapsedRealtime。 */
  fun arm(minutes: Int, nowElapsedMs: Long, bootCount: Int) {
    timer = when {
      // The minutes are widened before multiplying, so 90 minutes armed at 5_000 gives a deadline
      // of 5_405_000.
      minutes <= 0 || nowElapsedMs < 0 -> null
      else -> Snapshot(
        deadlineElapsedMs = saturatingAdd(nowElapsedMs, minutes.toLong() * 60_000L),
        armedElapsedMs = nowElapsedMs,
        bootCount = bootCount
      )
    }
  }

  /** 本章播完钟；空 id 或负的 nowElapsedMs 会清除定时。 */
  fun armEndOfSection(stopUnitId: String, nowElapsedMs: Long, bootCount: Int) {
    timer = when {
      stopUnitId.isEmpty() || nowElapsedMs < 0 -> null
      else -> Snapshot(
        deadlineElapsedMs = 0L,
        armedElapsedMs = nowElapsedMs,
        bootCount = bootCount,
        stopUnitId = stopUnitId
      )
    }
  }

  /**
   * 本章播完钟：stopIndex=null 或 seekIndex ≥ stopIndex 时清钟并返回 true。
   */
  fun cancelSectionIfPassed(seekIndex: Int, stopIndex: Int?): Boolean {
    if (!sectionActive) return false
    if (stopIndex != null && seekIndex < stopIndex) return false
    timer = null
    return true
  }

  /** 本章播完钟：stopIndex=null 时清钟但返回 false；currentIndex ≥ stopIndex 时清钟并返回 true。 */
  fun consumeSectionExpiry(currentIndex: Int, stopIndex: Int?): Boolean {
    if (!sectionActive) return false
    // An unknown stop index drops the clock without reporting it as expired.
    if (stopIndex == null) { timer = null; return false }
    if (currentIndex < stopIndex) return false
    timer = null
    return true
  }

  /** 传统定时钟到点则清钟并返回 true。 */
  fun consumeExpiry(nowElapsedMs: Long): Boolean {
    if (!timedActive) return false
    if (remainingMs(nowElapsedMs) > 0) return false
    timer = null
    return true
  }

  /**
   * 显示终点 = nowWallMs（负数按 0）+ remainingMs(nowElapsedMs)；非传统定时钟返 `0L`。
   */
  fun displayEndsAt(nowElapsedMs: Long, nowWallMs: Long): Long =
    if (!timedActive) 0L
    else saturatingAdd(
      if (nowWallMs < 0L) 0L else nowWallMs,
      remainingMs(nowElapsedMs)
    )

  val active: Boolean get() = timer != null

  /** 传统定时钟分钟数（四舍五入）；本章播完钟返 0。 */
  val minutes: Int
    get() {
      val t = timer ?: return 0
      if (!timedActive) return 0
      // Rounds the armed span to the nearest minute, so a 90_000 ms span gives (90_000 + 30_000) /
      // 60_000 = 2.
      return ((t.deadlineElapsedMs - t.armedElapsedMs + 30_000L) / 60_000L).toInt()
    }

  val sectionActive: Boolean get() = timer?.stopUnitId != null

  val stopUnitId: String? get() = timer?.stopUnitId

  /** 剩余毫秒（≥0）；本章播完钟返 0。 */
  fun remainingMs(nowElapsedMs: Long): Long {
    val t = timer ?: return 0L
    if (!timedActive) return 0L
    val nowElapsedSafe = if (nowElapsedMs < 0) 0L else nowElapsedMs
    val rem = t.deadlineElapsedMs - nowElapsedSafe
    return if (rem < 0) 0L else rem
  }

  /** 音量乘数 ∈ [0,1]：剩余 ≥ fadeMs 返 1；其间线性淡出。本章播完钟不淡音量。 */
  fun volumeMultiplier(nowElapsedMs: Long): Float {
    if (!timedActive || fadeMs <= 0) return 1f
    val rem = remainingMs(nowElapsedMs)
    // Example: with fadeMs 10_000 and 2_500 ms remaining the volume is 0.25; at 0 remaining it is
    // 0.
    val ratio = rem.toDouble() / fadeMs.toDouble()
    return ratio.coerceIn(0.0, 1.0).toFloat()
  }

  /** 下次唤醒延迟 = 剩余 + 1ms；无传统定时钟返 null。 */
  fun wakeDelayMs(nowElapsedMs: Long): Long? =
    if (timedActive) remainingMs(nowElapsedMs) + 1L else null

  /** 恢复：无快照 / bootCount 不匹配 / 钟已过期 → timer=null（“定时已结束”）。 */
  fun restore(saved: Snapshot?, nowElapsedMs: Long, bootCount: Int) {
    // Accepted only for a non-negative matching boot count and an arm time not after now. A timed
    // snapshot is also dropped if its deadline is not after the arm time or has already been
    // reached. A snapshot with an empty stopUnitId counts as timed, and its zero deadline makes it
    // be dropped.
    val s = saved
      ?.takeIf { bootCount >= 0 && it.bootCount == bootCount && it.armedElapsedMs >= 0 && nowElapsedMs >= it.armedElapsedMs }
      ?.takeUnless {
        it.stopUnitId.isNullOrEmpty() &&
          (it.deadlineElapsedMs <= it.armedElapsedMs || it.deadlineElapsedMs <= nowElapsedMs)
      }
    timer = s
  }

  /** 持久化用。 */
  fun snapshot(): Snapshot? = timer
}
