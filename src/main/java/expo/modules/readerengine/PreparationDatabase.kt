/*
 * A minimal SQL access interface: run a statement, read one text value, or test existence.
 */
package expo.modules.readerengine

import java.io.Closeable

interface PreparationDatabase : Closeable {
  fun exec(sql: String, args: Array<String> = emptyArray())

  fun value(sql: String, args: Array<String> = emptyArray()): String?

  fun exists(sql: String, args: Array<String> = emptyArray()): Boolean
}
