/*
 * Exercises LambdaDispatcher, built from a case number and a target and invoked with one argument.
 * Some constructors instead take objects, such as a pager handler with a snap spec, or a measure
 * host with its size and options. The tests cover reader-engine lambdas, pager snapping and scroll
 * deltas, drawing under overscroll, starting a React host instance and reporting its failures,
 * recomposer shutdown and snapshot read tracking, graphics-layer modifiers, a star shape, and
 * small callbacks. Each check reads the returned value or the fields the case leaves on its target
 * or argument.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.RectF
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import ca.audioreading.MainActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.devsupport.inspector.FrameTimingSequence
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.ReactHostInspectorTarget
import expo.modules.kotlin.AppContext
import expo.modules.readerengine.PocketFrenchText
import expo.modules.readerengine.PocketTokenizer
import expo.modules.readerengine.ReaderEngineModule
import expo.modules.ui.RNHostView
import expo.modules.ui.ShapeProps
import expo.modules.ui.ShapeType
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.function.Consumer
import kotlinx.coroutines.Job
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas

/** LambdaDispatcher: the reader engine's lambdas, pager and scroll input, the React host, recomposer, layers and shapes, callbacks. */
@RunWith(RobolectricTestRunner::class)
class LambdaDispatcherTest {
  private val app get() = RuntimeEnvironment.getApplication()

  /**
   * A new dispatcher is made per call, so results depend only on the target and the argument.
   */
  private fun call(case: Int, target: Any?, argument: Any?) = LambdaDispatcher(case, target).invoke(argument)

