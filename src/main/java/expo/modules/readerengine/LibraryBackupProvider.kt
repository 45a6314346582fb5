package expo.modules.readerengine

import unnamed.BaseProvider

/**
 * Adds nothing of its own; all behaviour comes from BaseProvider.
 */
class LibraryBackupProvider : BaseProvider()
