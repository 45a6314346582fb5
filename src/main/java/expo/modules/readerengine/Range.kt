/*
 * An immutable, value-compared triple of integers: start, end and frame.
 */
package expo.modules.readerengine

data class Range(val start: Int, val end: Int, val frame: Int)
