package expo.modules.readerengine

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Recognizes the PDF and text deliveries an incoming intent can carry. Any `content` URI
 * is accepted, whatever provider delivered it.
 */
object IncomingPdfIntent {
  const val NOT_PDF_MESSAGE = "This file is not a PDF."
  const val HEADER_WINDOW = 1024

  /** What an incoming intent delivered. */
  sealed class Delivery {
    data class Pdf(val uri: Uri) : Delivery()
    data class Text(val text: String, val title: String?) : Delivery()

    fun toJson(): String = when (this) {
      is Pdf -> JSONObject().put("kind", "pdf").put("uri", uri.toString())
      is Text -> JSONObject().put("kind", "text").put("text", text).put("title", title ?: JSONObject.NULL)
    }.toString()
  }

  fun delivery(intent: Intent): Delivery? = uri(intent)?.let(Delivery::Pdf) ?: text(intent)

  fun hasPdfHeader(input: InputStream): Boolean {
    val header = ByteArray(HEADER_WINDOW)
    var count = 0
    // A single read may return fewer bytes than requested, so reading continues until the window
    // is full or the stream ends.
    while (count < header.size) {
      val read = input.read(header, count, header.size - count)
      if (read < 0) break
      count += read
    }
    val needle = "%PDF-".toByteArray(Charsets.US_ASCII)
    // The marker may start anywhere in the first 1024 bytes, not only at offset zero. Fewer than
    // five bytes read leaves the range empty, so the result is false.
    for (start in 0..(count - needle.size)) {
      if (needle.indices.all { header[start + it] == needle[it] }) return true
    }
    return false
  }

  fun hasReadAccess(context: Context, uri: Uri): Boolean = try {
    context.contentResolver.openAssetFileDescriptor(uri, "r")?.close()
    true
  } catch (_: SecurityException) {
    false
  } catch (_: Exception) {
    // Only a SecurityException counts as missing access.
    true
  }

  fun hasPdfHeader(file: File): Boolean = file.inputStream().use(::hasPdfHeader)

  fun uri(intent: Intent): Uri? {
    if (intent.action !in listOf(Intent.ACTION_VIEW, Intent.ACTION_SEND)) return null
    // Intents relaunched from history are never acted on.
    if (restoredFromHistory(intent)) return null
    // An intent with no type is still accepted.
    if (intent.type != null && intent.type != "application/pdf") return null

    val uri = if (intent.action == Intent.ACTION_VIEW) {
      intent.data
    } else if (Build.VERSION.SDK_INT >= 33) {
      intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    } else {
      @Suppress("DEPRECATION")
      intent.getParcelableExtra(Intent.EXTRA_STREAM)
    }

    return uri?.takeIf { it.scheme == "content" }
  }

  fun text(intent: Intent): Delivery.Text? {
    if (intent.action != Intent.ACTION_SEND) return null
    if (restoredFromHistory(intent)) return null
    // Parameters and case are ignored, so "Text/Plain; charset=utf-8" matches.
    if (intent.type?.substringBefore(';')?.trim()?.lowercase() != "text/plain") return null

    val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)
      ?.toString()
      ?.takeIf(String::isNotBlank)
      ?: return null
    return Delivery.Text(
      text = text,
      title = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT)?.toString()?.trim()?.takeIf(String::isNotEmpty),
    )
  }

  /**
   * Remembers which incoming URIs were already consumed. Only an opaque SHA-256 digest of
   * each URI is persisted, at most 64 of them, in the given preferences.
   */
  class ConsumedDeliveries(private val preferences: SharedPreferences) {
    private val key = "consumed-pdf-delivery-hashes-v1"

    private fun hash(uri: Uri): String =
      MessageDigest.getInstance("SHA-256")
        .digest(uri.toString().toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun history(): List<String> = try {
      val raw = preferences.getString(key, "[]") ?: "[]"
      // 64 quoted digests need about 4300 characters, so anything over 8192 is discarded.
      if (raw.length > 8192) emptyList()
      else JSONArray(raw).let { array -> (0 until array.length()).map(array::optString) }
        .filter { it.matches(Regex("[0-9a-f]{64}")) }
        .distinct()
        .takeLast(64)
    } catch (_: Exception) {
      // Unparsable history counts as empty, so no URI is treated as consumed.
      emptyList()
    }

    /**
     * Records the URI's digest as the most recent one and returns true, unless a delivery
     * that is not fresh was already consumed and can no longer be read.
     */
    fun claim(uri: Uri, fresh: Boolean, canRead: (Uri) -> Boolean): Boolean = synchronized(preferences) {
      val digest = hash(uri)
      val previous = history()
      // A delivery that is not fresh is rejected only when its digest is already recorded and the
      // URI can no longer be read. A fresh delivery is always recorded again.
      if (!fresh && digest in previous && !canRead(uri)) return false
      // Moving the digest to the end marks it newest, so takeLast(64) drops the oldest digests
      // first.
      val digests = previous.filter { it != digest } + digest
      // commit() writes synchronously. A failed write throws IllegalStateException instead of
      // leaving the delivery unrecorded.
      check(preferences.edit().putString(key, JSONArray(digests.takeLast(64)).toString()).commit()) {
        "Could not record incoming PDF delivery."
      }
      true
    }

    /** Rewrites the record in its normal form: unreadable, repeated and surplus digests go. */
    fun compact() = synchronized(preferences) {
      val digests = history()
      val editor = preferences.edit()
      if (digests.isEmpty()) editor.remove(key) else editor.putString(key, JSONArray(digests).toString())
      editor.commit()
    }
  }

  /**
   * Holds an intent that carries a delivery until [take] consumes it. The held intent is
   * used once.
   */
  class Inbox(
    private val claim: (Uri, Boolean) -> Boolean = { _, _ -> true },
  ) {
    private var pending: Intent? = null

    @Synchronized
    fun receive(intent: Intent): Boolean {
      // An intent without a delivery leaves any held intent in place.
      if (delivery(intent) == null) return false
      pending = intent
      return true
    }

    /**
     * Consumes the held intent, or else `activityIntent`: whatever it delivered is removed
     * from that intent. The delivery is returned only when it is text or when [claim]
     * accepts the PDF; otherwise null is returned.
     */
    @Synchronized
    fun take(activityIntent: Intent?): Delivery? {
      val intent = pending ?: activityIntent
      val delivery = intent?.let { delivery(it) }
      val consent = when (delivery) {
        is Delivery.Pdf -> claim(delivery.uri, pending != null)
        is Delivery.Text -> true
        null -> false
      }
      pending = null
      when (delivery) {
        is Delivery.Pdf -> {
          // Stripping the payload means a later take on the same intent delivers nothing.
          intent?.data = null
          intent?.removeExtra(Intent.EXTRA_STREAM)
        }
        is Delivery.Text -> {
          intent?.removeExtra(Intent.EXTRA_TEXT)
          intent?.removeExtra(Intent.EXTRA_SUBJECT)
        }
        null -> Unit
      }
      return delivery?.takeIf { consent }
    }

  }

  /** Tidies the record of consumed deliveries that the reader keeps between launches. */
  fun cleanup(context: Context) {
    ConsumedDeliveries(context.getSharedPreferences("incoming-pdf-deliveries", Context.MODE_PRIVATE)).compact()
  }

  private fun restoredFromHistory(intent: Intent) =
    intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
}
