/*
 * Tests four layout helpers. HorizontalPositionProvider places a menu against its anchor.
 * IntrinsicSizeModifier clamps a fake child's measurement and intrinsics between dp bounds, using
 * a density-2 scope that truncates. KeyStateAdapter keeps or clears state depending on the key.
 * PropsRenderLambda replays a captured composable into a recording Composer, which shows the
 * component name, the arguments and the adjusted change flags it passes on.
 */
package unnamed

import expo.modules.ui.VerticalSliderProps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class LayoutPiecesTest {
  /**
   * Two pixels per dp, truncated with toInt rather than rounded.
   */
  private val scope = object : IntrinsicsScope {
    override fun roundToPx(dp: Float) = (dp * 2).toInt()
    override fun layout(width: Int, height: Int, alignment: Alignment, placement: PlacementBlock) =
      LayoutResult(width, height, alignment, placement)
  }

  /** A child 300 x 80 px at most; its intrinsic width is twice the height, its height half the width. */
  private val child = object : MeasurableChild {
    // The child's measured size is 300 x 80, clamped into whatever constraints arrive.
    override fun measure(constraints: Long) =
      ShapeState(ConstraintMath.constrainWidth(300, constraints), ConstraintMath.constrainHeight(80, constraints))
    override fun minIntrinsicWidth(height: Int) = 2 * height
    override fun minIntrinsicHeight(width: Int) = width / 2
    override fun maxIntrinsicWidth(height: Int) = 2 * height + 10
    override fun maxIntrinsicHeight(width: Int) = width / 2 + 10
  }

  /**
   * Only the width is bounded; a NaN height bound leaves the incoming height range untouched.
   */
  private fun modifier(minWidth: Float, maxWidth: Float) = IntrinsicSizeModifier().apply {
    this.minWidth = minWidth
    this.maxWidth = maxWidth
    minHeight = Float.NaN
    maxHeight = Float.NaN
  }

  @Test
  fun placesAMenuAgainstItsAnchor() {
    // The anchor spans x 100 to 300, so it is 200 wide; the menu is 50 wide.
    val anchor = Anchor(100, 0, 300, 40)
    val end = Alignment(1f)
    // End-to-end alignment puts the menu's right edge on the anchor's: 300 - 50 = 250.
    assertEquals(250, HorizontalPositionProvider(end, end).align(anchor, 0L, 50, LayoutDirection.Ltr))
    // In Rtl, alignment -1 lands on the right edge, giving the same 250.
    assertEquals(250, HorizontalPositionProvider(Alignment(-1f), Alignment(-1f)).align(anchor, 0L, 50, LayoutDirection.Rtl))
    // Centred: 100 + (200 - 50) / 2 = 175.
    assertEquals(175, HorizontalPositionProvider(Alignments.CENTER, Alignments.CENTER).align(anchor, 0L, 50, LayoutDirection.Ltr))
    // Providers compare by their alignments, so Alignment(1f) and Alignments.CENTER built
    // separately are equal.
    assertEquals(HorizontalPositionProvider(end, Alignments.CENTER), HorizontalPositionProvider(Alignment(1f), Alignment(0f)))
  }

  @Test
  fun boundsTheChildAndItsIntrinsicSizes() {
    // 50 to 100 dp wide at 2 px a dp; the incoming 0..500 x 0..400 px keeps its height range.
    val result = modifier(50f, 100f).measure(scope, child, ConstraintMath.pack(0, 500, 0, 400))
    // The 100 dp maximum is 200 px, so the 300-px child is clamped to 200; its height of 80 fits
    // in 0..400.
    assertEquals(200, result.width)
    assertEquals(80, result.height)
    assertEquals(200, result.placement.placeable.width)

    val sized = modifier(50f, 100f)
    // At height 70 the child asks for 140, which lies inside 100..200.
    assertEquals(140, sized.minIntrinsicWidth(scope, child, 70))
    // At height 400 the child asks for 810, which is capped at 200.
    assertEquals(200, sized.maxIntrinsicWidth(scope, child, 400))
    // The width 500 is first clamped to 200, so the height is 200 / 2 = 100; the max variant adds
    // 10 and gives 110.
    assertEquals(100, sized.minIntrinsicHeight(scope, child, 500))
    assertEquals(110, sized.maxIntrinsicHeight(scope, child, 500))
    // A 100 dp minimum (200 px) overrides the child's 20.
    assertEquals(200, modifier(100f, 100f).minIntrinsicWidth(scope, child, 10))
  }

  @Test
  fun rebindsStateOnlyForAnotherKey() {
    val adapter = KeyStateAdapter(Key("a"))
    val state = adapter.createState()
    assertEquals(Key("a"), state.key)
    state.values["x"] = 1
    // An adapter with an equal key leaves the state and its values alone.
    KeyStateAdapter(Key("a")).applyState(state)
    assertEquals(1, state.values["x"])
    // A different key rebinds the state and empties its values.
    KeyStateAdapter(Key("b")).applyState(state)
    assertEquals(Key("b"), state.key)
    assertTrue(state.values.isEmpty())
  }

  @Test
  fun rerunsTheCapturedComposable() {
    val composer = Composer()
    val onClick = object : () -> Unit { override fun invoke() = Unit }
    val theme = ThemeConfig(null, null)
    val chain = ModifierChain()
    val content = object : ComposeModifier {
      override fun render(scope: Any?, first: Any?, second: Any?, composer: Composer, changed: Int) =
        composer.compose("render", scope, first, second, changed)
    }
    PropsRenderLambda(onClick, theme, 0b0100, chain, content, 0).invoke(composer, 0)
    // The lambda's flags 0b0100 reach Button with the low bit set, giving 0b0101.
    assertEquals(listOf("Button", onClick, theme, chain, content, 0b0101), composer.composed[0])

    // A parameter marked same (01) is passed on as different (10); 1 is ORed in after the update.
    PropsRenderLambda(content, "scope", "a", "b", 0b0010).invoke(composer, 0)
    // 0b0010 becomes 0b0100, and ORing in 1 gives 0b0101.
    assertEquals(listOf("render", "scope", "a", "b", 0b0101), composer.composed[1])

    val props = VerticalSliderProps()
    // With a view context, the props and a final 9, the same lambda class composes VerticalSlider
    // and passes on the very props instance.
    PropsRenderLambda(ViewContext(), props, 0, null, null, 9).invoke(composer, 0)
    assertEquals("VerticalSlider", composer.composed[2][0])
    assertSame(props, composer.composed[2][2])
  }
}
