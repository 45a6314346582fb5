package expo.modules.readerengine

import unnamed.TextMatch

/**
 * Picks which installed voice to speak with: stay on an offline voice,
 * prefer a voice matching the device's own country, and among those take
 * the highest quality.
 */
object SystemVoiceChoice {
  /**
   * Name of the voice to use, or null when no installed offline voice matches
   * [language]. A previously [saved] choice wins whenever it still matches.
   */
  fun choose(
    voices: List<SystemVoiceInfo>,
    language: String,
    deviceCountry: String,
    saved: String?,
  ): String? {
    val base = SpeechLanguage.base(language)
    val matching = voices.filter {
      // Never offer a voice the device would have to download.
      SpeechLanguage.base(it.language) == base && !it.notInstalled
    }
    // The saved name is checked before network-requiring voices are dropped, so a saved network
    // voice is kept; a saved voice no longer installed falls through to the default.
    if (saved != null && matching.any { it.name == saved }) return saved
    // Never default to a voice that must stream audio from the network;
    // an explicit choice above still respects the user's pick.
    return matching
      .filterNot { it.networkRequired }
      .sortedWith(compareByDescending<SystemVoiceInfo> { TextMatch.matches(it.country, deviceCountry) }
        .thenByDescending { it.quality }
        .thenBy { it.name })
      .firstOrNull()
      ?.name
  }

  /** Matching voices first (for the picker's list), everything else after. */
  fun ordered(
    voices: List<SystemVoiceInfo>,
    language: String,
  ): List<SystemVoiceInfo> {
    val base = SpeechLanguage.base(language)
    // Descending on a Boolean puts matching voices first; name breaks ties so the order is stable.
    return voices.sortedWith(compareByDescending<SystemVoiceInfo> { SpeechLanguage.base(it.language) == base }.thenBy { it.name })
  }
}
