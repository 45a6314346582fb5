package expo.modules.readerengine

import android.content.Context
import java.io.File

// Retención de las exportaciones de la biblioteca y de los diagnósticos de papel.
object ExportRetention {
    /** Cuántos ficheros completos más recientes se conservan por directorio. */
    const val KEEP_NEWEST = 3

    /** Edad máxima de un fichero completo antes de borrarlo (una semana). */
    const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1_000

    // Un `.partial` con más de un día se considera abandonado.
    private const val PARTIAL_AGE_MS = 24L * 60 * 60 * 1_000

    /**
     * Aplica la retención a los ficheros de un directorio que casan con `exports`
     * y borra los `.partial` abandonados.
     */
    fun prune(directory: File, exports: Regex, now: Long) {
        // A missing directory yields null, so nothing is pruned. Both passes share this one
        // listing, and `.partial` names never fully match the export patterns, so no file is
        // deleted twice.
        val entries = directory.listFiles()?.filter { it.isFile } ?: return

        // 1) `.partial` abandonados.
        entries
            .filter { it.name.endsWith(".partial") && now - it.lastModified() > PARTIAL_AGE_MS }
            .forEach { it.delete() }

        // 2) Ficheros completos: conservar los más recientes que no superen la edad máxima.
        entries
            .filter { exports.matches(it.name) }
            .sortedByDescending { it.lastModified() }
            .withIndex()
            .filter { (index, zip) ->
                index >= KEEP_NEWEST || now - zip.lastModified() > MAX_AGE_MS
            }
            .forEach { it.value.delete() }
    }

    /**
     * Poda el directorio de exportaciones de la biblioteca y el de diagnósticos de papel.
     */
    fun pruneOnStartup(context: Context, now: Long = System.currentTimeMillis()) {
        // This returns null when external storage is unavailable, and library exports are then
        // left unpruned, unlike the diagnostics below.
        context.getExternalFilesDir(null)?.let {
            // A file survives only if it is among the three newest and at most a week old.
            prune(File(it, "library-transfer"), Regex("""library-[a-f0-9-]+\.zip"""), now)
        }
        // Sin almacenamiento externo se usa el directorio interno de la app.
        prune(
            context.getExternalFilesDir("paper-diagnostics")
                ?: File(context.filesDir, "paper-diagnostics"),
            Regex("""paper-[a-f0-9-]+\.json"""),
            now,
        )
    }
}
