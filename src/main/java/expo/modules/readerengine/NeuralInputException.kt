/*
 * IllegalArgumentException subtype with a message and an optional cause.
 */
package expo.modules.readerengine

internal class NeuralInputException(
  message: String,
  cause: Throwable? = null,
) : IllegalArgumentException(message, cause)
