package unnamed

import android.util.Log

/** Throws for a state the code cannot go on from; logs a missing value the code can go on without. */
object Logger {
  fun fail(message: String): Nothing = throw IllegalStateException(message)

  fun warn(message: String): Nothing = throw IllegalStateException(message)

  fun log(message: String): Nothing = throw IllegalStateException(message)

  /** Logs a value that was required but missing; the caller goes on. */
  @JvmStatic
  fun error(message: String) {
    Log.e("unnamed", message)
  }

  /** A `when` over all the constants of an enum met none of them. */
  @JvmStatic
  fun reportUnexpected(): Nothing = throw NoWhenBranchMatchedException()
}
