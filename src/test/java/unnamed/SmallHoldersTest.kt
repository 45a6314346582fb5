package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** FloatRangeHolder, EnumSwitchMap, Defaults, DefaultHolder and EmptyListener. */
class SmallHoldersTest {
  @Test
  fun aRangeHolderKeepsItsValueWithinItsBounds() {
    val holder = FloatRangeHolder(1f, 5f, 10f)
    holder.setClampedValue(20f)
    assertEquals(10f, holder.value.floatValue())
    holder.setClampedValue(-3f)
    assertEquals(1f, holder.value.floatValue())
    holder.setClampedValue(4f)
    assertEquals(4f, holder.value.floatValue())
  }

  @Test
  fun sharedDefaultsAndTheModeSwitchMap() {
    assertArrayEquals(intArrayOf(0, 0, 1), EnumSwitchMap.modeOrdinals)
    assertEquals(0, Defaults.instance.flags)
    assertSame(DefaultHolder.shared, DefaultHolder.shared)
    var ended = false
    val listener = object : EmptyListener() {
      override fun onSessionEnded() {
        ended = true
      }
    }
    val session = Session()
    listener.onSessionStarted(session)
    listener.onSessionPaused(session)
    listener.onSessionResumed(session)
    listener.onFlush()
    listener.onSessionEnded()
    assertEquals(true, ended)
  }
}
