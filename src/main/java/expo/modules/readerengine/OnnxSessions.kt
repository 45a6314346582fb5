/*
 * Builds ONNX Runtime sessions and their options, closes sessions after failures, and enforces
 * deadlines on single runs. One daemon thread runs every deadline timer. Each Run owns its
 * RunOptions, and when its deadline fires it asks ONNX Runtime to stop the inference that uses
 * them.
 */
package expo.modules.readerengine

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object OnnxSessions {
  /**
   * The thread is a daemon, so pending timers do not keep the process alive.
   */
  private val deadlines: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
    Thread(it, "reader-onnx-deadline").apply { isDaemon = true }
  }

  /**
   * use closes the options after the session is created or when creation throws.
   */
  @JvmStatic
  @JvmOverloads
  fun create(modelPath: String, threads: Int, xnnpack: Boolean = false): OrtSession =
    options(threads, xnnpack).use { OrtEnvironment.getEnvironment().createSession(modelPath, it) }

  @JvmStatic
  fun options(threads: Int, xnnpack: Boolean = false): OrtSession.SessionOptions =
    OrtSession.SessionOptions().also { options ->
      try {
        options.setIntraOpNumThreads(threads)
        options.setInterOpNumThreads(1)
        if (xnnpack) {
          options.addConfigEntry("session.intra_op.allow_spinning", "0")
          options.addXnnpack(mapOf("intra_op_num_threads" to threads.toString()))
        }
      } catch (failure: Exception) {
        // Half-configured options are closed before rethrowing so they are not leaked.
        options.close()
        throw failure
      }
    }

  @JvmStatic
  fun closeAfterFailure(session: OrtSession, error: Throwable) {
    try {
      session.close()
    } catch (cleanup: Exception) {
      error.addSuppressed(cleanup)
    }
  }

  @JvmStatic
  fun schedule(delaySeconds: Long, action: Runnable): ScheduledFuture<*> =
    deadlines.schedule(action, delaySeconds, TimeUnit.SECONDS)

  class Run(deadlineSeconds: Long = 0) : AutoCloseable {
    val options = OrtSession.RunOptions()
    // A deadline of zero or less schedules nothing.
    private val deadline: ScheduledFuture<*>? = if (deadlineSeconds > 0) {
      schedule(deadlineSeconds) { terminate() }
    } else {
      null
    }

    // Cancels the timer without interrupting it, then closes under the same lock terminate takes,
    // so a firing deadline never touches closed options.
    override fun close() {
      deadline?.cancel(false)
      synchronized(options) { options.close() }
    }

    fun terminate() {
      synchronized(options) {
        // Any failure from setTerminate is swallowed, so the deadline thread never throws.
        try {
          options.setTerminate(true)
        } catch (_: Exception) {
        }
      }
    }
  }
}
