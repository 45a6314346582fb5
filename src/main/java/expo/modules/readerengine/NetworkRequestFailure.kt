/*
 * Describes a failed network request by category, phase, header and status information and elapsed
 * time, optionally with body-collector progress. classify turns a caught exception, a cancellation
 * flag and the phase into a category, checking the specific exception types before the general
 * ones. safeFields reduces the record to a map of wire strings and plain values, dropping
 * out-of-range statuses and clamping negative elapsed times to zero.
 */
package expo.modules.readerengine

import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

data class NetworkRequestFailure(
  val category: Category,
  val phase: Phase,
  val headersReceived: Boolean,
  val httpStatus: Int?,
  val elapsedMs: Long,
  val responseStream: ResponsesBodyCollector.Progress? = null,
) {
  enum class Category(
    val wire: String,
  ) {
    CANCELLED("cancelled"),
    TIMEOUT("timeout"),
    DNS("dns"),
    TLS("tls"),
    CONNECTION("connection"),
    IO_OTHER("io_other"),
    REQUEST_SETUP("request_setup"),
    UNKNOWN("unknown"),
  }

  enum class Phase(
    val wire: String,
  ) {
    SETUP("setup"),
    EXECUTE("execute"),
    READ_BODY("read_body"),
    CONSTRUCT_RESULT("construct_result"),
  }

  fun safeFields(): Map<String, Any?> {
    // A status outside 100..599, such as 0 or 999, is treated as absent and left out of the map.
    val status = httpStatus?.takeIf { it in 100..599 }

    return mutableMapOf<String, Any?>(
      Pair("category", category.wire),
      Pair("phase", phase.wire),
      Pair("headersReceived", headersReceived),
      Pair("elapsedMs", elapsedMs.coerceAtLeast(0)),
    ).also { fields ->
      if (status != null) {
        fields["httpStatus"] = status
      }
      // Progress goes in only through its own safeFields map, not as the raw object.
      responseStream?.let { progress -> fields["responseStream"] = progress.safeFields() }
    }
  }

  companion object {
    fun classify(
      error: Exception,
      cancelled: Boolean,
      phase: Phase,
      headersReceived: Boolean,
      httpStatus: Int?,
      elapsedMs: Long,
      progress: ResponsesBodyCollector.Progress? = null,
    ): NetworkRequestFailure {
      val category = when {
        // The cancelled flag wins over any exception type, so a socket timeout that comes with
        // cancellation is still reported as CANCELLED.
        cancelled || error is CancellationException -> Category.CANCELLED
        // These types are all IOException subclasses, so they must be tested before the
        // IOException branch or they would all become IO_OTHER.
        error is SocketTimeoutException -> Category.TIMEOUT
        error is UnknownHostException -> Category.DNS
        error is SSLException -> Category.TLS
        error is SocketException -> Category.CONNECTION
        error is IOException -> Category.IO_OTHER
        // The phase decides only for non-IO errors, so an IOException during SETUP is still
        // categorized by its type.
        phase == Phase.SETUP -> Category.REQUEST_SETUP
        else -> Category.UNKNOWN
      }
      return NetworkRequestFailure(category, phase, headersReceived, httpStatus, elapsedMs, progress)
    }
  }
}
