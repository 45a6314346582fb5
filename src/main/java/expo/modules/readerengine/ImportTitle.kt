/*
 * Picks a display title for an imported PDF. resolve finds a candidate name from the content
 * provider or the file path and passes it to choose. choose takes the first usable value among the
 * explicit title, the display name and the metadata, falling back to "Imported PDF".
 */
package expo.modules.readerengine

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

internal object ImportTitle {
    /**
     * Each run of control characters becomes one space. The result is trimmed and cut to 300
     * characters, and an empty result becomes null.
     */
    private fun clean(value: String?): String? =
        value
            ?.replace(Regex("[\\p{Cntrl}]+"), " ")
            ?.trim()
            ?.take(300)
            ?.takeIf(String::isNotEmpty)

    private fun placeholder(value: String?): Boolean =
        value == null ||
            value.equals("Shared PDF", ignoreCase = true) ||
            value.equals("Imported PDF", ignoreCase = true)

    /**
     * An explicit placeholder title loses to a real name: "Shared PDF" with display name
     * "report.pdf" gives "report.pdf". The display name itself is not checked against
     * placeholders.
     */
    fun choose(
        explicit: String?,
        displayName: String?,
        metadata: String?
    ): String =
        clean(explicit)
            ?.takeUnless(::placeholder)
            ?: clean(displayName)
            ?: clean(metadata)
            ?: "Imported PDF"

    fun resolve(context: Context, uri: Uri, explicit: String): String {
        val displayName = try {
            if (uri.scheme == "content") {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
                    }
            } else if (uri.scheme == "file") {
                // For file URIs the last path segment is used, unless it is a 36-character
                // hex-and-dash name ending in .pdf.
                File(uri.path.orEmpty()).name.takeUnless { name ->
                    // Generated UUID file names are not used as titles.
                    Regex("""[a-f0-9-]{36}\.pdf""", RegexOption.IGNORE_CASE).matches(name)
                }
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
        // Metadata is always null here, so the result comes from the explicit title, the display
        // name or "Imported PDF".
        return choose(explicit, displayName, null)
    }
}
