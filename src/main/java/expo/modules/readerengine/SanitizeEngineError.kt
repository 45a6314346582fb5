package expo.modules.readerengine

/**
 * An engine error message made fit to show: control characters and runs of whitespace become one
 * space, and at most [max] characters are kept.
 */
internal fun sanitizeEngineError(max: Int, message: String): String =
  message.replace(Regex("[\\p{Cntrl}\\s]+"), " ").trim().take(max)
