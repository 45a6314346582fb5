/*
 * Tracks requests by id so a cancel reaches them whether it arrives before, during or after they
 * run. reserve registers an Attempt, bind attaches its cancel action, complete drops it. A cancel
 * for an id that is not active is kept as pending for retentionMs, and a later reserve of that id
 * starts cancelled.
 */
package expo.modules.readerengine

internal class RequestCancellationRegistry(
    private val now: () -> Long = { System.nanoTime() / 1_000_000L },
    private val retentionMs: Long = 5 * 60_000L,
    private val maxPending: Int = 256,
) {
  class Attempt internal constructor(internal val id: String) {
    internal var cancelled = false
    internal var cancelCall: (() -> Unit)? = null
  }

  private val active = linkedMapOf<String, Attempt>()
  private val pending = linkedMapOf<String, Long>()
  private var closed = false

  init {
    require(retentionMs > 0 && maxPending > 0)
  }

  @Synchronized
  fun reserve(id: String): Attempt {
    pruneLocked()
    val attempt = Attempt(id)
    attempt.cancelled = closed || pending.remove(id) != null
    // Reserving an id that is still active cancels the older attempt.
    active.put(id, attempt)?.let(::cancelAttemptLocked)
    return attempt
  }

  @Synchronized
  fun bind(attempt: Attempt, cancelCall: () -> Unit) {
    // A cancel that lands before bind runs the cancel action here.
    if (attempt.cancelled || closed || active[attempt.id] !== attempt)
        cancelCall()
    else attempt.cancelCall = cancelCall
  }

  @Synchronized
  fun complete(attempt: Attempt) {
    attempt.cancelCall = null
    // The identity check stops a superseded attempt from removing its replacement.
    if (active[attempt.id] === attempt) active.remove(attempt.id)
  }

  @Synchronized
  fun cancel(id: String) {
    if (closed) return
    pruneLocked()
    active[id]?.let(::cancelAttemptLocked)
        ?: run {
          if (id !in pending) pending[id] = now()
          // The oldest pending ids are evicted first, in insertion order.
          while (pending.size > maxPending) pending.remove(pending.keys.first())
        }
  }

  @Synchronized
  fun close() {
    closed = true
    active.values.forEach(::cancelAttemptLocked)
    active.clear()
    pending.clear()
  }

  @Synchronized internal fun pendingCount() = pruneLocked().let { pending.size }

  private fun cancelAttemptLocked(attempt: Attempt) {
    attempt.cancelled = true
    val cancelCall = attempt.cancelCall
    attempt.cancelCall = null
    cancelCall?.invoke()
  }

  private fun pruneLocked() {
    val cutoff = now() - retentionMs
    val iterator = pending.entries.iterator()
    while (iterator.hasNext()) {
      if (iterator.next().value <= cutoff) iterator.remove()
    }
  }

}
