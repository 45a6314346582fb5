package expo.modules.readerengine

/** Reads the installed flag from this adapter's status. */
internal val EnhancedVoice.isInstalled: Boolean get() = status().optBoolean("installed")
