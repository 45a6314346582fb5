/*
 * Bundles a sample rate with a list of speech timings as plain immutable data.
 */
package expo.modules.readerengine

data class TimedSpeech(
  val sampleRate: Int,
  val timings: List<SpeechTiming>,
)
