// Stand-in for expo-audio's AudioStreamEncoding (not served as a package): the sample format of a
// recorded stream, passed to JS by its value.
package expo.modules.audio

import expo.modules.kotlin.types.Enumerable

enum class AudioStreamEncoding(val value: String) : Enumerable {
  FLOAT32("float32"),
  INT16("int16"),
}
