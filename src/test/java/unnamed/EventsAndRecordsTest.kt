/*
 * Checks small standalone pieces directly, with no dispatcher in between. These are the image
 * status events and their payload maps, the reflective descriptor of PaddingValuesRecord, a module
 * provider that forwards lookups, an outline set from a path, and RangeTimeline's region queries.
 */
package unnamed

import android.graphics.Outline
import android.graphics.Path
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.records.Field
import expo.modules.ui.PaddingValuesRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventsAndRecordsTest {
  @Test
  fun imageEventsCarryTheirStatesPayload() {
    // The third argument, the status, picks the payload: 2 gives the source map, 5 gives progress,
    // and 1 gives the error. The last two arguments are the loaded and total counts.
    val loaded = ImageStatusEvent(1, 7, 2, null, "file:///a.png", 40, 30, 0, 0)
    assertEquals("topLoad", loaded.name)
    assertEquals(2.toShort(), loaded.code)
    // Width and height come back as doubles, so 40 is returned as 40.0.
    assertEquals(mapOf("source" to mapOf("uri" to "file:///a.png", "width" to 40.0, "height" to 30.0)), loaded.toWritableMap().toHashMap())
    val progress = ImageStatusEvent(1, 7, 5, null, null, 0, 0, 512, 2048).toWritableMap().toHashMap()
    // Progress is loaded over total: 512 / 2048 = 0.25.
    assertEquals(mapOf("loaded" to 512, "total" to 2048, "progress" to 0.25), progress)
    assertEquals(mapOf("error" to "gone"), ImageStatusEvent(1, 7, 1, "gone", null, 0, 0, 0, 0).toWritableMap().toHashMap())
    assertEquals("topLoadStart", ImageStatusEvent(1, 7, 4).name)
  }

  @Test
  fun paddingDescriptorReadsAndWritesEachField() {
    val descriptor = PaddingValuesDescriptor.descriptor
    assertSame(PaddingValuesRecord::class.java, descriptor.recordClass)
    // Properties keep declaration order, and each one's index is the field index its accessor
    // takes.
    assertEquals(listOf("start", "top", "end", "bottom"), descriptor.properties.map { it.name })
    assertSame(Field::class.java, descriptor.properties[0].annotations[0].type)
    val record = PaddingValuesRecord()
    // Each property is written with index + 1, so start, top, end and bottom become 1, 2, 3 and 4.
    descriptor.properties.forEach { it.accessor.setField(record, it.index, it.index + 1f) }
    assertEquals(listOf(1f, 2f, 3f, 4f), listOf(record.start, record.top, record.end, record.bottom))
    assertEquals(3f, descriptor.properties[2].accessor.getField(2, record))
    // Index 4 is past the four fields, so reading it gives null and writing to it changes nothing,
    // as the unchanged values below show.
    assertNull(descriptor.properties[0].accessor.getField(4, record))
    descriptor.properties[0].accessor.setField(record, 4, 9f)
    assertEquals(listOf(1f, 2f, 3f, 4f), listOf(record.start, record.top, record.end, record.bottom))
  }

  @Test
  fun moduleProviderAsksItsPackageWithItsContext() {
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val module = object : NativeModule {}
    val asked = mutableListOf<Pair<String, ReactApplicationContext>>()
    // The lambda records every request but answers only for "Reader". getModule passes the
    // provider's own context on each call.
    val provider = ModuleProvider({ name, reactContext -> asked += name to reactContext; module.takeIf { name == "Reader" } }, context)
    assertSame(module, provider.getModule("Reader"))
    assertNull(provider.getModule("Other"))
    assertEquals(listOf("Reader" to context, "Other" to context), asked)
  }

  @Test
  fun outlineTakesAConvexPath() {
    val outline = Outline()
    // A clockwise rectangle is convex, so the outline ends up non-empty.
    OutlineHelper.applyConvexPath(outline, Path().apply { addRect(0f, 0f, 10f, 10f, Path.Direction.CW) })
    assertFalse(outline.isEmpty)
  }

  @Test
  fun timelineAnswersActiveRegionsAndBoundaries() {
    val timeline = RangeTimeline()
    // Bounds takes a name, a start and a duration. addRegion tells whether the region is active at
    // time 6, so d, which starts at 20, answers false but is still kept.
    assertTrue(timeline.addRegion(Bounds("a", 0, 10), 6))
    assertTrue(timeline.addRegion(Bounds("c", 5, 3), 6))
    assertTrue(timeline.addRegion(Bounds("b", 5, 10), 6))
    assertFalse(timeline.addRegion(Bounds("d", 20, 5), 6))
    // Sorted by start, then by longer duration first.
    assertEquals(listOf("a", "b", "c"), timeline.getAdjustedRegions(6))
    // The next boundary after 6 is the end of c, 5 + 3 = 8. The last end before 12 is the end of
    // a, at 10.
    assertEquals(8L, timeline.getNextBoundary(6))
    assertEquals(10L, timeline.getPreviousEnd(12))
    assertEquals(Long.MIN_VALUE, timeline.getNextBoundary(30))
    // Regions that end by 16 are dropped: c at 8, a at 10 and b at 15. Only d remains.
    timeline.removeEnded(16)
    assertEquals(listOf("d"), timeline.getAdjustedRegions(21))
    assertEquals(1, timeline.regions.size)
    timeline.clear()
    // An empty timeline answers with the shared EMPTY list.
    assertSame(ArrayFrozenList.EMPTY, timeline.getAdjustedRegions(21))
  }
}
