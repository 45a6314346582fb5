/*
 * Tests assorted library pieces under Robolectric, each against fakes or real Android views. The
 * pieces are a client-info value class, back-callback registration, index-based property
 * accessors, a coroutine that reports its outcome through a channel, a child-list builder, a
 * constructor wrapper, corner-aware edge insets and a text-field content lambda. Several tests
 * read results back through reflection, a walk of the modifier chain or a recording composer. No
 * test depends on another.
 */
package unnamed

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.util.SizeF
import android.view.RoundedCorner
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import expo.modules.ui.CardColors
import expo.modules.ui.ContentPadding
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
  @Test
  fun clientInfoComparesByItsValues() {
    // Every field is fixed except the model, so equality depends on that one value.
    fun info(model: String) = AndroidClientInfo(35, model, "hw", "dev", "prod", "build", "maker", "print", "en", "CA", "302720", "1.0")
    assertEquals(info("Pixel"), info("Pixel"))
    assertEquals(info("Pixel").hashCode(), info("Pixel").hashCode())
    assertNotEquals(info("Pixel"), info("Tablet"))
    // An object of another ClientInfoBase subclass is not equal, even with no fields set.
    assertFalse(info("Pixel").equals(object : ClientInfoBase() {}))
    // toString starts with the class name and lists the fields in constructor order.
    assertTrue(info("Pixel").toString().startsWith("AndroidClientInfo{sdkVersion=35, model=Pixel, hardware=hw"))
  }

  @Test
  fun backCallbacksRunTheirActionAndReachTheDispatcher() {
    var backs = 0
    // The lambda counts invocations, so the test can confirm the dispatcher reaches the action.
    val callback = BackHandlerCompat.INSTANCE.createCallback { backs++ }
    val registered = mutableListOf<OnBackInvokedCallback>()
    // A fake dispatcher that only tracks registrations, so the register and unregister calls can
    // be observed.
    val dispatcher = object : OnBackInvokedDispatcher {
      override fun registerOnBackInvokedCallback(priority: Int, c: OnBackInvokedCallback) { registered += c }
      override fun unregisterOnBackInvokedCallback(c: OnBackInvokedCallback) { registered -= c }
    }
    BackHandlerCompat.INSTANCE.registerCallback(dispatcher, OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
    // single() also checks that exactly one callback was registered.
    registered.single().onBackInvoked()
    assertEquals(1, backs)
    BackHandlerCompat.INSTANCE.unregisterCallback(dispatcher, callback)
    assertTrue(registered.isEmpty())
  }

  @Test
  fun recordAccessorsReadAndWriteByIndex() {
    val colors = CardColors()
    val red = Color.valueOf(Color.RED)
    val properties = CardColorsAccessor.descriptor.properties
    assertEquals(listOf("containerColor" to 0, "contentColor" to 1), properties.map { it.name to it.index })
    // set takes the instance, the property's index and the value.
    properties[1].accessor.set(colors, properties[1].index, red)
    assertSame(red, colors.contentColor)
    // get takes the index first and the instance second; an index with no property, such as 2,
    // returns null.
    assertSame(red, properties[1].accessor.get(1, colors))
    assertNull(properties[0].accessor.get(2, colors))

    val padding = ContentPadding()
    val sides = ContentPaddingProperties.PROPERTIES.properties
    // Each side is set to four times its index, giving 0, 4, 8 and 12.
    sides.forEach { it.accessor.set(padding, it.index, it.index * 4) }
    assertEquals(listOf(0, 4, 8, 12), listOf(padding.start, padding.top, padding.end, padding.bottom))
    assertEquals(listOf("start", "top", "end", "bottom"), sides.map { it.name })
    // The accessor chooses its field by the index passed, not by the property it came from: index
    // 2 reads end, which is 8.
    assertEquals(8, sides[0].accessor.get(2, padding))
    // Index 4 matches no side, so nothing changes and bottom stays 12.
    sides[0].accessor.set(padding, 4, 99)
    assertEquals(12, padding.bottom)
  }

  @Test
  fun channelCoroutineSendsItsResultOrItsEnd() {
    // Kotlin sees the coroutine's own `state` as JobSupport's, so the field is read through Java.
    fun stateOf(coroutine: ChannelDrivenCoroutine) = ChannelDrivenCoroutine::class.java.getField("state").get(coroutine) as ProducerState
    val done = ChannelDrivenCoroutine(EmptyCoroutineContext)
    // A successful result is sent as a channel element.
    done.resumeWith(kotlin.Result.success("page 3"))
    assertEquals("page 3", stateOf(done).channel.tryReceive().getOrNull())

    val cancelled = ChannelDrivenCoroutine(EmptyCoroutineContext)
    // Cancellation does not close the channel; it sends a CancelledValue that carries the cause.
    cancelled.resumeWith(kotlin.Result.failure(CancellationException("stopped")))
    assertEquals("stopped", (stateOf(cancelled).channel.tryReceive().getOrNull() as CancelledValue).cause.message)

    // Any other failure closes the channel with its cause.
    val failed = stateOf(ChannelDrivenCoroutine(EmptyCoroutineContext).apply { resumeWith(kotlin.Result.failure(IOException("disk"))) })
    assertTrue(failed.closedWithCause && failed.channel.isClosedForSend)
  }

  @Test
  fun childListAndConstructorMember() {
    val parent = object : ParentNode {}
    // Each of the three items takes its main size from the last array. Its cross size comes from
    // entry 1 of the first array, the line passed in, giving 7.
    val items = ChildListBuilder(parent, null, true, intArrayOf(5, 7)).buildItems(1, ItemSet(3), intArrayOf(10, 20, 30))
    assertEquals(listOf(10, 20, 30), items.map { (it as ChildItem).mainSize })
    assertTrue(items.all { it is ChildItem && it.line == 1 && it.crossSize == 7 && it.vertical && it.context.parent === parent })

    val constructor = GenericFixture::class.java.constructors.single()
    val member = ConstructorMember(constructor)
    assertSame(constructor, member.member)
    // The constructor's type variables are exposed wrapped in TypeVariableRef, in declaration
    // order.
    assertEquals(listOf("K", "V"), member.typeParameters.map { (it as TypeVariableRef).variable.name })
  }

  @Test
  fun cornerInsetsClearTheRoundedCorners() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val view = View(activity)
    activity.setContentView(FrameLayout(activity).apply { addView(view, ViewGroup.LayoutParams(300, 500)) })
    // Idling the main looper lets the layout pass run, so the view has a position in the window.
    shadowOf(Looper.getMainLooper()).idle()
    // The corner's centre is placed relative to this position, which makes the overlap independent
    // of where the frame sits.
    val location = IntArray(2).also(view::getLocationInWindow)
    // A top-left corner of radius 100 whose arc reaches 60 px into the view: 60 * (1 - sqrt(2)/2) = 17.6.
    val corners = arrayListOf<RoundedCorner?>(RoundedCorner(RoundedCorner.POSITION_TOP_LEFT, 100, location[0] + 100, location[1] + 60), null, null, null)
    // The fields are top 10, right 5, bottom 0 and left 7, matching the order that the assertions
    // read.
    val base = EdgeInsets(10f, 5f, 0f, 7f)

    val vertical = CornerInsets.applyCornerInsets(view, base, corners, InsetMode.VERTICAL)
    // Only the top grows, from 10 to 18, which is the 17.6 overlap rounded up.
    assertEquals(listOf(18f, 5f, 0f, 7f), listOf(vertical.top, vertical.right, vertical.bottom, vertical.left))
    val horizontal = CornerInsets.applyCornerInsets(view, base, corners, InsetMode.HORIZONTAL)
    // In horizontal mode the same overlap raises the left side from 7 to 18 instead.
    assertEquals(listOf(10f, 5f, 0f, 18f), listOf(horizontal.top, horizontal.right, horizontal.bottom, horizontal.left))
    // With mode NONE, the very same insets object comes back.
    assertSame(base, CornerInsets.applyCornerInsets(view, base, corners, InsetMode.NONE))
  }

  @Test
  fun contentLambdaComposesATextField() {
    val composer = ComposerImpl(RuntimeEnvironment.getApplication())
    val colors = ContainerColors(0xFF2255AAL, 0xFF888888L)
    // Only showIcon varies between calls; the colours hold 0xFF2255AA and 0xFF888888.
    fun field(showIcon: Boolean) = ComposeContentLambda(ThemeConfig(null, null), null, null, showIcon, colors, null, true, null, null, null, null, null, null, null, null, null, null, null)

    field(true).invoke(composer, 3)
    val node = composer.nodes.single() as TextFieldLayout
    // Follows the outer links from the node's modifier and collects every element in the chain.
    val elements = generateSequence(node.modifier) { it.outer }.map { it.element }.toList()
    assertEquals("Text field", elements.filterIsInstance<SemanticsSetter>().single().label)
    assertEquals(SizeF(280f, 56f), elements.filterIsInstance<SizeF>().single())
    assertEquals(0xFF2255AAL, node.containerColor.value)

    // With skipping on and flags 2, no new node is emitted; flags 3 with showIcon false composes
    // again.
    composer.skipping = true
    field(true).invoke(composer, 2)
    assertEquals(1, composer.nodes.size)
    field(false).invoke(composer, 3)
    val hidden = composer.nodes.last() as TextFieldLayout
    // Without the icon, the second colour is used and the semantics label is dropped.
    assertEquals(0xFF888888L, hidden.containerColor.value)
    assertTrue(generateSequence(hidden.modifier) { it.outer }.none { it.element is SemanticsSetter })

    assertEquals(15, ComponentDefaults.defaultTypography.scale.bodySize)
  }
}
