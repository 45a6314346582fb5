/*
 * Exercises DispatchingCallable, built from an integer kind and a target and invoked with no
 * argument, where the kind picks the case run against the target. Each test makes a target, goes
 * through call, and checks the returned value or the state the case leaves on the target. The
 * floats and ints helpers pack two values into one Long with the first in the high 32 bits. The
 * put extension marks OpenHashSet slots by hand so that set-based cases find live entries.
 */
package unnamed

import android.app.PendingIntent
import android.app.RemoteAction
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import androidx.lifecycle.Lifecycle
import ca.audioreading.MainActivity
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import expo.modules.readerengine.PocketLiteRtVoice
import expo.modules.readerengine.PocketVoice
import expo.modules.readerengine.R
import expo.modules.ui.CircularProgressIndicatorProps
import io.github.expo.modules.v2.react.ReactRuntime
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** DispatchingCallable: the reader engine's hooks, layout and state callbacks, and Android glue. */
@RunWith(RobolectricTestRunner::class)
class DispatchingCallableTest {
  private val app get() = RuntimeEnvironment.getApplication()

  /**
   * A new callable is made for every call, so nothing carries over between calls except what the
   * target itself holds.
   */
  private fun call(kind: Int, target: Any?) = DispatchingCallable(kind, target).invoke()

  /**
   * The raw float bits of width go in the high half and those of height in the low half. The mask
   * stops a negative height's sign-extended bits from overwriting the width half.
   */
  private fun floats(width: Float, height: Float) = (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xFFFFFFFFL)

  /**
   * For example, ints(1, 2) is 0x0000000100000002. For ints(0, -1), the mask clears the high bits
   * that -1 would otherwise set.
   */
  private fun ints(x: Int, y: Int) = (x.toLong() shl 32) or (y.toLong() and 0xFFFFFFFFL)

  /** Stores element in slot of an open-addressing table and marks the slot used. */
  private fun OpenHashSet.put(slot: Int, element: Any) {
    elements[slot] = element
    // Each Long holds eight one-byte slot entries: slot 5 sits in word 0 at shift 40, and slot 11
    // sits in word 1 at shift 24.
    val shift = (slot and 7) * 8
    // Only this slot's byte is cleared and then set to 0x11; the other seven bytes in the word
    // keep their values.
    metadata[slot shr 3] = (metadata[slot shr 3] and (0xFFL shl shift).inv()) or (0x11L shl shift)
  }

  @Test
  fun readerEngineHooks() {
    val voice = PocketLiteRtVoice(app)
    // Kind 0 returns Unit while the voice is live, and throws CancellationException once
    // cancelSynthesis has been called.
    assertEquals(Unit, call(0, voice))
    voice.cancelSynthesis()
    assertThrows(CancellationException::class.java) { call(0, voice) }
    assertEquals(false, call(8, PocketVoice(app)))
  }

