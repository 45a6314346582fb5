// Stand-in for expo-sqlite's native database binding (the package is not served): it opens the
// database file with Android's SQLite and runs statements, answering with SQLite's result codes.
package expo.modules.sqlite

import android.database.sqlite.SQLiteDatabase

class NativeDatabaseBinding : AutoCloseable {
  internal var database: SQLiteDatabase? = null
  internal var lastError: String = "not an error"

  private fun <T> attempt(block: () -> T): Int = try {
    block()
    0
  } catch (error: Exception) {
    lastError = error.message ?: error.toString()
    1
  }

  fun sqlite3_open(path: String): Int = attempt { database = SQLiteDatabase.openOrCreateDatabase(path, null) }

  fun sqlite3_close(): Int = attempt {
    database?.close()
    database = null
  }

  /** Runs each of the `;`-separated statements in [sql]. */
  fun sqlite3_exec(sql: String): Int = attempt {
    val db = checkNotNull(database) { "The database is not open." }
    sql.split(';').map(String::trim).filter(String::isNotEmpty).forEach { statement ->
      db.rawQuery(statement, null).use { it.moveToFirst() }
    }
  }

  fun sqlite3_prepare_v2(sql: String, statement: NativeStatementBinding): Int = attempt {
    statement.prepare(checkNotNull(database) { "The database is not open." }, sql, this)
  }

  fun convertSqlLiteErrorToString(): String = lastError

  override fun close() = Unit
}
