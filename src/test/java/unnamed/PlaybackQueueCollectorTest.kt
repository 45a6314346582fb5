/*
 * Drives PlaybackQueueCollector with a sequence of playback events on a PlayerHost fake. After
 * each event it waits for every coroutine the collector launched, then checks the player's volume,
 * the shared CollectorState flag, the queue list and where status events go. The player, state and
 * queue are fields, so each step sees the effects of the steps before it.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackQueueCollectorTest {
  private val player = PlayerHost().apply { visible = PlayerSnapshot(TrackVisible(), null, QueueVisible()) }
  private val state = CollectorState()
  private val queue = ArrayList<Any?>()

  /**
   * Joins every child of the runBlocking job, so any work the collector launched has finished
   * before the assertions read the volume or the queue.
   */
  private suspend fun CoroutineScope.emit(collector: PlaybackQueueCollector, event: PlaybackEvent) {
    collector.emit(event)
    coroutineContext[Job]!!.children.toList().joinAll()
  }

  @Test
  fun fadesToTheNewestEventAndStopsWhenTheQueueEmpties() = runBlocking {
    val collector = PlaybackQueueCollector(state, player, queue, EmittedHolder(), this)
    val track = TrackAdded()
    emit(collector, track)
    // A first track brings the volume to 0.08.
    assertEquals(0.08f, player.volume, 1e-4f)

    val session = SessionStarted()
    emit(collector, session)
    // A session sets the shared flag and drops the volume to 0.
    assertTrue(state.value)
    assertEquals(0f, player.volume, 1e-4f)
    val inserted = QueueInserted()
    emit(collector, inserted)
    // After the insert the volume is 0.16, and ending the session clears the flag.
    assertEquals(0.16f, player.volume, 1e-4f)
    emit(collector, SessionEnded(session))
    assertFalse(state.value)
    // The ended session leaves the queue, while the track and the insert stay in arrival order.
    assertEquals(listOf(track, inserted), queue)
    emit(collector, QueueCleared(inserted))
    assertEquals(0.08f, player.volume, 1e-4f)

    emit(collector, PlaybackStopped(track))
    assertTrue(queue.isEmpty())
    // Once the last queued item stops, the queue is empty, the volume is 0 and the player is
    // stopped.
    assertEquals(0f, player.volume, 1e-4f)
    assertTrue(player.stopped)
  }

  @Test
  fun statusGoesToThePlayerOnceReadyAndToListenersBefore() = runBlocking {
    val collector = PlaybackQueueCollector(state, player, queue, EmittedHolder(), this)
    val heard = mutableListOf<PlaybackEvent>()
    player.listeners.listeners.add { heard += it }
    val early = StatusEvent()
    emit(collector, early)
    // Before the player is ready, a status event goes to the listeners only.
    assertEquals(listOf<PlaybackEvent>(early), heard)
    player.ready = true
    val late = StatusEvent()
    emit(collector, late)
    // Once ready, the status is set on the player, and the listeners hear nothing more.
    assertSame(late, player.status)
    assertEquals(1, heard.size)
    assertTrue(queue.isEmpty())
  }
}
