package unnamed

import android.content.Context
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.runtime.ReactHostImpl
import java.util.concurrent.Callable
import java.util.concurrent.Executor

object TaskContextLookup {
  /** The headless task registry of a React context. */
  fun forContext(context: ReactContext): HeadlessJsTaskContext = HeadlessJsTaskContext.getInstance(context)
}

object HeadlessTaskSupport {
  /** Keeps the CPU awake for the tasks the service is about to run. */
  fun prepareService(context: Context) = HeadlessJsTaskService.acquireWakeLockNow(context)
}

/** A call on a React host: kind 0 starts its JS runtime. */
class HostCallable(private val host: ReactHost, private val kind: Int) : Callable<Any?> {
  override fun call(): Any? = when (kind) {
    0 -> (host as ReactHostImpl).start()
    else -> throw IllegalArgumentException("Unknown host call $kind")
  }
}

object TaskRunner {
  /** Runs [callable] on [executor]. */
  fun call(callable: Callable<*>, executor: Executor) = executor.execute { callable.call() }
}
