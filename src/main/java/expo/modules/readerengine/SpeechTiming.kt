/*
 * A span's character range paired with a frame value.
 */
package expo.modules.readerengine

data class SpeechTiming(val start: Int, val end: Int, val frame: Int)
