package unnamed

import android.content.Context
import androidx.browser.customtabs.CustomTabsClient

/** Whether the default Custom Tabs browser can open an ephemeral (private) tab. */
fun Context.isPrivateBrowserSupported(): Boolean {
  val browser = CustomTabsClient.getPackageName(this, null) ?: return false
  return CustomTabsClient.isEphemeralBrowsingSupported(this, browser)
}

/** The sign-in session could not be kept in the foreground. */
class AuthorizationUnavailable(cause: Throwable? = null) : Exception("The sign-in session could not start.", cause)
