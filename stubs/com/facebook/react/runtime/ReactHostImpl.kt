// Stand-in for React Native's ReactHostImpl (react-android is not served): the host of the app's JS
// runtime, under the member names the code calls. Starting it creates its React context from the
// app context it was given and tells the listeners in `r`.
package com.facebook.react.runtime

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors

open class ReactHostImpl(private val context: Context, override var currentReactContext: ReactContext? = null) : ReactHost {
  /** Listeners told once the React context exists. */
  @JvmField
  val r = CopyOnWriteArrayList<ReactInstanceEventListener>()

  /** The executor that starts the runtime. */
  @JvmField
  val d: Executor = Executors.newSingleThreadExecutor()

  /** Creates the React context when there is none yet, and tells every listener. */
  fun start(): ReactContext {
    val reactContext = currentReactContext ?: ReactApplicationContext(context).also { currentReactContext = it }
    r.forEach { it.onReactContextInitialized(reactContext) }
    return reactContext
  }
}
