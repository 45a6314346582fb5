// Stand-in for expo-modules-core (not served as a package): what a module sees of its host app.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class AppContext(
  var reactContext: Context?,
  var currentActivity: Activity? = null,
) {
  /** Receives every event a module sends: module name, event name, body. The host sets it. */
  var eventListener: (String, String, Any?) -> Unit = { _, _, _ -> }

  /** Where the React context is looked up (`f()`). */
  @JvmField
  val b = ContextHolder(this)

  /** The scope that modules run their main-thread work in. */
  @JvmField
  val h: CoroutineScope = MainScope()
}

/** Looks up the React context of an app context. */
class ContextHolder(private val appContext: AppContext) {
  fun f(): Context? = appContext.reactContext
}
