/*
 * Opens a system screen for text-to-speech voices and always reports true.
 */
package expo.modules.readerengine

import android.content.Intent
import android.speech.tts.TextToSpeech

fun openTtsSettings(module: ReaderEngineModule): Boolean {
  val install = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  val settings = Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  // If the install-data screen can't be started, the general TTS settings screen is opened
  // instead. A failure there is not caught.
  if (runCatching { module.context.startActivity(install) }.isFailure) module.context.startActivity(settings)
  return true
}
