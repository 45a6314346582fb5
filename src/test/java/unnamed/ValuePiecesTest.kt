/*
 * Exercises small value pieces under Robolectric: cache keys, hash and string helpers, a value
 * store, vector path updates, a toggle-state map, a timed buffer source, a sized drawable and
 * shared memory. Each test builds its subject fresh; only the ShadowSharedMemory failure flag
 * outlives a test, and the last test clears it.
 */
package unnamed

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ShapeDrawable
import android.net.Uri
import android.system.ErrnoException
import android.system.OsConstants
import androidx.media3.common.Format
import androidx.media3.datasource.DataSpec
import expo.modules.ui.ToggleableStateValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSharedMemory

/** Keys, value helpers and store, vector paths, switch maps, buffer sources, sized drawables, shared memory. */
@RunWith(RobolectricTestRunner::class)
class ValuePiecesTest {
  @Test
  fun scaledKeysMatchOnBothParts() {
    val config = KeyConfig()
    // A key with the same scale and the same KeyConfig instance finds the entry; a new KeyConfig
    // does not.
    val cache = hashMapOf(ScaledKey(2f, config) to "x2")
    assertEquals("x2", cache[ScaledKey(2f, config)])
    assertFalse(ScaledKey(2f, config) == ScaledKey(3f, config))
    assertFalse(ScaledKey(2f, config) == ScaledKey(2f, KeyConfig()))
  }

  @Test
  fun valueHelpersHashBuildAndCheck() {
    // 310 equals (7 + 3) × 31, and 217 below equals (2 + 5) × 31.
    assertEquals(310, ValueHelpers.hashInts(7, 3, 31))
    assertEquals(16 + 5, ValueHelpers.rotateHash(0, 1, 0, 4, 5))
    assertEquals(3 + 5, ValueHelpers.rotateHash(1, 1, 1, 0, 5))
    assertEquals(217, ValueHelpers.hashLong(2, 31, 5L))
    // The outer space and newline are trimmed; the inner space stays.
    assertEquals("A b", ValueHelpers.createFromString(" A b\n").text)
    assertEquals("a1b2", ValueHelpers.concatIntsStrings(1, 2, "a", "b"))
    // Strings and ints alternate, string first, and the third string closes the text.
    assertEquals("x1,y2!", ValueHelpers.concatMixed("x", ",y", "!", 1, 2))
    assertEquals("p1q2r", ValueHelpers.newBuilderMixed("p", "q", "r", 1, 2).toString())
    val builder = StringBuilder("n=")
    // appendLong writes into the builder it is given, as the next line checks.
    assertEquals("n=5;", ValueHelpers.appendLong(builder, 5, ";"))
    assertEquals("n=5;", builder.toString())

    val container = Container()
    // Equal arguments give back the same provider; changing only the int from 1 to 2 gives a new
    // one.
    val provider = ValueHelpers.provide(String::class.java, "woff", "fonts", 1, container)
    assertSame(provider, ValueHelpers.provide(String::class.java, "woff", "fonts", 1, container))
    assertNotSame(provider, ValueHelpers.provide(String::class.java, "woff", "fonts", 2, container))

    assertEquals("bad", assertThrows(IllegalStateException::class.java) { ValueHelpers.createDefault("bad") }.message)
    // On an empty iterator this throws; with an element left, the next line shows it returns a
    // ClassCastException instead.
    assertThrows(NoSuchElementException::class.java) { ValueHelpers.unexpectedElement(emptyList<Any>().iterator()) }
    assertTrue(ValueHelpers.unexpectedElement(listOf(1).iterator()) is ClassCastException)
    assertThrows(NullPointerException::class.java) { ValueHelpers.checkNotNull3(1, null, { _, _ -> }) }
    // Non-negative ints pass; a -2 in third place raises IllegalArgumentException.
    ValueHelpers.checkInts(0, 1, 2, 3, 4)
    assertThrows(IllegalArgumentException::class.java) { ValueHelpers.checkInts(0, 1, -2, 3, 4) }
  }

  @Test
  fun valueStoreReadsMissingAndResetValuesAsZero() {
    // A key never set and a key after resetValue both read as 0.0.
    val store = ValueStore()
    assertEquals(0.0, store.getValue("gain"), 0.0)
    store.values["gain"] = 0.75
    assertEquals(0.75, store.getValue("gain"), 0.0)
    store.resetValue("gain")
    assertEquals(0.0, store.getValue("gain"), 0.0)
  }

