/*
 * Tests sign-in that opens the authorize page in an external browser and waits for a callback on a
 * local loopback port. begin starts authorize without waiting and idles until a browser activity
 * carrying its state shows up. await idles until the promise settles. Each waits at most 100 steps
 * of 50 ms and never fails on its own. The tests cover matching the callback to its state, handing
 * the code back only once the reader is in front, cancelling from the reader or the notification,
 * private tabs, and refusals when the port is taken or the foreground service cannot start.
 */
package expo.modules.readerengine

import android.app.ForegroundServiceStartNotAllowedException
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import androidx.browser.customtabs.CustomTabsIntent
import examples.Host
import examples.ReaderHostApplication
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sign-in through the browser with the loopback callback: J30. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReaderHostApplication::class)
class SignInTest {
  private val output = mutableListOf<String>()
  private val host = Host { output += it }.apply { start() }

  @After
  fun end() = host.shutdown()

  /**
   * Blocks until the call settles. The arguments are the authorize page, the expected state, and
   * whether the tab must be private.
   */
  private fun authorize(state: String, private: Boolean = false) =
    host.call("ReaderEngine.authorize", JSONArray(listOf("https://sign-in.example/authorize?state=$state", state, private)))

  /** Starts a sign-in and waits until the browser shows its page. */
  private fun begin(state: String, private: Boolean = false) =
    host.begin("ReaderEngine.authorize", JSONArray(listOf("https://sign-in.example/authorize?state=$state", state, private))).also {
      // Idling stops as soon as an activity line containing this state has been emitted.
      repeat(100) { if (output.none { line -> line.startsWith("activity") && line.contains("state=$state") }) host.idle(50) }
    }

  private fun Host.HostPromise.await() = apply { repeat(100) { if (!settled) host.idle(50) } }

  @Test
  fun resolvesWithTheCodeOfTheCallbackThatCarriesItsState() {
    val signIn = begin("s-1")
    // While the sign-in waits, notification 204 is shown with a Cancel action.
    assertTrue(output.any { it.startsWith("notification 204 Connecting to ChatGPT") && it.endsWith("[Cancel]") })

    // A callback whose state does not match is answered with status 400 and leaves the sign-in
    // pending. The matching callback that follows gets status 200.
    host.open("http://127.0.0.1:1455/auth/callback?code=forged&state=other")
    host.open("http://127.0.0.1:1455/auth/callback?code=c0de&state=s-1")
    // The code is handed over once the reader is back in front.
    host.idle(200)
    // After 200 ms in the background the promise is still open.
    assertEquals(false, signIn.settled)
    host.step("foreground")
    signIn.await()

    assertEquals(listOf("status 400", "status 200"), output.filter { it.startsWith("status") })
    assertEquals("""{"code":"c0de","state":"s-1"}""", signIn.value)
    // Once the code is handed over, the authorization session service stops.
    assertTrue("service stopped AuthorizationSessionService" in output)
  }

  @Test
  fun endsOnCancelFromTheReaderOrTheNotification() {
    val fromReader = begin("s-1")
    // Cancelling from the reader is done through cancelAuthorization, and cancelling from the
    // notification is done through its Cancel action on 204 below.
    host.call("ReaderEngine.cancelAuthorization", JSONArray())
    fromReader.await()
    val fromNotification = begin("s-2")
    host.action(204, "Cancel")

    // Both sign-ins fail, and after distinct() exactly one error code is left before the colon.
    assertEquals(listOf("CHATGPT_AUTH_CANCELLED"), listOf(fromReader, fromNotification.await()).map { it.failure!!.substringBefore(':') }.distinct())
  }

  @Test
  fun opensAPrivateTabOnlyInABrowserThatIsolatesIt() {
    // With no browser able to isolate the tab, a private sign-in is refused at once.
    assertTrue(authorize("s-1", private = true).failure!!.startsWith("CHATGPT_PRIVATE_BROWSER"))

    // Registers a fake browser: an activity that handles http VIEW intents and a custom tabs
    // service that advertises the ephemeral browsing category.
    val packages = shadowOf(host.application.packageManager)
    val tabs = ComponentName("org.example.browser", "org.example.browser.Tabs")
    packages.addActivityIfNotPresent(tabs)
    packages.addIntentFilterForActivity(tabs, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http"); addCategory(Intent.CATEGORY_DEFAULT) })
    packages.addServiceIfNotPresent(tabs)
    packages.addIntentFilterForService(tabs, IntentFilter("android.support.customtabs.action.CustomTabsService").apply {
      addCategory("androidx.browser.customtabs.category.EphemeralBrowsing")
    })
    begin("s-2", private = true)

    // The launched intent asks for ephemeral browsing.
    assertTrue(output.any { it.startsWith("activity") && it.contains("${CustomTabsIntent.EXTRA_ENABLE_EPHEMERAL_BROWSING}=true") })
  }

  @Test
  fun refusesWhenTheCallbackPortIsTakenOrTheSessionCannotStart() {
    // Holding the callback port makes authorize fail with the port error. use closes the socket
    // before the next part.
    ServerSocket().use { taken ->
      taken.bind(InetSocketAddress("127.0.0.1", 1455))
      assertTrue(authorize("s-1").failure!!.startsWith("CHATGPT_AUTH_PORT"))
    }
    // Android refuses a foreground service to an app in the background.
    host.modules["ReaderEngine"]!!.appContext.reactContext = object : ContextWrapper(host.application) {
      override fun startForegroundService(service: Intent?) = throw ForegroundServiceStartNotAllowedException("in the background")
    }
    assertTrue(authorize("s-2").failure!!.startsWith("CHATGPT_AUTH_START"))
  }
}
