/*
 * Reads an OkHttp response body into a string, either whole or as a server-sent event stream that
 * stops at the first terminal event. For the responses endpoint, read picks the path from a
 * text/event-stream content type or by peeking for an SSE field prefix. hasSsePrefix pushes back
 * every character it peeks, so collect or readText then starts from the first character. collect
 * splits lines, joins data fields into events and parses each event's JSON type with eventType. An
 * optional Progress records the chosen path, protocol, timings and counts as fixed labels and
 * numbers only, never payload text.
 */
package expo.modules.readerengine

import android.util.JsonReader
import android.util.JsonToken
import java.io.EOFException
import java.io.IOException
import java.io.PushbackReader
import java.io.Reader
import java.io.StringReader
import okhttp3.ResponseBody

object ResponsesBodyCollector {
  /**
   * The cap on collected characters, also used to saturate the Progress counters (16 MiB of
   * chars).
   */
  private const val MAX_CHARS = 16 * 1024 * 1024

  /**
   * Only these types end collection; a "[DONE]" marker alone does not, so a stream that sends only
   * "[DONE]" ends in EOFException.
   */
  private val terminalTypes =
    setOf(
      "response.completed",
      "response.failed",
      "response.incomplete",
      "error"
    )

  /**
   * Timings are measured from startedAt, which defaults to the clock value when the object is
   * constructed.
   */
  class Progress(
    private val now: () -> Long,
    private val startedAt: Long = now()
  ) {
    private var path = "none"
    private var protocol = "unknown"
    private var headersAt: Long? = null
    private var firstDataAt: Long? = null
    private var lastDataAt: Long? = null
    private var chars: Long = 0
    private var events: Long = 0
    private var lastEvent = "none"
    private var outputEventSeen = false

    fun body(sse: Boolean) {
      path = if (sse) "sse" else "generic"
    }

    fun character() {
      val at = now()
      if (firstDataAt == null) firstDataAt = at
      lastDataAt = at
      chars = (chars + 1).coerceAtMost(MAX_CHARS.toLong())
    }

    // Called once per dispatched event; unrecognised types become "other" and a null type becomes
    // "malformed", so lastEvent only ever holds one of these fixed labels.
    fun event(type: String?) {
      events = (events + 1).coerceAtMost(MAX_CHARS.toLong())
      lastEvent = when (type) {
        null -> "malformed"
        "[DONE]" -> "done_marker"
        "response.output_text.delta" -> "text_delta"
        "response.completed" -> "completed"
        "response.failed" -> "failed"
        "response.incomplete" -> "incomplete"
        "error" -> "error"
        "response.created", "response.in_progress" -> "lifecycle"
        else -> "other"
      }
      // Once a text delta is seen, the flag stays true for the rest of the stream.
      if (lastEvent == "text_delta") outputEventSeen = true
    }

    fun headers(protocolName: String) {
      headersAt = now()
      protocol = when (protocolName) {
        "http/1.1", "http/1.0" -> "http1"
        "h2", "h2_prior_knowledge" -> "http2"
        "quic", "h3" -> "http3"
        else -> "unknown"
      }
    }

    // Timing fields appear only once their timestamp is set, for example headers at 1200 with a
    // start at 1000 gives headersMs 200; idleMs is the time since the last character arrived.
    fun safeFields(): Map<String, Any> {
      // Elapsed time clamped to the range of one day.
      fun elapsed(at: Long, since: Long): Long = (at - since).coerceIn(0L, 86_400_000L)

      return buildMap {
        put("bodyPath", path)
        put("protocol", protocol)
        headersAt?.let { put("headersMs", elapsed(it, startedAt)) }
        if (path == "sse") {
          put("receivedChars", chars)
          put("completeEvents", events)
          put("lastEvent", lastEvent)
          put("outputEventSeen", outputEventSeen)
          firstDataAt?.let { put("firstDataMs", elapsed(it, startedAt)) }
          lastDataAt?.let { put("idleMs", elapsed(now(), it)) }
        }
      }
    }
  }

