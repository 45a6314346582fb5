/*
 * Holds one ordered unit's character span, token start and optional source-character span.
 */
package expo.modules.readerengine

data class Part(
    val unitId: String,
    val order: Int,
    val charStart: Int,
    val charEnd: Int,
    val tokenStart: Int,
    val sourceCharStart: Int = 0,
    val sourceCharEnd: Int = 0,
    val mapped: Boolean = true,
)
