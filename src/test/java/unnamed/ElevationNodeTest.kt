/*
 * Tests ElevationNode, which after onAttach follows a Boolean interaction flow and moves its
 * elevation and container colour between two states. The flow is given spare buffer so that
 * tryEmit succeeds without a waiting collector. Each emission is followed by idling the main
 * looper, so the node's posted work finishes before the current values are read. The second test
 * builds a draw cache at a known size and density and checks the path and paint of the band the
 * node draws.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.RectF
import android.os.Looper
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas

/** ElevationNode: elevation and colour follow its interactions; its bottom band is drawn (FunctionDispatcher kind 7). */
@RunWith(RobolectricTestRunner::class)
class ElevationNodeTest {
  private val active = TextFieldKt.toColorLong(0xFF3366CC.toInt())
  private val inactive = TextFieldKt.toColorLong(0xFF999999.toInt())

  /**
   * Runs everything queued on Robolectric's paused main looper, so the node's posted work is done
   * before the asserts.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * These casts fix which spec carries the elevation and which carries the colour.
   */
  private fun ElevationNode.elevation() = (defaultSpec.current() as DpValue).value
  private fun ElevationNode.color() = (animationSpec.current() as PackedColor).value

  private fun size(width: Float, height: Float) = (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xFFFFFFFFL)

  @Test
  fun interactionsRaiseTheElevationAndSwitchTheColour() {
    val interactions = MutableSharedFlow<Any>(extraBufferCapacity = 4)
    val node = ElevationNode(true, false, StateSource { interactions }, ContainerColors(active, inactive), null)
    node.onAttach()
    idle()
    // At rest, the node sits at 1 dp in the inactive colour. Emitting true lifts it to 2 dp and
    // the active colour, and emitting false brings both back.
    assertEquals(1f, node.elevation())
    assertEquals(inactive, node.color())

    interactions.tryEmit(true)
    idle()
    assertTrue(node.refreshing)
    assertEquals(2f, node.elevation())
    assertEquals(active, node.color())

    interactions.tryEmit(false)
    idle()
    assertFalse(node.refreshing)
    assertEquals(1f, node.elevation())
    assertEquals(inactive, node.color())
    // Cancelled so that the collecting job does not outlive the test.
    node.animationJob.cancel()

    // Without colours of its own, the node takes the theme's for its elevation mode.
    val themed = ElevationNode(true, false, StateSource { interactions }, null, null)
    themed.locals[ThemeKeys.THEME_KEY] = ThemeValue(ThemeColors(longArrayOf(0L, active, inactive)))
    themed.locals[ElevationKeys.ELEVATION] = ElevationMode(1, 2)
    themed.onAttach()
    // With no colours of its own, the resting colour comes out as the inactive entry of the
    // theme's colour array.
    assertEquals(inactive, themed.color())
    themed.animationJob.cancel()
  }

  @Test
  fun theBandUnderTheShapeIsDrawnInTheNodeColour() {
    val node = ElevationNode(true, false, StateSource { MutableSharedFlow<Any>() }, ContainerColors(active, inactive), null)
    node.locals[ThemeLocals.shapes] = ThemeShapes(ShapeSet(ShapeTokens.defaultShapes))
    node.onAttach()
    val canvas = Canvas()
    val scope = DrawingScope(DrawingContext(size(100f, 40f), canvas, null), LayoutDirection.Ltr)
    // A density of 2 makes 1 dp equal to 2 px for the band.
    val cache = CacheDrawContext(2f, scope)
    // Building the block also stores it on the cache, which the next assert checks.
    val block = node.inputNode.block.invoke(cache) as DrawBlock
    assertSame(block, cache.block)

    // 1 dp at density 2 is a 2 px band, cut to the fully rounded shape at the corners.
    val bounds = RectF().also { block.band.path.computeBounds(it, true) }
    // On a 40 px tall area, the 2 px band spans from y 38 to y 40.
    assertEquals(38f, bounds.top)
    assertEquals(40f, bounds.bottom)
    assertTrue(bounds.left > 5f && bounds.right < 95f)

    block.invoke(scope)
    val drawn = Shadow.extract<ShadowCanvas>(canvas)
    // Exactly one path is drawn, and its paint has the inactive colour because nothing was
    // emitted.
    assertEquals(1, drawn.pathPaintHistoryCount)
    assertEquals(0xFF999999.toInt(), drawn.getDrawnPathPaint(0).color)
    node.animationJob.cancel()
  }
}
