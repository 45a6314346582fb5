/*
 * Unit tests for several concurrency pieces. LockFreeQueue is fed by four producers and drained by
 * two consumers, and is also checked after closing. IntMutableState is checked for atomic adds
 * across threads. LazyCallableWrapper is checked reading a property through a JVM getter
 * signature. ResultSequence is checked with IndexedCallback as slots start, complete or fail,
 * including which result it keeps and which it closes.
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.BufferOverflow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ConcurrentPiecesTest {
  /**
   * Each call returns a new object, so the sets compare tasks by identity.
   */
  private fun task() = object : Runnable {
    override fun run() = Unit
  }

  /**
   * The timeout ends the test if a lost task leaves the consumers spinning.
   */
  @Test(timeout = 60000)
  fun queuePassesEveryTaskOnceAcrossThreadsAndGrowth() {
    val queue = LockFreeQueue()
    val taken = ConcurrentHashMap.newKeySet<Runnable>()
    val count = AtomicInteger()
    val producers = (0 until 4).map { thread { repeat(5000) { queue.addTask(task()) } } }
    val consumers = (0 until 2).map {
      thread {
        // A null from removeFirst skips counting through continue. Both consumers stop once 20000
        // removals have been counted.
        while (count.get() < 20000) {
          taken.add(queue.removeFirst() as Runnable? ?: continue)
          count.incrementAndGet()
        }
      }
    }
    (producers + consumers).forEach { it.join() }
    // A set of 20000 distinct tasks shows that none was lost and that none was taken twice.
    assertEquals(20000, taken.size)
    assertEquals(0, queue.size())
    assertNull(queue.removeFirst())
  }

  @Test
  fun closedQueueRefusesTasksAndDrainsWhatItHolds() {
    val queue = LockFreeQueue()
    val tasks = (0 until 10).map { task() }
    tasks.forEach { queue.addTask(it) }
    assertEquals(10, queue.size())
    queue.closeQueue()
    // Once the queue is closed, addTask returns false, while the tasks already held still come out
    // in the order they were added.
    assertFalse(queue.addTask(task()))
    tasks.forEach { assertSame(it, queue.removeFirst()) }
    assertNull(queue.removeFirst())
  }

  @Test
  fun intStateAddsAtomically() {
    // update sets 5, and add(3) gives 8. The four threads then add 4000, for 4008.
    val state = IntMutableState(1, 0, BufferOverflow.DROP_OLDEST)
    state.update(5)
    state.add(3)
    assertEquals(8, state.value)
    (0 until 4).map { thread { repeat(1000) { state.add(1) } } }.forEach { it.join() }
    assertEquals(4008, state.value)
  }

  class Counter {
    var count = 1
  }

  @Test
  fun propertyReferenceBuildsItsCallableOnceAndCallsItEachTime() {
    val counter = Counter()
    // "getCount()I" is the JVM signature of a getter returning int. The reference reads the live
    // property, giving 1 before the change and 7 after it.
    val reference = LazyCallableWrapper(FunctionContext(Counter::class.java), "count", "getCount()I", counter)
    assertEquals(1, reference.get())
    counter.count = 7
    assertEquals(7, reference.invoke())
    // Both delegates are the same object, and the lazily built invoker is a CallableFunction that
    // also reads 7.
    assertSame(reference.delegate, reference.callableDelegate)
    assertEquals(7, (reference.invokerLazy.value as CallableFunction).call())
  }

  @Test
  fun sequenceKeepsTheBestResultAndClosesWorseOnes() {
    val results = listOf(ValueResult("high"), ValueResult("mid"), ValueResult("low"))
    val sequence = ResultSequence(*results.toTypedArray())
    val callbacks = results.indices.map { IndexedCallback(sequence, it) }
    // Sequence progress shows slot 0's 0.5 after slots 0 and 1 start.
    results[0].progress = 0.5f
    callbacks[0].onStart(results[0])
    callbacks[1].onStart(results[1])
    assertEquals(0.5f, sequence.progress)

    results[2].finished = true
    // Slot 2 finishes first, so it becomes current with "low". Slot 1 finishing next leaves slot 2
    // current.
    callbacks[2].onComplete(results[2])
    assertEquals(2, sequence.currentIndex)
    assertEquals("low", sequence.extras)
    results[1].finished = true
    callbacks[1].onComplete(results[1])
    assertEquals(2, sequence.currentIndex)
    results[0].finished = true
    results[0].last = true
    // Slot 0 finishing as last takes over with "high". The results of slots 1 and 2 are closed,
    // and the sequence is finished with no failure.
    callbacks[0].onComplete(results[0])
    assertEquals(0, sequence.currentIndex)
    assertTrue(results[1].closed && results[2].closed && !results[0].closed)
    assertTrue(sequence.finished)
    assertEquals("high", sequence.extras)
    assertNull(sequence.failure)
  }

  @Test
  fun sequenceFailsWithTheBestSlotsErrorOnceAllComplete() {
    val results = listOf(ValueResult("high"), ValueResult("low"))
    val sequence = ResultSequence(*results.toTypedArray())
    // An error in slot 0 is held back, so no failure is set while slot 1 is pending.
    IndexedCallback(sequence, 0).onError(results[0])
    assertNull(sequence.failure)
    results[1].last = true
    // Once slot 1 completes as last, both results are closed and the failure of slot 0 is
    // reported, with slot 0's extras "high".
    IndexedCallback(sequence, 1).onComplete(results[1])
    assertTrue(results[0].closed && results[1].closed)
    assertEquals("high", sequence.extras)
    assertTrue(sequence.failure != null && sequence.finished)
  }
}
