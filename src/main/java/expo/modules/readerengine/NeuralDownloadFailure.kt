/*
 * IOException subtype that carries only a message, for download failures.
 */
package expo.modules.readerengine

import java.io.IOException

internal class NeuralDownloadFailure(message: String) : IOException(message)
