package expo.modules.readerengine

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

internal object AuthorizationBrowser {
  /**
   * The browser intent for the sign-in page: an ephemeral Custom Tab when a private sign-in is
   * asked for (refused when the browser cannot isolate it), else a plain view in the browser.
   */
  fun intent(uri: Uri, private: Boolean, supported: Boolean): Intent {
    if (!private) return Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (!supported) throw PrivateBrowserUnavailable()
    return CustomTabsIntent.Builder().setEphemeralBrowsingEnabled(true).build().intent.setData(uri)
  }
}
