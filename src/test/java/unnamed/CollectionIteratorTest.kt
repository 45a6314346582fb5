/*
 * Tests CollectionIterator over three views of a MapMultimap: the entries of its map, its keys,
 * and the values of one key. totalSize is set by hand and must equal the number of values across
 * all lists. Every removal through an iterator must lower it by the number of values removed. A
 * values iterator must fail fast when the map's list for its key is replaced.
 */
package unnamed

import java.util.ConcurrentModificationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class CollectionIteratorTest {
  private val multimap = MapMultimap().apply {
    map["a"] = mutableListOf(1, 2, 3)
    map["b"] = mutableListOf(4)
    // 3 values under "a" plus 1 under "b".
    totalSize = 4
  }

  @Test
  fun removesThroughEachViewAndKeepsTheTotal() {
    val entries = CollectionIterator(AsMapView(multimap, multimap.map))
    val entry = entries.next() as Map.Entry<*, *>
    assertEquals("a", entry.key)
    assertEquals(listOf(1, 2, 3), (entry.value as WrappedCollection).delegate)
    // Removing the entry for "a" drops its 3 values, leaving 1. A second remove without next
    // throws.
    entries.remove()
    assertEquals(1, multimap.totalSize)
    assertThrows(IllegalStateException::class.java) { entries.remove() }

    multimap.map["c"] = mutableListOf(5, 6)
    multimap.totalSize = 3
    // The key view is walked with an explicit iterator over the map's entries. Removing "b" drops
    // its single value, taking the total from 3 to 2.
    val keys = CollectionIterator(KeySetView(multimap), multimap.map.entries.iterator())
    assertEquals("b", keys.next())
    keys.remove()
    assertEquals(2, multimap.totalSize)

    val values = CollectionIterator(WrappedCollection(multimap, "c", multimap.map["c"]))
    while (values.hasNext()) {
      values.next()
      // Removing both values of "c" brings the total to 0, and the emptied key disappears from the
      // map.
      values.remove()
    }
    assertEquals(0, multimap.totalSize)
    assertFalse(multimap.map.containsKey("c"))
  }

  @Test
  fun failsWhenTheValuesAreReplacedUnderIt() {
    val values = CollectionIterator(WrappedCollection(multimap, "d", mutableListOf<Int>()))
    // The iterator was built over a different list than the one now stored under "d", so hasNext
    // detects the change.
    multimap.map["d"] = mutableListOf(7)
    assertThrows(ConcurrentModificationException::class.java) { values.hasNext() }
  }
}
