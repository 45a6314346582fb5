/*
 * Exercises FunctionDispatcher, which pairs an integer kind with a target and, when invoked with
 * one argument, runs the case the kind picks on the two. The tests group the kinds by area:
 * reader-engine lambdas, scroll consumption by lazy layouts, day-stamp pruning in preferences,
 * React Native event and mount bridges, and small callbacks, including dispose blocks for overlays
 * and a dialog. A second constructor takes a channel and a CloseSource instead of a kind.
 */
package unnamed

import android.graphics.Canvas
import android.view.View
import android.view.inputmethod.BaseInputConnection
import com.facebook.react.animated.NativeAnimatedModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArrayBuilder
import com.facebook.react.fabric.mounting.MountItemDispatcher
import com.facebook.react.fabric.mounting.mountitems.DispatchCommandMountItem
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.swmansion.reanimated.NativeProxy
import expo.modules.readerengine.KittenVoicePresets
import java.io.File
import java.io.StringWriter
import java.util.zip.ZipEntry
import kotlinx.coroutines.channels.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** FunctionDispatcher: the reader engine's lambdas, lazy-list scrolling, day stamps, React Native bridges, callbacks. */
@RunWith(RobolectricTestRunner::class)
class FunctionDispatcherTest {
  private val app get() = RuntimeEnvironment.getApplication()

  /**
   * A new dispatcher is made per call, so any state a case keeps lives on the target or the
   * argument.
   */
  private fun call(kind: Int, target: Any?, argument: Any?) = FunctionDispatcher(kind, target).invoke(argument)

  @Test
  fun readerEngineLambdas() {
    val bella = KittenVoicePresets.bella
    // Kind 10 matches an archive entry whose name is the preset's voice key followed by ".npy".
    assertEquals(true, call(10, bella, ZipEntry("${bella.voiceKey}.npy")))
    assertEquals(false, call(10, bella, ZipEntry("other.npy")))

    val text = File(app.cacheDir, "library.json").apply { writeText("{\"é\":1}") }
    val writer = StringWriter()
    // The text is 7 characters but 8 UTF-8 bytes, because é takes two bytes. The 7L shows that
    // kind 18 counts the characters it copies into the writer.
    assertEquals(7L, call(18, text, writer))
    assertEquals("{\"é\":1}", writer.toString())

    // Kind 99 resolves voices/<name> under the app's files directory.
    assertEquals(File(app.filesDir, "voices/kitten"), call(99, app, "kitten"))
  }

  @Test
  fun lazyLayoutsConsumeTheScrollTheyCanApply() {
    // Dragging 3 px shifts the layout and its prefetched layout; all of it is consumed.
    val snap = SnapScrollState(LayoutSnapshot(10, 100, 0), false).apply { prefetched = LayoutSnapshot(0, 50, 0) }
    // Offset 10 plus 3 gives 13 for the layout, and the prefetched layout moves from 0 to 3.
    // pendingScroll stays at 0, while scrolled records -3, the opposite sign of the drag.
    assertEquals(3f, call(12, snap, 3f))
    assertEquals(listOf(13, 3), listOf(snap.currentInfo().firstOffset, snap.prefetched.firstOffset))
    assertEquals(listOf(0f, -3f), listOf(snap.pendingScroll, snap.scrolled))

    // A shift past the first item needs a new measure: the prefetch stops and nothing is consumed.
    val far = SnapScrollState(LayoutSnapshot(1, 100, 0), false).apply { prefetchHandle = Tree() }
    // Here 1 - 5 would fall below the first item, so the prefetch handle is cancelled and -0f is
    // returned.
    assertEquals(-0f, call(12, far, -5f))
    assertTrue(far.prefetchHandle.cancelled)
    assertEquals(0f, far.pendingScroll)

    snap.canForward = false
    // With canForward false, a forward drag consumes nothing.
    assertEquals(-0f, call(12, snap, 3f))
    snap.pendingScroll = 2f
    snap.canForward = true
    // With 2 px of scroll still pending, a further drag throws IllegalStateException.
    assertThrows(IllegalStateException::class.java) { call(12, snap, 3f) }

    val list = ListScrollState(ListLayoutSnapshot(10, 100, 0), false).apply { canForward = false }
    // Kind 16 follows the same rule for a list state, and sets dragged once it consumes a drag.
    assertEquals(-0f, call(16, list, 3f))
    assertFalse(list.dragged)
    list.canForward = true
    assertEquals(3f, call(16, list, 3f))
    assertTrue(list.dragged)
    assertEquals(13, list.currentInfo().firstOffset)
  }