  /**
   * Returns every raw character read, up to and including the newline that ends the terminal
   * event; throws EOFException if input ends first, and IOException once the limit is passed;
   * maxChars must be positive.
   */
  internal fun collect(
    reader: Reader,
    maxChars: Int = MAX_CHARS,
    progress: Progress? = null,
    checkCancelled: () -> Unit = {}
  ): String {
    progress?.body(true)
    require(maxChars > 0)
    val returned = StringBuilder()
    val line = StringBuilder()
    val dataLines = mutableListOf<String>()
    while (true) {
      checkCancelled()
      val scalar = reader.read()
      if (scalar == -1) {
        throw EOFException("Responses stream ended before a terminal frame.")
      }
      // The check runs before appending, so with maxChars 3 a fourth character throws, while a
      // terminal event completed by the third character still returns.
      if (returned.length >= maxChars) {
        throw IOException("Responses stream exceeds the local body limit.")
      }
      val value = scalar.toChar()
      returned.append(value)
      progress?.character()
      if (value != '\n') {
        line.append(value)
        continue
      }

      // Lines end only at '\n'; a trailing '\r' is dropped so CRLF streams parse the same.
      val current = line.toString().removeSuffix("\r")
      line.setLength(0)
      // A blank line dispatches the pending event; several data lines are joined with '\n', and a
      // blank line with no data is ignored.
      if (current.isEmpty()) {
        if (dataLines.isNotEmpty()) {
          val payload = dataLines.joinToString("\n")
          dataLines.clear()
          val type =
            if (payload == "[DONE]") {
              payload
            } else {
              try {
                eventType(payload)
              } catch (error: IOException) {
                // A malformed frame is recorded as "malformed" before the error propagates; a
                // valid object with no type returns null, is also recorded as "malformed", and
                // reading continues.
                progress?.event(null)
                throw error
              }
            }
          progress?.event(type)
          if (payload != "[DONE]" && type in terminalTypes) {
            // Checked again so a cancellation raised during the final event still wins over
            // returning.
            checkCancelled()
            return returned.toString()
          }
        }
        continue
      }
      // Comment lines and fields other than data are skipped; "data: x" yields "x", and a bare
      // "data" line yields an empty string.
      if (current.startsWith(":")) continue
      val separator = current.indexOf(':')
      val field = if (separator == -1) current else current.substring(0, separator)
      if (field != "data") continue
      val data = if (separator == -1) "" else current.substring(separator + 1).removePrefix(" ")
      dataLines.add(data)
    }
  }

  /**
   * A null body gives an empty string; non-responses endpoints are read whole with no SSE
   * handling.
   */
  fun read(
    body: ResponseBody?,
    responsesEndpoint: Boolean,
    progress: Progress? = null,
    checkCancelled: () -> Unit
  ): String {
    checkCancelled()
    if (body == null) return ""
    val type = body.contentType()
    if (!responsesEndpoint) {
      progress?.body(false)
      return body.string().also { checkCancelled() }
    }
    // The 64-character pushback matches the most that hasSsePrefix can consume and unread.
    val reader = PushbackReader(body.charStream().buffered(), 64)
    return reader.use {
      // When the header already says event-stream, the short-circuit means nothing is peeked.
      val sse =
        (type != null && type.type == "text" && type.subtype == "event-stream") ||
          hasSsePrefix(reader, checkCancelled)
      progress?.body(sse)
      if (sse) {
        collect(reader, progress = progress, checkCancelled = checkCancelled)
      } else {
        reader.readText().also { checkCancelled() }
      }
    }
  }

  /**
   * The payload must be exactly one JSON object, with nothing after it. A "type" member must be a
   * string and appear once, or an IOException is thrown. {"type":"error","x":1} returns "error",
   * and {"x":1} returns null. The IllegalStateException thrown by JsonReader on an unexpected
   * token is rethrown as an IOException.
   */
  private fun eventType(payload: String): String? {
    try {
      JsonReader(StringReader(payload)).use { reader ->
        reader.isLenient = false
        var type: String? = null
        var seen = false
        reader.beginObject()
        while (reader.hasNext()) {
          if (reader.nextName() == "type") {
            if (seen || reader.peek() != JsonToken.STRING) {
              throw IOException("Invalid Responses event type.")
            }
            type = reader.nextString()
            seen = true
          } else {
            reader.skipValue()
          }
        }
        reader.endObject()
        if (reader.peek() != JsonToken.END_DOCUMENT) {
          throw IOException("Trailing Responses event data.")
        }
        return type
      }
    } catch (error: IllegalStateException) {
      throw IOException("Malformed Responses event frame.", error)
    }
  }

  /**
   * Leading BOM and whitespace are skipped, then the candidate prefixes are narrowed one character
   * at a time. "\n data:" returns true at the colon, while "{" returns false at once. Running out
   * of input, or 64 characters read with no full match, also returns false.
   */
  private fun hasSsePrefix(reader: PushbackReader, checkCancelled: () -> Unit): Boolean {
    val consumed = CharArray(64)
    var count = 0
    var matched = 0
    var candidates = listOf(":", "data:", "event:", "id:", "retry:")
    try {
      while (count < 64) {
        checkCancelled()
        val scalar = reader.read()
        if (scalar == -1) return false
        val value = scalar.toChar()
        consumed[count++] = value
        // A leading BOM and whitespace are skipped until the first prefix character matches.
        if (matched == 0 && (value == '\uFEFF' || value in " \t\r\n")) continue
        candidates = candidates.filter { it[matched] == value }
        if (candidates.isEmpty()) return false
        matched++
        if (candidates.any { it.length == matched }) return true
      }
      return false
    } finally {
      // Every consumed character is pushed back in order, whatever the result, including when
      // cancellation throws.
      if (count > 0) reader.unread(consumed, 0, count)
    }
  }
}