  /**
   * Packs the bits of x above and those of y below, the form used for the sizes and offsets in
   * these cases.
   */
  private fun floats(x: Float, y: Float) = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFFL)

  @Test
  fun readerEngineLambdas() {
    val tokenizer = PocketTokenizer(File(app.cacheDir, "pt_tokenizer.tsv").apply { writeText("<unk>\t0\n▁\t-3\n▁de\t-1\ne\t-4\n.\t-2\n") })
    val french = PocketFrenchText(JSONObject().put("max_tokens_per_chunk", 50), tokenizer)
    // Kind 3 must match the token count from encoding the prepared text directly.
    assertEquals(tokenizer.encode(french.prepare("de de").first).size, call(3, french, "de de"))
    // Kind 5 looks the key up in the JSON object.
    assertEquals("un", call(5, JSONObject().put("one", "un"), "one"))
    val module = ReaderEngineModule().apply { appContext = AppContext(app) }
    // Kind 12 answers true for a file URI of the tokenizer file written above.
    assertEquals(true, call(12, module, Uri.fromFile(File(app.cacheDir, "pt_tokenizer.tsv"))))
  }

  @Test
  fun pagerAndScrollInput() {
    // 260 px at a 100 px stride is 2.6 pages: from page 1 the pager settles on page 4, the last.
    val pager = PagerModel(5, 100f).apply { (scrollPosition.currentPageState as IntState).value = 1 }
    call(2, PagerScrollHandler(pager), 260f)
    assertEquals(4, pager.targetPageState.value)
    // A -120 px fling from page 1 lands on page 0.
    call(2, PagerScrollHandler(pager), -120f)
    assertEquals(0, pager.targetPageState.value)
    // With a zero page stride, the snap case leaves the target on the current page, 2.
    assertEquals(2, LambdaDispatcher(PagerScrollHandler(PagerModel(5, 0f).apply { (scrollPosition.currentPageState as IntState).value = 2 }), PagerSnapSpec()).run {
      invoke(50f)
      (target as PagerScrollHandler).pagerState.targetPageState.value
    })

    val scroll = ScrollModel(10, 100).apply { accumulator = 0.2f }
    // Kind 18 adds the remainder to the delta: 0.2 + 2.7 = 2.9, which moves the value by a whole
    // 3, from 10 to 13. It keeps -0.1 as the new remainder and reports the full 2.7 as consumed.
    assertEquals(2.7f, call(18, scroll, 2.7f))
    assertEquals(13, scroll.valueState.value)
    assertEquals(-0.1f, scroll.accumulator, 1e-5f)
    scroll.accumulator = 0f
    // From 13, the value stops at 100, so only 100 - 13 = 87 is consumed.
    assertEquals(87f, call(18, scroll, 100f))
    assertEquals(100, scroll.valueState.value)

    // For ScrollDeltaMapper(true, true), (3, 4) maps to (0, -4).
    val mapped = call(19, ScrollDeltaMapper(true, true), Result(floats(3f, 4f))) as Result
    assertEquals(floats(0f, -4f), mapped.value)

    val size = MeasuredSize()
    // Here 0x64 = 100 in the high half and 0x32 = 50 in the low half become the width and height.
    LambdaDispatcher(MeasureHost(), size, MeasureOptions()).invoke(Source().apply { packed = 0x0000006400000032L })
    assertEquals(listOf(100, 50), listOf(size.widthState.value, size.heightState.value))

    // Stretched content is drawn rotated, and the canvas and size are put back after.
    val canvas = Canvas()
    val context = DrawingContext(floats(100f, 40f), canvas, null)
    val saveCounts = mutableListOf<Int>()
    val scope = DrawContentScope(DrawingScope(context, LayoutDirection.Ltr)) { saveCounts += canvas.saveCount }
    call(7, OverscrollRotation().apply { scale = 1.1f }, scope)
    call(7, OverscrollRotation(), scope)
    // With scale 1.1, the content is drawn under one extra save, giving count 2. At the default
    // scale no save is added, giving count 1.
    assertEquals(listOf(2, 1), saveCounts)
    assertEquals(1, canvas.saveCount)
    assertEquals(floats(100f, 40f), context.size)
  }

  @Test
  fun reactHostStartsTheNewInstance() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = ReactHostImpl(app).apply { this.activity = activity }
    val told = mutableListOf<ReactContext>()
    host.r.add(object : ReactInstanceEventListener {
      override fun onReactContextInitialized(context: ReactContext) {
        told += context
      }
    })
    val context = ReactContext(app)
    // A task with a context and true resumes the context, gives it the host's activity, calls each
    // instance listener once, and logs both steps in order.
    assertEquals(Unit, call(10, host, ReactTask(InstanceCreationResult(context, true), null)))
    assertSame(activity, context.currentActivity)
    assertEquals(LifecycleState.RESUMED, host.o.state)
    assertEquals(listOf(context), told)
    assertEquals(listOf("ReactContext.onHostResume()", "getOrCreateReactInstanceTask(): Executing ReactInstanceEventListeners"), host.logged)

    // A failed start goes to the host's executor; a missing result is logged and gives null.
    call(10, host, ReactTask(null, IllegalStateException("no bundle")))
    (host.e as ExecutorService).submit {}.get()
    assertEquals("getOrCreateReactInstanceTask(): Failed: java.lang.IllegalStateException: no bundle", host.logged.last())
    assertNull(call(10, host, ReactTask(null, null)))

    val inspector = ReactHostInspectorTarget()
    val frame = FrameTimingSequence(1, 0L, 16L)
    // Kind 11 appends the frame timing to the inspector target's list.
    call(11, inspector, frame)
    assertEquals(listOf(frame), inspector.frameTimings)
    val application = object : ReactApplication {
      override val reactHost: ReactHost = host
    }
    assertThrows(NullPointerException::class.java) { call(9, application, null) }
    val holder = HostViewHolder()
    // Kind 8 creates an RNHostView with the given context and keeps it on the holder.
    val hostView = call(8, holder, app) as RNHostView
    assertSame(hostView, holder.view)
  }

  @Test
  fun recomposerShutsDownAndSnapshotsWatchWhatTheyRead() {
    val cause = IllegalStateException("effect failed")
    val running = RecomposerCore().apply { runnerJob = Job(); workContinuation = "work" }
    // With a runner job present, kind 14 cancels the job, drops the pending continuation, moves to
    // ShutDown, and keeps the cause as it is.
    call(14, running, cause)
    assertTrue(running.runnerJob.isCancelled && running.workContinuation == null)
    assertEquals(RecomposerPhase.ShutDown, running.stateFlow.state.value)
    assertSame(cause, running.closeCause)
    val idle = RecomposerCore()
    // Without a runner job, the cause is kept wrapped inside a CancellationException.
    call(14, idle, cause)
    assertEquals(RecomposerPhase.ShutDown, idle.stateFlow.state.value)
    assertTrue(idle.closeCause is CancellationException && idle.closeCause.cause === cause)

    val manager = SnapshotWatchManager()
    // A single read object is kept alone in workingSoleWatchedObject. A second read moves both
    // objects into workingWatchSet in read order and clears the sole slot.
    call(28, manager, "a")
    assertEquals("a", manager.workingSoleWatchedObject)
    call(28, manager, "b")
    call(28, manager, "c")
    assertEquals(listOf("a", "b", "c"), manager.workingWatchSet.toList())
    assertNull(manager.workingSoleWatchedObject)
    manager.workingSoleWatchedObject = "d"
    // A sole object set by hand while the set is in use makes the next read throw.
    assertThrows(IllegalStateException::class.java) { call(28, manager, "e") }
  }

  @Test
  fun layersAndShapes() {
    val shape = RoundedShape(8f)
    val shadowed = LayerScope(Density(2.75f))
    // Kind 24 scales the elevation by density, 4 × 2.75 = 11, and copies the shape, the clip flag
    // and both shadow colours.
    call(24, ShadowLayerModifier(4f, shape, true, 1L, 2L), shadowed)
    assertEquals(listOf<Any>(11f, shape, true, 1L, 2L), shadowed.run { listOf(shadowElevation, this.shape, clip, ambientShadowColor, spotShadowColor) })

    val layer = LayerScope(Density(1f)).apply { translationX = 5f; rotationX = 9f }
    // Kind 27 copies every layer property from the modifier, so translationX 5 and rotationX 9,
    // which the modifier leaves unset, go back to 0.
    call(27, SimpleLayerModifier().apply { scaleX = 2f; rotationZ = 30f; blendMode = 5 }, layer)
    assertEquals(listOf(2f, 0f, 0f, 30f, 5), layer.run { listOf(scaleX, translationX, rotationX, rotationZ, blendMode) })
    assertEquals(0x80000, layer.dirtyFlags)

    // A five-pointed star fills the width and is drawn in the props' colour.
    val canvas = Canvas()
    val scope = DrawingScope(DrawingContext(floats(100f, 100f), canvas, null), LayoutDirection.Ltr)
    val props = ShapeProps().apply { type = ShapeType.STAR; verticesCount = 5; color = android.graphics.Color.valueOf(0xFF00FF00.toInt()) }
    // Kind 25 builds the star outline in the draw cache and returns the callback that paints it.
    val callback = call(25, props, DrawCacheScope(scope)) as DrawCallback
    val bounds = RectF().also { (callback.draw.first as ShapeOutline).path.computeBounds(it, true) }
    assertEquals(0f, bounds.top, 0.01f)
    // The tip touches the top edge, and the leftmost points sit about 2.45 px in from the left.
    assertEquals(2.45f, bounds.left, 0.1f)
    callback.invoke(scope)
    assertEquals(0xFF00FF00.toInt(), Shadow.extract<ShadowCanvas>(canvas).getDrawnPathPaint(0).color)

    var drawnWith: DrawingScope? = null
    // Kind 20 runs the draw lambda with the scope it is given and returns Unit.
    assertEquals(Unit, call(20, DrawNode { it: DrawingScope -> drawnWith = it }, scope))
    assertSame(scope, drawnWith)
  }

  @Test
  fun callbacks() {
    val consumed = mutableListOf<Any?>()
    val entry = Entry(OpenHashSet(7), null)
    // Kind 0 hands the entry to the consumer and returns true.
    assertEquals(true, call(0, Consumer<Any?> { consumed += it }, entry))
    assertEquals(listOf<Any?>(entry), consumed)
    val node = TransformNode(1)
    // Kind 1 applies the update to the node's state: 1 + 1 = 2.
    call(1, node, StateUpdate { state: Any? -> (state as Int) + 1 })
    assertEquals(2, node.currentState)
    val events = mutableListOf<Any?>()
    val motion = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 1f, 2f, 0)
    // Kinds 6 and 15 forward the motion event and the received event to their lambdas, in call
    // order.
    call(6, TouchInteropState({ event: Any? -> events += event }), motion)
    val sink = mutableListOf<Any?>()
    call(13, ValueSink { sink += it }, "v")
    val received = ReceivedEvent("tap", 1)
    call(15, EventReceiver { event: ReceivedEvent -> events += event }, received)
    assertEquals(listOf<Any?>(motion, received), events)
    assertEquals(listOf<Any?>("v"), sink)
    val holder = ValueHolder()
    val held = HeldValue(1)
    // Kind 16 stores the held value itself on the holder.
    call(16, holder, held)
    assertSame(held, holder.value)
    // With no filter, "x" passes; a filter for "y" rejects it.
    assertEquals(true, call(17, FilterOwner(null), "x"))
    assertEquals(false, call(17, FilterOwner { it == "y" }, "x"))

    val change = InputChange(floats(5f, 5f))
    // Kind 21 consumes the change at (5, 5), inside the 10 by 10 rect, and leaves the one at (50,
    // 5), outside it.
    call(21, InputChangeFilter(RectF(0f, 0f, 10f, 10f)), change)
    val outside = InputChange(floats(50f, 5f))
    call(21, InputChangeFilter(RectF(0f, 0f, 10f, 10f)), outside)
    assertTrue(change.consumed && !outside.consumed)
    val semantics = SemanticsScope()
    // Kind 22 copies the source's properties into the semantics scope.
    call(22, SemanticsSource(mapOf("label" to "Play")), semantics)
    assertEquals(mapOf<String, Any>("label" to "Play"), semantics.properties)
    val values = mutableListOf<Float>()
    // Kind 23 appends the lambda's value to the list and returns true.
    assertEquals(true, call(23, { 1.5f }, values))
    assertEquals(listOf(1.5f), values)
    val view = View(app).apply { layout(0, 0, 10, 24) }
    // Kind 26 reports the view's height as a Float, here 24 from layout(0, 0, 10, 24).
    assertEquals(24f, call(26, Adapter(ViewReader().apply { this.view = view }), null))
  }
}
