/*
 * Tests three coroutine pieces. SplashScreenCallback is invoked with an index (0, 1 or 2) and
 * checked against the shared SplashState. SuspendingTask waits on a deferred value and emits it
 * into a sink. ToolbarRequester shows the toolbar once while the node's job is active. idle() runs
 * the main looper so that coroutines dispatched to it can finish.
 */
package unnamed

import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.splashscreen.SplashScreenOptions
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** SplashScreenCallback, SuspendContinuation (through SuspendingTask) and ToolbarRequester. */
@RunWith(RobolectricTestRunner::class)
class CoroutinePiecesTest {
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun splashCallbacksRequestHideAndApplyOptions() {
    val controller = SplashController(AppContext(RuntimeEnvironment.getApplication()))
    // SplashState is shared mutable state, so each step sets the flags it relies on.
    SplashState.active = true
    SplashState.requested = false
    // Index 1 returns Unit and clears the active flag.
    assertEquals(Unit, SplashScreenCallback(controller, 1).invoke(arrayOf<Any?>()))
    assertFalse(SplashState.active)

    SplashState.active = true
    // Index 0 returns true and marks both the controller and SplashState as having a request.
    // After that, index 1 leaves the active flag set.
    assertEquals(true, SplashScreenCallback(controller, 0).invoke(arrayOf<Any?>()))
    assertTrue(controller.handled && SplashState.requested)
    SplashScreenCallback(controller, 1).invoke(arrayOf<Any?>())
    assertTrue(SplashState.active)

    val options = SplashScreenOptions().apply { duration = 300; fade = true }
    // Index 2 returns a Job that completes once the main looper runs and that stores the given
    // options.
    val job = SplashScreenCallback(controller, 2).invoke(arrayOf<Any?>(options)) as Job
    idle()
    assertTrue(job.isCompleted)
    assertSame(options, SplashState.options)
  }

  @Test
  fun suspendedTaskResumesThroughItsFrameAndEmits() {
    val emitted = mutableListOf<Any?>()
    val sink = ValueSink { emitted += it }
    val pending = CompletableDeferred<String>()
    val result = runBlocking {
      // The launched coroutine completes the deferred while execute waits on it, so "ready" is
      // emitted and execute returns Unit.
      launch { pending.complete("ready") }
      SuspendingTask(pending).execute(sink)
    }
    assertEquals(Unit, result)
    assertEquals(listOf("ready"), emitted)

    // A deferred that is already complete is emitted as well.
    runBlocking { SuspendingTask(CompletableDeferred("done")).execute(sink) }
    assertEquals(listOf("ready", "done"), emitted)

    val failing = CompletableDeferred<String>()
    // An exceptional completion propagates out of runBlocking, and nothing more is emitted.
    assertThrows(IllegalStateException::class.java) {
      runBlocking {
        launch { failing.completeExceptionally(IllegalStateException("lost")) }
        SuspendingTask(failing).execute(sink)
      }
    }
    assertEquals(2, emitted.size)
  }

  @Test
  fun toolbarIsRequestedOncePerActiveJob() {
    val requester = ToolbarRequester()
    // Before a state is set, request throws.
    assertThrows(IllegalStateException::class.java) { requester.request() }

    val node = ToolbarNode()
    val shows = mutableListOf<Continuation<Unit>>()
    // Without an attached fragment, and then without a toolbar host in the node's locals, requests
    // show nothing.
    requester.state = ToolbarState.Initialized
    requester.fragment = node
    requester.request()
    node.attached = true
    requester.request()
    assertTrue(shows.isEmpty())

    // The host suspends and keeps its continuation, so the show stays in flight until the test
    // resumes it.
    node.locals[ToolbarKeys.TOOLBAR] = ToolbarHost { shown ->
      assertSame(node, shown)
      suspendCoroutine { shows += it }
    }
    // Two requests while the job is active lead to a single show.
    requester.request()
    requester.request()
    assertEquals(1, shows.size)
    assertTrue(node.job.isActive)

    // Resuming the show lets the job complete once the looper runs, after which a new request
    // shows again.
    shows[0].resume(Unit)
    idle()
    assertTrue(node.job.isCompleted)
    requester.request()
    assertEquals(2, shows.size)
  }
}
