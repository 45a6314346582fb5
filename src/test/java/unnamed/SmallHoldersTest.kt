/*
 * Checks that FloatRangeHolder clamps a set value into its bounds and that EnumSwitchMap's mode
 * table reads 0, 0, 1.
 */
package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** FloatRangeHolder and EnumSwitchMap. */
class SmallHoldersTest {
  @Test
  fun aRangeHolderKeepsItsValueWithinItsBounds() {
    val holder = FloatRangeHolder(1f, 5f, 10f)
    // 20 is held to the upper bound 10 and -3 to the lower bound 1, while 4 lies within and is
    // kept.
    holder.setClampedValue(20f)
    assertEquals(10f, holder.value.floatValue())
    holder.setClampedValue(-3f)
    assertEquals(1f, holder.value.floatValue())
    holder.setClampedValue(4f)
    assertEquals(4f, holder.value.floatValue())
  }

  @Test
  fun theModeSwitchMapHoldsTheOrdinals() {
    assertArrayEquals(intArrayOf(0, 0, 1), EnumSwitchMap.modeOrdinals)
  }
}
