package unnamed

/** Throws for a state the code cannot go on from. */
object Logger {
  fun fail(message: String): Nothing = throw IllegalStateException(message)

  fun warn(message: String): Nothing = throw IllegalStateException(message)

  fun log(message: String): Nothing = throw IllegalStateException(message)
}
