package expo.modules.readerengine

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer

/**
 * Timing, capped sizes, the body-format classification and the media type of an HTTP response,
 * including the end of the I/O and bridge phases. Receive instants stamp elapsed milliseconds and
 * admission is stamped from the injected wall and elapsed clocks; body-content inspection is bounded
 * and records no body data.
 */
class ReaderHttpDiagnostics(
    private val wall: () -> Long,
    private val elapsed: () -> Long,
    foregroundAtAdmission: Boolean?,
) {
  companion object {
    /** Upper bound for clamped timestamps and the response-size cap. */
    const val MAX_CLOCK = 8_640_000_000_000_000L
    const val MAX_BYTES = 16_777_216L
  }

  data class Stamp(val wall: Long, val elapsed: Long, val foreground: Boolean?)

  private val admission = stamp(foregroundAtAdmission)
  private var mediaType = "none"
  private var declaredBytes: Long? = null
  private var declaredCapped = false
  private var firstByte: Long? = null
  private var lastByte: Long? = null
  private var bytes = 0L
  private var capped = false
  internal var eof = false

  private var bodyFormat = "undetermined"
  private var bomPosition = 0
  private var prefixPosition = 0
  private var inspected = 0
  private val literals = listOf("data:", "event:", ":", "{", "[")
  private var candidates = literals.indices.toList()

  private var bridgeEnd: Stamp? = null
  private var ioEnd: Stamp? = null

  /** Records the response media type and declared size. */
  @Synchronized
  private fun headers(type: MediaType?, length: Long) {
    // Order matters: text/event-stream must be tested before plain text; application/problem+json
    // counts as json.
    mediaType = when {
      type?.type == "text" && type.subtype == "event-stream" -> "sse"
      type?.subtype == "json" || type?.subtype?.endsWith("+json") == true -> "json"
      type?.type == "text" -> "text"
      type != null -> "other"
      else -> "none"
    }
    // A negative length means unknown and leaves the declared size unset; 20,000,000 is stored as
    // 16,777,216 with declaredCapped true.
    if (length >= 0L) {
      declaredBytes = minOf(length, MAX_BYTES)
      declaredCapped = length > MAX_BYTES
    }
  }

  /** Feeds a read into the capped counters and the cross-chunk body-format sniffer;
   * bodyFormat settles to sse_prefix/json_prefix/other within the first 64 inspected bytes. */
  @Synchronized
  internal fun received(sink: Buffer, start: Long, count: Long) {
    val now = elapsed.invoke().coerceIn(0L, MAX_CLOCK)
    if (firstByte == null) firstByte = now
    lastByte = now
    // Compared against MAX_BYTES - bytes so the sum cannot overflow; with 16,777,200 counted, a
    // count of 100 adds only 16.
    if (count > MAX_BYTES - bytes) capped = true
    bytes += if (count <= MAX_BYTES - bytes) count else MAX_BYTES - bytes

    var consumed = 0L
    while (bodyFormat == "undetermined" && consumed < count && inspected < 64) {
      // start is the sink size before the read, so these indices cover only the new bytes.
      val byte = sink[start + consumed++].toInt() and 0xFF
      inspected++
      // Leading whitespace and a UTF-8 byte order mark are skipped before the prefix match.
      if (prefixPosition == 0 && bomPosition == 0 && byte in listOf(9, 10, 13, 32)) continue
      if (prefixPosition == 0 && (bomPosition > 0 || byte == 239)) {
        // A partial mark followed by any other byte means other; after a full mark the position
        // resets, so whitespace may follow again.
        if (byte == intArrayOf(239, 187, 191)[bomPosition]) {
          bomPosition++
          if (bomPosition == 3) bomPosition = 0
          continue
        }
        bodyFormat = "other"
        break
      }
      // Keeps literals whose next character equals this byte; a fully matched literal ends the
      // loop, so indexing stays in range.
      candidates = candidates.filter { literals[it][prefixPosition].code == byte }
      if (candidates.isEmpty()) {
        bodyFormat = "other"
        break
      }
      // Example: two spaces then "data:" settle as sse_prefix on the seventh byte.
      prefixPosition++
      candidates.firstOrNull { literals[it].length == prefixPosition }?.let {
        bodyFormat = if (literals[it] in listOf("{", "[")) "json_prefix" else "sse_prefix"
      }
    }
    // Checked after the loop, so 64 bytes of whitespace alone settle as other.
    if (inspected >= 64 && bodyFormat == "undetermined") bodyFormat = "other"
  }

  private fun MutableMap<String, Any?>.safeFieldsEnd(name: String, stamp: Stamp?) {
    // An unfinished phase adds no keys; ioEnd yields ioEndWallMs, ioEndElapsedMs and
    // foregroundAtIoEnd.
    stamp ?: return
    this["${name}WallMs"] = stamp.wall
    this["${name}ElapsedMs"] = stamp.elapsed
    stamp.foreground?.let {
      val suffix = "foregroundAt${name.replaceFirstChar { character -> character.uppercase() }}"; this[suffix] = it
    }
  }

  private fun stamp(foreground: Boolean?) =
      Stamp(wall.invoke().coerceIn(0L, MAX_CLOCK), elapsed.invoke().coerceIn(0L, MAX_CLOCK), foreground)

  @Synchronized
  fun finishBridge(foreground: Boolean?) {
    // The first call wins; later calls keep the original stamp.
    if (bridgeEnd == null) bridgeEnd = stamp(foreground)
  }

  @Synchronized
  fun finishIo(foreground: Boolean?) {
    if (ioEnd == null) ioEnd = stamp(foreground)
  }

  /** Wraps a response body so reads feed the counters; returns null for a null body. */
  fun observe(body: ResponseBody?): ResponseBody? {
    body ?: return null
    headers(body.contentType(), body.contentLength())
    val observed = object : ForwardingSource(body.source()) {
      override fun read(sink: Buffer, byteCount: Long): Long {
        val start = sink.size
        val read = super.read(sink, byteCount)
        if (read > 0) received(sink, start, read) else if (read == -1L) {
          // Here this is the anonymous source, so the outer instance is locked explicitly; a
          // zero-byte read records nothing.
          synchronized(this@ReaderHttpDiagnostics) { eof = true }; return read
        }
        return read
      }
    }.buffer()
    return object : ResponseBody() {
      override fun contentType() = body.contentType()
      override fun contentLength() = body.contentLength()
      override fun source() = observed
    }
  }

  /** Safe fields only: timestamps, elapsed milliseconds, foreground state, the media type, capped sizes
   * and the classification. */
  @Synchronized
  fun safeFields(): Map<String, Any?> {
    val fields = mutableMapOf<String, Any?>(
        "requestStartWallMs" to admission.wall,
        "requestStartElapsedMs" to admission.elapsed,
        "mediaType" to mediaType,
        "bodyFormat" to bodyFormat,
        "bodyBytesRead" to bytes,
        "bodyBytesCapped" to capped,
        "bodyEofObserved" to eof,
    )
    admission.foreground?.let { fields["foregroundAtAdmission"] = it }
    fields.safeFieldsEnd("ioEnd", ioEnd)
    fields.safeFieldsEnd("bridgeEnd", bridgeEnd)
    declaredBytes?.let {
      fields["declaredBodyBytes"] = it; fields["declaredBodyBytesCapped"] = declaredCapped
    }
    firstByte?.let { fields["firstByteElapsedMs"] = it }
    lastByte?.let { fields["lastByteElapsedMs"] = it }
    return fields
  }
}