  @Test
  fun dayStampsKeepOnlyTodayAndCountTheSets() {
    val store = DayStampStore()
    // Today's stamp comes from the store itself, so the test does not depend on its format.
    val today = store.stampFor(System.currentTimeMillis())
    val prefs = MutablePrefs().apply {
      set(PrefKey("reads"), setOf(today, "2001-01-01"))
      set(PrefKey("old"), setOf("2001-01-01"))
      set(PrefKey("name"), "Ada")
    }
    // Kind 5 returns null and edits prefs in place. Stale stamps leave each set, sets left empty
    // are removed, other values stay, and totalKey ends at 1 here. When no set survives, as below,
    // totalKey is removed rather than set to 0.
    assertNull(call(5, store, prefs))
    assertEquals(mapOf(PrefKey("reads") to setOf(today), PrefKey("name") to "Ada", DayStampStore.totalKey to 1L), prefs.entries)

    val stale = MutablePrefs().apply { set(PrefKey("old"), setOf("2001-01-01")); set(DayStampStore.totalKey, 4L) }
    call(5, store, stale)
    assertEquals(emptyMap<PrefKey, Any>(), stale.entries)
  }

  @Test
  fun reactNativeBridges() {
    val sent = mutableListOf<Event>()
    val view = EventEmitterView()
    // Without an event target, the call does nothing and returns Unit.
    assertEquals(Unit, call(1, view, 42))
    view.eventTarget.value = EventTarget(EventDispatcher { sent += it }, ReactContext(app), 7)
    call(1, view, 42)
    val event = sent.single() as IntValueEvent
    // The event carries surface id -1, the target's view tag 7, and the value that was passed in.
    assertEquals(listOf(-1, 7, 42), listOf(event.surfaceId, event.viewTag, event.value))

    val mounting = MountItemDispatcher()
    val command = DispatchCommandMountItem(7, "focus")
    // Kind 22 queues the command item on the dispatcher's viewCommands.
    call(22, mounting, command)
    assertEquals(listOf(command), mounting.viewCommands)
    val builder = ReadableArrayBuilder()
    // Kind 24 adds each element of the set to the array builder.
    call(24, hashSetOf(3), builder)
    assertEquals(listOf<Any>(3), builder.items)
    // Kind 25 runs the given block and returns its result.
    assertEquals("ran", call(25, NativeProxy(), { "ran" }))
    val matcher = TypeMatcher()
    // Kind 27 gives true for the same matcher instance and false for another new one.
    assertEquals(true, call(27, matcher, matcher))
    assertEquals(false, call(27, matcher, TypeMatcher()))

    val channel = Channel<Int>()
    // This constructor closes the channel for sending when it is invoked, here with null.
    FunctionDispatcher(channel, object : CloseSource {}).invoke(null)
    assertTrue(channel.isClosedForSend)
  }