  private class Path : VectorPathBase {
    constructor() : super()
    constructor(copy: Path) : super(copy)
  }

  @Test
  fun vectorPathsMorphInPlaceOrCopy() {
    val path = Path()
    val nodes = arrayOf(PathNode('M', floatArrayOf(0f, 0f)), PathNode('L', floatArrayOf(1f, 1f)))
    path.setPathData(nodes)
    val kept = path.pathData
    // setPathData copies the nodes, so editing the caller's array afterwards leaves the path
    // unchanged.
    assertNotSame(nodes[0], kept[0])
    nodes[0].params[0] = 9f
    assertEquals(0f, path.pathData[0].params[0])

    // Same count and types (M, L): the held array is updated in place, so the earlier reference
    // now shows 6.
    path.setPathData(arrayOf(PathNode('M', floatArrayOf(5f, 5f)), PathNode('L', floatArrayOf(6f, 6f))))
    assertSame(kept, path.pathData)
    assertEquals(6f, path.pathData[1].params[0])

    // Changing L to C replaces the held array instead.
    path.setPathData(arrayOf(PathNode('M', floatArrayOf(1f, 2f)), PathNode('C', floatArrayOf(1f, 2f, 3f, 4f, 5f, 6f))))
    assertNotSame(kept, path.pathData)
    assertEquals('C', path.pathData[1].type)

    path.pathName = "outline"
    // The copy takes the name and its own nodes: writing 7 into the copy leaves the original at 1.
    val copy = Path(path)
    assertEquals("outline", copy.pathName)
    copy.pathData[0].params[0] = 7f
    assertEquals(1f, path.pathData[0].params[0])
  }

  @Test
  fun toggleStatesMapToTheirCases() {
    val map = ToggleStateOrdinals.toggleableStateOrdinals
    assertEquals(listOf(1, 2, 3), ToggleableStateValue.values().map { map[it.ordinal] })
  }

  @Test
  fun timedBufferSourceKeepsPositionsAndLooksOffsetsUp() {
    val chunk = object : TimedBufferSource(
      Source(), DataSpec(Uri.parse("file:///media/a.m4s")), Format.Builder().build(), 0, null, 0, 4_000_000, 1_000_000, 3_000_000, 7,
    ) {}
    // The test reads the trailing numbers as start 1 000 000, end 3 000 000, position 7 and end
    // time 4 000 000.
    assertEquals(listOf(1_000_000L, 3_000_000L, 7L, 4_000_000L), listOf(chunk.startPosition, chunk.endPosition, chunk.position, chunk.endTime))
    // Before offsets is set, getValueAt throws; afterwards index 2 reads 30.
    assertThrows(NullPointerException::class.java) { chunk.getValueAt(0) }
    chunk.offsets = intArrayOf(0, 12, 30)
    assertEquals(30, chunk.getValueAt(2))
  }

  @Test
  fun sizedDrawableReportsItsPixelsUntilClosed() {
    val image = SizedDrawableCloseable()
    assertEquals(0, image.allocationSize)
    image.drawable = ShapeDrawable().apply { intrinsicWidth = 100; intrinsicHeight = 50 }
    // 20 000 equals 100 × 50 × 4.
    assertEquals(listOf(100, 50, 20_000), listOf(image.width, image.height, image.allocationSize))
    // A ColorDrawable reports no intrinsic size, giving an allocation of 0.
    image.drawable = ColorDrawable()
    assertEquals(0, image.allocationSize)
    image.drawable = ShapeDrawable().apply { intrinsicWidth = 10; intrinsicHeight = 10 }
    // After close the size reads 0 although a sized drawable is set.
    image.close()
    assertTrue(image.isClosed)
    assertEquals(0, image.allocationSize)
  }

  @Test
  fun sharedMemoryIsCreatedAndItsFailureRethrown() {
    val memory = SharedMemoryUtils.createAshmem(64)
    assertEquals(64, memory.size)
    SharedMemoryUtils.setReadOnly(memory)
    assertEquals(32, SharedMemoryUtils.createByteArray(32).size)
    // Makes the next SharedMemory creation throw ENOMEM; the finally block clears it for later
    // tests.
    ShadowSharedMemory.setCreateShouldThrow(ErrnoException("create", OsConstants.ENOMEM))
    try {
      assertThrows(ErrnoException::class.java) { SharedMemoryUtils.createAshmem(64) }
    } finally {
      ShadowSharedMemory.setCreateShouldThrow(null)
    }
  }
}
