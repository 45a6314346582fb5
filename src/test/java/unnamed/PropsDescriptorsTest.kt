/*
 * Checks generated props descriptors against the real props classes. Each property is written
 * through its accessor by index and then read back, both through the Java field of the same name
 * and through the accessor. The tests also check that an unknown index reads null and that a
 * wrongly typed value is rejected with ClassCastException.
 */
package unnamed

import expo.modules.ui.SingleChoiceSegmentedButtonRowProps
import expo.modules.ui.SliderColors
import expo.modules.ui.VerticalSliderProps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The props descriptors: each described property's index reaches the field of its name. */
@RunWith(RobolectricTestRunner::class)
class PropsDescriptorsTest {
  /**
   * Reads a public field reflectively by name, independent of the accessor under test.
   */
  private fun field(instance: Any, name: String) = instance.javaClass.getField(name).get(instance)

  @Test
  fun verticalSliderPropertiesReachTheirFields() {
    // A linked map keeps insertion order, so its keys can be compared with the descriptor's
    // property order.
    val values = linkedMapOf(
      "value" to 0.5f, "min" to 0f, "max" to 1f, "lowerLimit" to 0.1f, "upperLimit" to null, "steps" to 4,
      "enabled" to true, "reverseDirection" to false, "colors" to SliderColors(), "modifiers" to listOf(mapOf("type" to "padding")),
    )
    val descriptor = VerticalSliderPropsDescriptor.DESCRIPTOR
    assertEquals(VerticalSliderProps::class.java, descriptor.type)
    assertEquals(values.keys.toList(), descriptor.properties.map { it.name })
    val props = VerticalSliderProps()
    for (property in descriptor.properties) {
      property.accessor.set(props, property.index, values[property.name])
      assertEquals(values[property.name], field(props, property.name))
      assertEquals(values[property.name], property.accessor.getProperty(property.index, props))
    }
    val accessor = descriptor.properties[0].accessor
    // No property has index 10, so the read returns null.
    assertNull(accessor.getProperty(10, props))
    // Index 5 is steps, an Int, so the string value fails its cast.
    assertThrows(ClassCastException::class.java) { accessor.setProperty(props, 5, "four") }
  }

  @Test
  fun singleChoiceRowModifiersReachTheirField() {
    val property = SingleChoiceRowPropsDescriptor.DESCRIPTOR.properties.single()
    val props = SingleChoiceSegmentedButtonRowProps()
    val modifiers = listOf(mapOf("type" to "fillMaxWidth"))
    property.accessor.set(props, property.index, modifiers)
    assertEquals(modifiers, field(props, property.name))
    assertEquals(modifiers, property.accessor.get(property.index, props))
    // The row has only index 0; index 1 reads null, and a map at index 0 fails the list cast.
    assertNull(property.accessor.getFieldValue(1, props))
    assertThrows(ClassCastException::class.java) { property.accessor.setFieldValue(props, 0, mapOf<String, Any>()) }
  }
}