  @Test
  fun callbacks() {
    // Upper-cases the source text and keeps every other field of the request.
    val transformer = RequestTransformer { request -> TransformRequest(request.owner, RequestSource(request.source.text.toString().uppercase()), request.start, request.end, request.tag) }
    assertEquals("ABC", (call(0, transformer, TransformRequest("owner", RequestSource("abc"), 0, 3, "tag")) as RequestSource).text)

    // OnceFlags.fired is global, so it is reset first; after the reset, kind 2 completes only the
    // first callback.
    OnceFlags.fired.set(false)
    val first = PendingCallback()
    val second = PendingCallback()
    call(2, first, null)
    call(2, second, null)
    assertTrue(first.completed && !second.completed)

    val drawn = mutableListOf<Any?>()
    val layer = object : LayerOwner {}
    val canvas = Canvas()
    val drawNode = DrawCallbackNode().apply { onDraw = { handle: Any?, owner: Any? -> drawn += (handle as CanvasHandle).canvas; drawn += owner } }
    // Kind 3 hands the draw lambda a CanvasHandle over the context's canvas, together with the
    // context's layer owner.
    call(3, drawNode, DrawingContext(0L, canvas, layer))
    assertEquals(listOf<Any?>(canvas, layer), drawn)

    val updates = mutableListOf<Any?>()
    val valueNode = ValueNode().apply { onUpdate = { state: Any? -> updates += state } }
    val value = ValueState(5)
    // Kind 4 stores the state on the node and also reports it to onUpdate.
    call(4, valueNode, value)
    assertSame(value, valueNode.state)
    assertEquals(listOf<Any?>(value), updates)

    val walk = TraversalState()
    // Kind 6 continues past a node built with false, cancels on one built with true, and turns
    // walk.active off.
    assertEquals(TraversalAction.ContinueTraversal, call(6, walk, TraversableNode(false)))
    assertEquals(TraversalAction.CancelTraversal, call(6, walk, TraversableNode(true)))
    assertFalse(walk.active)

    // Closing a session closes its connection; the registry tells when none is left.
    var empty = false
    val registry = InputSessionRegistry { empty = true }
    val one = InputSession(BaseInputConnection(View(app), false))
    val two = InputSession(BaseInputConnection(View(app), false))
    registry.sessions.add(one)
    registry.sessions.add(two)
    // Removing one of two sessions nulls its connection but leaves the registry non-empty. The
    // empty callback runs only on the second removal.
    call(8, registry, one)
    assertTrue(one.connection == null && registry.sessions.size == 1 && !empty)
    call(8, registry, two)
    assertTrue(registry.sessions.size == 0 && empty)

    assertEquals("#3", call(11, IndexFormatter { "#$it" }, 3))
    assertEquals("b", call(15, PickerNode(listOf("a", "b")), 1))
    assertEquals(false, call(17, ValueFilter { it == "yes" }, "no"))
    // With a null filter, kind 17 accepts the value.
    assertEquals(true, call(17, null, "no"))
    var performed = false
    // Kind 19 performs the action whatever the drawing context holds.
    call(19, ActionHandle { performed = true }, DrawingContext(0L, canvas, null))
    assertTrue(performed)
    assertEquals("page 2", call(20, PageProvider { "page $it" }, 2))
    val candidate = NodeCandidate("node")
    assertEquals(true, call(26, candidate, { node: Any? -> node === candidate }))
    val sink = IntSinkImpl()
    // sink.value takes the high half of packed, which is 640.
    call(28, sink, Source().apply { packed = (640L shl 32) or 480L })
    assertEquals(640, sink.value)

    // Kinds 13 and 14 return dispose blocks that hide their overlay. Kind 21 shows the dialog at
    // once, and its block dismisses the dialog.
    val host = OverlayHost()
    (call(13, host, null) as DisposeBlock).dispose()
    assertFalse(host.showing)
    val overlay = OverlayController()
    (call(14, overlay, null) as DisposeBlock).dispose()
    assertFalse(overlay.showing)
    val dialog = ManagedDialog(app)
    val dismiss = call(21, dialog, null) as DisposeBlock
    assertTrue(dialog.isShowing)
    dismiss.dispose()
    assertFalse(dialog.isShowing)
  }
}
