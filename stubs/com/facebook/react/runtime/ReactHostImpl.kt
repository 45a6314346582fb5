// Stand-in for React Native's ReactHostImpl (react-android is not served): the host of the app's JS
// runtime, under the member names the code calls. Starting it creates its React context from the
// app context it was given and tells the listeners in `r`. Its lifecycle state (`o`) and log (`n`)
// are the unnamed types the code reads them as.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import unnamed.HostLogger
import unnamed.LifecycleStateTracker

open class ReactHostImpl(private val context: Context, override var currentReactContext: ReactContext? = null) : ReactHost {
  /** Listeners told once the React context exists. */
  @JvmField
  val r = CopyOnWriteArrayList<ReactInstanceEventListener>()

  /** The executor that starts the runtime. */
  @JvmField
  val d: Executor = Executors.newSingleThreadExecutor()

  /** The executor that handles a failed start. */
  @JvmField
  val e: Executor = d

  /** The lines logged, as "tag: message". */
  val logged = ArrayList<String>()

  @JvmField
  val n = HostLogger { tag, message -> logged.add(if (message == null) tag else "$tag: $message") }

  /** The React lifecycle state, and where its changes are logged. */
  @JvmField
  val o = LifecycleStateTracker(LifecycleState.BEFORE_CREATE, n)

  /** The activity the app shows, if any. */
  var activity: Activity? = null

  fun b(): Activity? = activity

  /** Creates the React context when there is none yet, and tells every listener. */
  fun start(): ReactContext {
    val reactContext = currentReactContext ?: ReactApplicationContext(context).also { currentReactContext = it }
    r.forEach { it.onReactContextInitialized(reactContext) }
    return reactContext
  }

  companion object {
    /** Counts the React instances made. */
    @JvmField
    val y = AtomicInteger()
  }
}
