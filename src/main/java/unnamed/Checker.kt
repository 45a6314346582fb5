package unnamed

/** Throws for an argument or input that breaks a requirement. */
object Checker {
  @JvmStatic
  fun fail(message: String): Nothing = throw IllegalArgumentException(message)

  fun report(message: String): Nothing = throw IllegalArgumentException(message)

  fun reject(message: String): Nothing = throw IllegalArgumentException(message)

  fun warn(message: String): Nothing = throw IllegalArgumentException(message)

  fun invalid(message: String): Nothing = throw IllegalArgumentException(message)

  @JvmStatic
  fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)

  @JvmStatic
  fun require(message: String): Nothing = throw IllegalArgumentException(message)

  /** A collection changed under an iterator that was still walking it. */
  @JvmStatic
  fun concurrentModification(): Nothing = throw ConcurrentModificationException()
}
