/*
 * Tests that the stream-recording records are read from JSON through Conversions.convert and
 * written back to JS maps through Conversions.toJs. It also checks that each record's
 * introspection descriptor names the same properties as its JS map, and writes and reads every
 * property by index through its accessor.
 */
package expo.modules.audio

import expo.modules.kotlin.modules.Conversions
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.IntrospectionHolder

/** A1: the stream-recording records, read from and written to JS values. */
@RunWith(RobolectricTestRunner::class)
class AudioStreamRecordsTest {
  /**
   * Each call builds a new record with every field set, so the introspection case can overwrite it
   * without touching the expected map.
   */
  private fun result() = AudioStreamFileRecordingResult().apply {
    uri = URL("file:/data/rec.wav")
    duration = 1.5
    size = 96_044
    channels = 1
    sampleRate = 32_000
    encoding = AudioStreamEncoding.INT16
  }

  @Test
  fun optionsComeFromJsAndResultsGoBack() {
    val json = JSONObject().put("directory", "cache").put("uri", "file:///data/rec.pcm").put("format", "pcm")
    val options = Conversions.convert(json, AudioStreamFileRecordingOptions::class.java) as AudioStreamFileRecordingOptions
    assertEquals(RecordingDirectory.CACHE, options.directory)
    assertEquals(URL("file:///data/rec.pcm"), options.uri)
    assertEquals("pcm", options.format.getFileExtension())

    // An empty JSON object leaves every option at its default: format WAV and a null directory.
    val defaults = Conversions.convert(JSONObject(), AudioStreamFileRecordingOptions::class.java) as AudioStreamFileRecordingOptions
    assertEquals(AudioStreamFileFormat.WAV, defaults.format)
    assertNull(defaults.directory)

    // size is expected as the Long 96_044L while channels and sampleRate stay Int; map equality
    // uses equals on the boxed values, so an Integer 96044 would not match.
    val expected = mapOf(
      "uri" to "file:/data/rec.wav", "duration" to 1.5, "size" to 96_044L,
      "channels" to 1, "sampleRate" to 32_000, "encoding" to "int16",
    )
    assertEquals(expected, Conversions.toJs(result()))
    // A start result with nothing set still lists uri, as null.
    assertEquals(mapOf("uri" to null), Conversions.toJs(AudioStreamFileRecordingStartResult()))
  }

  @Test
  fun introspectionNamesEachFieldAndReachesIt() {
    // Each values list is applied in the descriptor's property order, so values[i] must match
    // properties[i] in type and count.
    val cases = listOf(
      AudioStreamFileRecordingOptions() to listOf(RecordingDirectory.DOCUMENT, URL("file:///a.wav"), AudioStreamFileFormat.PCM),
      result() to listOf(URL("file:///b.wav"), 2.0, 10L, 2, 48_000, AudioStreamEncoding.FLOAT32),
      AudioStreamFileRecordingStartResult() to listOf(URL("file:///c.wav")),
    )
    for ((record, values) in cases) {
      val descriptor = (record as IntrospectionHolder).introspectionData
      assertEquals(record.javaClass, descriptor.recordClass)
      val properties = descriptor.properties
      assertEquals((Conversions.toJs(record) as Map<*, *>).keys, properties.map { it.name }.toSet())
      // set takes the record first and then the index, while get at the next lines takes the index
      // first and then the record.
      properties.forEachIndexed { i, property -> property.accessor.set(record, property.index, values[i]) }
      val js = Conversions.toJs(record) as Map<*, *>
      properties.forEachIndexed { i, property ->
        assertEquals(Conversions.toJs(values[i]), js[property.name])
        assertEquals(values[i], property.accessor.get(property.index, record))
      }
      // An index equal to the property count is past the last property and reads as null.
      assertNull(properties[0].accessor.get(properties.size, record))
    }
  }
}
