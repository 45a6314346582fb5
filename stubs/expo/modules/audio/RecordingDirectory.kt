// Stand-in for expo-audio's RecordingDirectory (not served as a package): the app folder a stream
// recording's file goes to, passed from JS by its value.
package expo.modules.audio

import expo.modules.kotlin.types.Enumerable

enum class RecordingDirectory(val value: String) : Enumerable {
  CACHE("cache"),
  DOCUMENT("document"),
}
