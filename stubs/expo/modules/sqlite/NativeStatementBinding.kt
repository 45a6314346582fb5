// Stand-in for expo-sqlite's native statement binding (the package is not served): one prepared
// statement over Android's SQLite, stepped row by row (100 = a row, 101 = done).
package expo.modules.sqlite

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class NativeStatementBinding : AutoCloseable {
  private lateinit var database: SQLiteDatabase
  private lateinit var owner: NativeDatabaseBinding
  private lateinit var sql: String
  private val parameters = mutableListOf<String?>()
  private var cursor: Cursor? = null
  private var done = false

  /** The values of the current row's columns. */
  var columnValues: List<Any?> = emptyList()
    private set

  internal fun prepare(database: SQLiteDatabase, sql: String, owner: NativeDatabaseBinding) {
    this.database = database
    this.sql = sql
    this.owner = owner
  }

  /** Binds [value] to the 1-based parameter [index]. */
  fun bindStatementParam(index: Int, value: String): Int {
    while (parameters.size < index) parameters += null
    parameters[index - 1] = value
    return 0
  }

  fun sqlite3_step(): Int = try {
    if (done) {
      101
    } else {
      val rows = cursor ?: database.rawQuery(sql, parameters.toTypedArray()).also { cursor = it }
      if (rows.moveToNext()) {
        columnValues = (0 until rows.columnCount).map { column ->
          when (rows.getType(column)) {
            Cursor.FIELD_TYPE_NULL -> null
            Cursor.FIELD_TYPE_INTEGER -> rows.getLong(column)
            Cursor.FIELD_TYPE_FLOAT -> rows.getDouble(column)
            Cursor.FIELD_TYPE_BLOB -> rows.getBlob(column)
            else -> rows.getString(column)
          }
        }
        100
      } else {
        done = true
        columnValues = emptyList()
        101
      }
    }
  } catch (error: Exception) {
    owner.lastError = error.message ?: error.toString()
    1
  }

  fun sqlite3_finalize(): Int {
    cursor?.close()
    cursor = null
    return 0
  }

  override fun close() {
    sqlite3_finalize()
  }
}
