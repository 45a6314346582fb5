package expo.modules.readerengine

import androidx.core.content.FileProvider

/**
 * Adds nothing of its own; all behaviour comes from FileProvider.
 */
class LibraryBackupProvider : FileProvider()
