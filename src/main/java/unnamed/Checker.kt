package unnamed

/** Throws for an argument or input that breaks a requirement. */
object Checker {
  fun fail(message: String): Nothing = throw IllegalArgumentException(message)

  fun report(message: String): Nothing = throw IllegalArgumentException(message)

  fun reject(message: String): Nothing = throw IllegalArgumentException(message)

  fun warn(message: String): Nothing = throw IllegalArgumentException(message)

  fun invalid(message: String): Nothing = throw IllegalArgumentException(message)
}
