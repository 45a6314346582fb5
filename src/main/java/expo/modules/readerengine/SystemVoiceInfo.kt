package expo.modules.readerengine

/**
 * One voice, reduced to the selection-relevant facts.
 */
data class SystemVoiceInfo(
  val name: String,
  val language: String,
  val country: String,
  val networkRequired: Boolean,
  /** Registered for the language but not actually present on-device. */
  val notInstalled: Boolean,
  val quality: Int,
)