  @Test
  fun layoutAndStateCallbacks() {
    val positioned = PositionListener().apply { scheduledDispatch = "frame" }
    var seen: Any? = "unset"
    // The callback reads scheduledDispatch when it runs. Seeing null rather than "frame" shows
    // that kind 9 cleared the field before running the callbacks.
    positioned.callbacks += Runnable { seen = positioned.scheduledDispatch }
    assertEquals(Unit, call(9, positioned))
    assertNull(seen)

    val state = State().apply { locals[Key.BOUNDS] = Bounds(1f, 2f, 30f, 40f) }
    // Kind 15 copies the Bounds stored under Key.BOUNDS edge for edge. Once the key is gone, it
    // sets rect to null instead of keeping the old value.
    call(15, state)
    assertEquals(listOf(1f, 2f, 30f, 40f), state.rect.run { listOf(left, top, right, bottom) })
    state.locals.clear()
    call(15, state)
    assertNull(state.rect)

    val sized = Modifier(lazyOf(Size(floats(10f, 20f)))).apply { cache.put(floats(10f, 20f), "built") }
    // Kind 19 looks up the cache by the packed size. A 10 by 20 size finds "built", while a zero
    // width gives null even though an entry exists for it.
    assertEquals("built", call(19, sized))
    assertNull(call(19, Modifier(lazyOf(Size(0x7FC000007FC00000L)))))
    assertNull(call(19, Modifier(lazyOf(Size(floats(0f, 20f)))).apply { cache.put(floats(0f, 20f), "empty") }))

    // Every key read is reported once, over the passes still due, and the keys are emptied.
    val exited = mutableListOf<Any?>()
    // Slots 0 and 5 are marked, so the keys come out as "a" then "b", in slot order.
    val keys = OpenHashSet(7).apply { put(0, "a"); put(5, "b") }
    val sync = Sync().apply { entries.add(Entry(keys) { key: Any? -> exited.add(key) }); pendingChanges = 1 }
    assertEquals(Unit, call(20, sync))
    assertEquals(listOf("a", "b"), exited)
    assertTrue(keys.elements.all { it == null } && !sync.dispatching && sync.pendingChanges == 0)

    // A changed child count marks every node dirty and asks for a measure pass once.
    val node = LayoutNode()
    val table = OpenHashSet(7).apply { put(3, node) }
    val tree = Tree().apply { ((children() as Holder).items as ObjectVector).run { add("x"); add("y") } }
    call(24, Supplier(Coordinator(tree, Table(table.elements, table.metadata))))
    assertTrue(node.dirty && tree.isRemeasurePending && !tree.delegate.pending)
    // With pendingRoot set, the changed child count goes to the delegate's pending flag instead of
    // isRemeasurePending.
    val lookahead = Tree().apply { pendingRoot = "root"; ((children() as Holder).items as ObjectVector).add("x") }
    call(24, Supplier(Coordinator(lookahead, Table(arrayOfNulls(7), OpenHashSet(7).metadata))))
    assertTrue(lookahead.delegate.pending && !lookahead.isRemeasurePending)
    val unchanged = Tree()
    call(24, Supplier(Coordinator(unchanged, Table(arrayOfNulls(7), OpenHashSet(7).metadata))))
    assertTrue(!unchanged.isRemeasurePending)

    val controller = Controller().apply { pendingState = "next" }
    // Kind 25 returns true, clears pendingState, sets all three invalid flags, and records the
    // controller in the shared DefaultHolder.
    assertEquals(true, call(25, controller))
    assertTrue(controller.pendingState == null && controller.flagsInvalid && controller.layoutInvalid && controller.drawInvalid)
    assertTrue(controller in DefaultHolder.shared.invalidated)

    val chip = Chip { "laid out" }
    // Kind 27 gives the EmptyLayout singleton while the chip is inactive, and the result of the
    // chip's lambda once it is active.
    assertSame(EmptyLayout.INSTANCE, call(27, chip))
    chip.active = true
    assertEquals("laid out", call(27, chip))

    // The expected (51, 27) is the half-way point (50, 25) between (0, 0) and (100, 50), shifted
    // by the source value (1, 2).
    val model = Model(ints(0, 0), ints(100, 50), Source().apply { value = ints(1, 2) }).apply { fraction = 0.5f }
    assertEquals(ints(51, 27), (call(28, model) as Result).value)

    assertEquals(ExpandState.Collapsed, call(17, Animation(AnimatedValue(0.02f, null, null, 0))))
    assertEquals(ExpandState.Expanded, call(17, Animation(AnimatedValue(0.5f, null, null, 0))))
    val held = HeldValue(3)
    // Kinds 16 and 12 both return the held value itself, the same instance.
    assertSame(held, call(16, StateHolder(held)))
    assertSame(held, call(12, Handle(held)))
  }

  @Test
  fun androidGlue() {
    val session = Session()
    // Kind 11 gives null when there is no bundler or when the bundler writes nothing. It gives the
    // filled Bundle when the bundler puts a key.
    assertNull(call(11, session))
    session.bundler = Bundler { bundle: Bundle -> bundle.putString("page", "3") }
    assertEquals("3", (call(11, session) as Bundle).getString("page"))
    session.bundler = Bundler { _: Bundle -> }
    assertNull(call(11, session))

    val owner = Owner()
    call(13, owner)
    owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    assertEquals(1, owner.lifecycle.observerCount)
    owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    assertEquals(0, owner.lifecycle.observerCount)

    val speech = Speech(AppContext(app))
    // Kind 21 creates the TextToSpeech engine, stores it on the Speech, and returns it. The ready
    // flag is set once the init listener reports SUCCESS.
    val engine = call(21, speech) as TextToSpeech
    assertSame(engine, speech.textToSpeech)
    shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
    assertTrue(speech.ready)

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Kind 22 inflates a ViewGroup in the activity's context. Kind 23 returns Unit both for a view
    // on a resumed ReactContext and for one on the plain application.
    assertTrue(call(22, InflationContext(activity)) is ViewGroup)
    val react = ReactContext(app).apply { onHostResume(activity) }
    assertEquals(Unit, call(23, Host(View(react))))
    assertEquals(Unit, call(23, Host(View(app))))

    val ping = PendingIntent.getBroadcast(app, 0, Intent("audioreading.PING"), PendingIntent.FLAG_IMMUTABLE)
    call(26, RemoteAction(Icon.createWithResource(app, R.drawable.ic_stat_audioreading), "Ping", "Ping", ping))
    assertEquals("audioreading.PING", shadowOf(app).broadcastIntents.last().action)

    assertTrue(call(99, Wrapper(View(app))) is BaseInputConnection)
    assertEquals(0.25f, call(5, CircularProgressIndicatorProps().apply { progress = 0.25f }))
    assertSame(app, call(7, ReactRuntime(AppContext(app))))
    assertTrue(call(2, AudioHelper(app)) is AudioManager)

    val field = RecordField(Binder { _: RecordField, raw: Any? -> "page $raw" })
    // Kind 10 throws IllegalArgumentException until rawValue is set, and then passes the value
    // through the binder: 4 becomes "page 4".
    assertThrows(IllegalArgumentException::class.java) { call(10, field) }
    field.rawValue = 4
    assertEquals("page 4", call(10, field))
  }
}
