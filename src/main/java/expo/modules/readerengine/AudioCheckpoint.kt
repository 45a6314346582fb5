/*
 * Records where audio playback should resume and stores it as an "audioResume" object inside a
 * checkpoint JSON. write adds spanVersion and startChar only when spanVersion is above zero. read
 * accepts that shape back: with spanVersion 1, startChar is required, and with 0, startChar must
 * be absent or zero. Any malformed or out-of-range record becomes null instead of an exception.
 * matches compares only the four identity fields, so a stored position is reused only for the same
 * plan, voice, media and audio.
 */
package expo.modules.readerengine

import org.json.JSONObject

import unnamed.Checker

internal data class AudioCheckpoint(
  val planIdentity: String,
  val selectedVoice: String,
  val mediaId: String,
  val audioIdentity: String,
  val startUnitId: String,
  val startToken: Int,
  val positionMs: Long,
  val spanVersion: Int = 0,
  val startChar: Int = 0
) {
  fun matches(
    expectedPlanIdentity: String,
    expectedVoice: String,
    expectedMediaId: String,
    expectedAudioIdentity: String
  ) =
    planIdentity == expectedPlanIdentity &&
      selectedVoice == expectedVoice &&
      mediaId == expectedMediaId &&
      audioIdentity == expectedAudioIdentity

  fun write(checkpoint: JSONObject) {
    checkpoint.put(
      "audioResume",
      JSONObject()
        .put("planIdentity", planIdentity)
        .put("selectedVoice", selectedVoice)
        .put("mediaId", mediaId)
        .put("audioIdentity", audioIdentity)
        .put("startUnitId", startUnitId)
        .put("startToken", startToken)
        .put("positionMs", positionMs)
        .also { resume ->
          if (spanVersion > 0) resume.put("spanVersion", spanVersion).put("startChar", startChar)
        }
    )
  }

  companion object {
    /**
     * Only integral, finite Number values pass, so 3.0 gives 3, while 3.5 or the string "3" is
     * rejected. A value beyond Int range also fails: 4294967296 converts to 0, which does not
     * equal the original.
     */
    private fun JSONObject.readInteger(key: String, default: Int): Int {
      if (!has(key)) return default
      val number = get(key) as? Number
      if (number != null && number.toDouble().isFinite() && number.toDouble() == number.toInt().toDouble()) {
        return number.toInt()
      }
      Checker.reject("Failed requirement.")
      return 0
    }

    fun read(checkpoint: JSONObject): AudioCheckpoint? {
      val resume = checkpoint.optJSONObject("audioResume") ?: return null
      return try {
        val spanVersion = resume.readInteger("spanVersion", 0)
        // Only span versions 0 and 1 are known, and version 1 is meaningless without its
        // startChar.
        require(spanVersion in 0..1 && (spanVersion == 0 || resume.has("startChar")))
        val startChar = resume.readInteger("startChar", 0)
        require(startChar >= 0 && (spanVersion > 0 || startChar == 0))
        AudioCheckpoint(
          planIdentity = resume.getString("planIdentity"),
          selectedVoice = resume.getString("selectedVoice"),
          mediaId = resume.getString("mediaId"),
          audioIdentity = resume.getString("audioIdentity"),
          startUnitId = resume.getString("startUnitId"),
          startToken = resume.getInt("startToken"),
          positionMs = resume.getLong("positionMs"),
          spanVersion = spanVersion,
          startChar = startChar
        ).takeIf {
          // The hash-like identities must be 64 lowercase hex characters. A positionMs of zero is
          // treated as nothing to resume, so it yields null.
          it.planIdentity.isNotEmpty() &&
            it.mediaId.matches(Regex("[0-9a-f]{64}")) &&
            it.audioIdentity.matches(Regex("[0-9a-f]{64}")) &&
            it.startUnitId.isNotEmpty() &&
            it.startToken >= 0 &&
            it.positionMs > 0L &&
            it.spanVersion in 0..1 &&
            it.startChar >= 0
        }
      } catch (_: Exception) {
        // Missing keys, wrong types and failed require checks all land here, so a bad checkpoint
        // is dropped.
        null
      }
    }
  }
}
