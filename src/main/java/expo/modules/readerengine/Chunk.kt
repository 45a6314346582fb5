/*
 * Holds a list of Part values with their text, multiplier and sample rate; other fields default to
 * zero or empty, and data-class equality compares every field.
 */
package expo.modules.readerengine

data class Chunk(
    val parts: List<Part>,
    val text: String,
    val multiplier: Double,
    val sampleRate: Int,
    val trimFrames: Int = 0,
    val durationMs: Long = 0L,
    val voice: String = "",
    val voiceFallbackReason: String = "",
    val planIdentity: String = "",
    val audioIdentity: String = "",
    val nextOffset: Int = 0,
    val spanVersion: Int = 0,
    val neuralModel: String = "",
    val synthesisIdentity: String = "",
    val language: String = ""
)
