package unnamed

import java.io.IOException

/** Throws a file or storage failure. */
object Errors {
  fun fail(message: String): Nothing = throw IOException(message)
}

/** Throws a transfer failure that a later attempt may resume from. */
object TransferErrors {
  fun fail(message: String): Nothing = throw IOException(message)
}

/** Throws for a value that was required and missing. */
object Assertions {
  fun fail(message: String): Nothing = throw IllegalArgumentException(message)

  @JvmStatic
  fun checkArgument(ok: Boolean) {
    if (!ok) throw IllegalArgumentException()
  }

  @JvmStatic
  fun checkState(message: String, ok: Boolean) {
    if (!ok) throw IllegalStateException(message)
  }
}
