/*
 * Tests two layout and theme pieces against hand-built fakes. SizeConstraintModifier turns dp
 * minimums into pixels through a density-2 scope and forwards adjusted constraints to a recording
 * child. SizeTokens.resolveColors reads a colour scheme that the test installs in the composer's
 * locals. resolveShape reads a corner-size table. The assertions check which incoming constraint
 * or scheme slot wins, and that the cached colours and shape come back as the same objects on
 * repeated calls.
 */
package unnamed

import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** SizeConstraintModifier (minimum sizes in layout) and SizeTokens (default button colours and shape). */
class LayoutAndThemeTest {
  /**
   * Fake child whose intrinsic sizes ignore their argument. measure records the constraints it was
   * given, so tests can see exactly what the modifier forwarded.
   */
  private class Child(val width: Int, val height: Int) : ChildMeasurable {
    /**
     * Packed constraints from the most recent measure call; stays 0L until measure runs.
     */
    var constraints = 0L

    override fun minIntrinsicWidth(height: Int) = width
    override fun minIntrinsicHeight(width: Int) = height
    override fun maxIntrinsicWidth(height: Int) = width
    override fun maxIntrinsicHeight(width: Int) = height

    /**
     * The result grows to the incoming minima, as a real child would: width 30 under a minimum of
     * 48 measures 48.
     */
    override fun measure(constraints: Long): ShapeState {
      this.constraints = constraints
      return ShapeState(maxOf(width, Constraints.minWidth(constraints)), maxOf(height, Constraints.minHeight(constraints)))
    }
  }

  /**
   * Captures the arguments of scope.layout so assertions can read the size, the alignment lines
   * and the placement.
   */
  private class Layout(val width: Int, val height: Int, val lines: Map<*, *>, val placement: PlacementLambda) : MeasureResult

  /** Density 2: one dp is two pixels. */
  private val scope = object : MeasureScope {
    override fun roundToPx(dp: Float) = (dp * 2).roundToInt()
    override fun layout(width: Int, height: Int, alignmentLines: Map<*, *>, placement: PlacementLambda) =
      Layout(width, height, alignmentLines, placement)
  }

  private fun modifier(minWidth: Float, minHeight: Float) =
    SizeConstraintModifier().apply { this.minWidth = minWidth; this.minHeight = minHeight }

  /**
   * Unpacks constraints in the order minWidth, maxWidth, minHeight, maxHeight, which every bounds
   * assertion below follows.
   */
  private fun Long.bounds() = listOf(Constraints.minWidth(this), Constraints.maxWidth(this), Constraints.minHeight(this), Constraints.maxHeight(this))

  @Test
  fun minimumSizesRaiseOnlyUnsetMinimaWithinTheMaxima() {
    val child = Child(30, 60)
    // Both incoming minima are 0, so the 24 dp minimums (48 px) replace them while the maxima 100
    // and Int.MAX_VALUE pass through.
    val layout = modifier(24f, 24f).measure(scope, child, ConstraintsFactory.of(0, 100, 0, Int.MAX_VALUE)) as Layout
    assertEquals(listOf(48, 100, 48, Int.MAX_VALUE), child.constraints.bounds())
    // The width is max(30, 48) = 48 and the height is max(60, 48) = 60.
    assertEquals(listOf(48, 60), listOf(layout.width, layout.height))
    assertEquals(listOf(48, 60), listOf(layout.placement.placeable.width, layout.placement.placeable.height))
    assertEquals(emptyMap<Any, Any>(), layout.lines)

    // A nonzero incoming minimum wins; a minimum above the maximum is cut to it; NaN sets none.
    modifier(24f, 30f).measure(scope, child, ConstraintsFactory.of(10, 100, 0, 40))
    // Here the incoming width minimum 10 beats 48, and the 30 dp height (60 px) is cut to the
    // maximum 40.
    assertEquals(listOf(10, 100, 40, 40), child.constraints.bounds())
    modifier(Float.NaN, Float.NaN).measure(scope, child, ConstraintsFactory.of(0, 100, 0, 100))
    assertEquals(listOf(0, 100, 0, 100), child.constraints.bounds())

    // The width intrinsics become max(child 30, 48) = 48; the NaN height minimum leaves the
    // child's 60 as it is.
    val node = modifier(24f, Float.NaN)
    assertEquals(listOf(48, 48, 60, 60), listOf(
      node.minIntrinsicWidth(scope, child, 0), node.maxIntrinsicWidth(scope, child, 0),
      node.minIntrinsicHeight(scope, child, 0), node.maxIntrinsicHeight(scope, child, 0),
    ))
    // A child wider than the minimum keeps its own intrinsic width.
    assertEquals(100, node.minIntrinsicWidth(scope, Child(100, 10), 0))
  }

  @Test
  fun buttonColorsFallBackToTheCachedSchemeDefaults() {
    // Each of the 40 entries carries its own index in its colour bits, so every slot differs and
    // each assertion shows which slot was picked.
    val scheme = ThemeColors(LongArray(40) { (0xFF000000L or it.toLong()) shl 32 })
    // resolveColors finds the scheme through this local, keyed by THEME_KEY.
    val composer = ComposeContextImpl().apply { locals[ThemeKeys.THEME_KEY] = ThemeValue(scheme) }
    val none = PackedColor.UNSPECIFIED
    // Every argument is UNSPECIFIED, so every slot takes its scheme default.
    val defaults = SizeTokens.resolveColors(none, none, none, none, none, none, composer, 0)
    assertEquals(scheme.colors[36], defaults.containerColor)
    assertEquals(scheme.colors[18], defaults.contentColor)
    // The expected border is slot 17's colour with its alpha byte set to 26; the active border is
    // slot 18's colour with alpha 97.
    assertEquals((26L shl 56) or (17L shl 32), defaults.borderColor)
    assertEquals((97L shl 56) or (18L shl 32), defaults.borderActiveColor)
    assertEquals(listOf(scheme.colors[25], scheme.colors[9]), listOf(defaults.disabledContainerColor, defaults.disabledContentColor))
    // Held so the next call can be shown to reuse, rather than rebuild, the scheme's colour cache.
    val cached = scheme.colorsCache

    val red = 0xFFFF0000L shl 32
    // Under flags 4, the container, content and active border take red, while the border still
    // resolves to the default and the unspecified disabled container falls back to slot 25.
    val given = SizeTokens.resolveColors(red, red, red, red, none, none, composer, 4)
    assertSame(cached, scheme.colorsCache)
    assertEquals(listOf(red, red, defaults.borderColor, red, scheme.colors[25]), listOf(
      given.containerColor, given.contentColor, given.borderColor, given.borderActiveColor, given.disabledContainerColor,
    ))
    // Under flags 8, the active border resolves to its default even though red is passed.
    assertEquals(defaults.borderActiveColor, SizeTokens.resolveColors(red, red, red, red, red, red, composer, 8).borderActiveColor)

    // Every corner size equals its slot index, so the resolved values reveal the slots read: 6 for
    // start and middle, 12 for end.
    val shapes = ShapeProvider(FloatArray(13) { it.toFloat() })
    val shape = SizeTokens.resolveShape(shapes)
    assertEquals(listOf(6f, 6f, 12f), listOf(shape.start.value, shape.middle.value, shape.end.value))
    // A second call with the same provider returns the identical shape object.
    assertSame(shape, SizeTokens.resolveShape(shapes))
  }
}
