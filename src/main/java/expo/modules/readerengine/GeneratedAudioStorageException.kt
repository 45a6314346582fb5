/*
 * IOException with a fixed retry message that can wrap the underlying storage failure.
 */
package expo.modules.readerengine

import java.io.IOException

internal class GeneratedAudioStorageException(
    cause: Throwable? = null
) : IOException(
    "Generated audio storage could not be maintained. Try again.",
    cause
)
