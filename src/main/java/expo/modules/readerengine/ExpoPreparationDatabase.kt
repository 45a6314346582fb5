/*
 * Implements PreparationDatabase over expo-sqlite native bindings for one file opened in the
 * constructor. Each parameterized call prepares, binds, steps and finalizes its own statement.
 */
package expo.modules.readerengine

import expo.modules.sqlite.NativeDatabaseBinding
import expo.modules.sqlite.NativeStatementBinding

import java.io.File

internal class ExpoPreparationDatabase(path: File) : PreparationDatabase {
  private val binding = NativeDatabaseBinding()

  init {
    // On failure the half-open connection is closed and released before rethrowing, because the
    // caller never gets an object to close.
    try {
      check(binding.sqlite3_open(path.path) == 0) { binding.convertSqlLiteErrorToString() }
      // Waits up to 5000 ms on a locked database and switches to write-ahead logging.
      exec("PRAGMA busy_timeout=5000; PRAGMA journal_mode=WAL;")
    } catch (error: Throwable) {
      runCatching { binding.sqlite3_close() }
      binding.close()
      throw error
    }
  }

  private fun <T> statement(
    sql: String,
    vararg args: String,
    read: (NativeStatementBinding) -> T,
  ): T =
    NativeStatementBinding().use { statement ->
      try {
        check(binding.sqlite3_prepare_v2(sql, statement) == 0) { binding.convertSqlLiteErrorToString() }
        // SQLite parameters are numbered from 1.
        args.forEachIndexed { index, value ->
          check(statement.bindStatementParam(index + 1, value) == 0) { binding.convertSqlLiteErrorToString() }
        }
        read(statement)
      } finally {
        statement.sqlite3_finalize()
      }
    }

  override fun exec(sql: String, args: Array<String>) {
    if (args.isEmpty()) {
      check(binding.sqlite3_exec(sql) == 0) { binding.convertSqlLiteErrorToString() }
    } else {
      statement(sql, *args) { statement ->
        check(statement.sqlite3_step() == 101) { binding.convertSqlLiteErrorToString() }
      }
    }
  }

  override fun exists(sql: String, args: Array<String>): Boolean =
    statement(sql, *args) { statement -> statement.row() }

  /**
   * Gives null for no row or a non-String first column.
   */
  override fun value(sql: String, args: Array<String>): String? =
    statement(sql, *args) { statement ->
      if (statement.row()) statement.columnValues.firstOrNull() as? String else null
    }

  override fun close() {
    // The binding is released even when close reports an error.
    try {
      check(binding.sqlite3_close() == 0) { binding.convertSqlLiteErrorToString() }
    } finally {
      binding.close()
    }
  }

  // Steps the statement: true on a row (100), false when done (101).
  private fun NativeStatementBinding.row(): Boolean =
    when (sqlite3_step()) {
      100 -> true
      101 -> false
      else -> error(binding.convertSqlLiteErrorToString())
    }
}
