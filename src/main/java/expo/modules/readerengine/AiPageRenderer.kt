/*
 * Renders one page of an imported local PDF into PNG bytes, with the longer side capped at
 * MAX_LONG_SIDE, through an AiPageImageCache keyed by a content fingerprint. render works on the
 * source file directly and re-hashes it around each step. The job path is beginJob, which copies
 * the source into an AiPdfSnapshot, then any number of renderJob calls against that copy, then
 * endJob. Snapshot creation, snapshot closing and all rendering run under the object's monitor, so
 * pages render one at a time. The concurrent jobs map and each session's cancelled flag are read
 * and changed outside that lock.
 */
package expo.modules.readerengine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

object AiPageRenderer {
  const val MAX_LONG_SIDE = 2048
  const val RENDER_VERSION = "ai-png-2048-v1"
  data class PageInput(val page: Int, val png: ByteArray)
  class Session(val sourcePath: String) {
    val cancelled = AtomicBoolean(false)
    var snapshot: AiPdfSnapshot? = null
    fun checkActive() {
      check(!cancelled.get()) { "AI page job cancelled." }
    }
  }
  private val jobs = ConcurrentHashMap<String, Session>()
  /**
   * Guarded by the object lock; lists the directories already cleared of leftover snapshots during
   * this process.
   */
  private val initializedDirectories = mutableSetOf<String>()
  fun beginJob(
    context: Context,
    uri: String,
    expectedSha256: String?,
    jobId: String,
    checkActive: () -> Unit = {},
  ): String {
    require(jobId.isNotBlank()) { "Invalid AI page job." }
    val source = importedSource(context, uri)
    val session = Session(source.path)
    // Registered before taking the lock, so an endJob issued while the snapshot is being copied
    // can cancel it. A duplicate id throws here and leaves the existing session untouched.
    check(jobs.putIfAbsent(jobId, session) == null) { "AI page job already exists." }
    try {
      synchronized(this) {
        checkActive()
        session.checkActive()
        val directory = File(context.cacheDir, "ai-source-snapshots")
        check(directory.isDirectory || directory.mkdirs()) { "Could not create AI source snapshots." }
        val directoryPath = directory.canonicalPath
        if (initializedDirectories.add(directoryPath)) {
          directory.listFiles()?.filter { it.isFile && it.name.endsWith(".snapshot") }?.forEach { it.delete() }
        }
        // The count includes this new session, so at most two jobs exist at once. A third job
        // fails here and is removed by the catch block.
        check(jobs.size <= 2) { "Too many AI page jobs." }
        // This session's snapshot is still null, so only other jobs count. With one 200 MiB
        // snapshot held, the new copy may use MAX_SNAPSHOT_BYTES minus 200 MiB.
        val retainedBytes = jobs.values.fold(0L) { total, active -> total + (active.snapshot?.sizeBytes ?: 0L) }
        // All job snapshots together stay within a 512 MiB budget.
        session.snapshot = AiPdfSnapshot.create(
          source,
          directory,
          expectedSha256,
          AiPdfSnapshot.MAX_SNAPSHOT_BYTES - retainedBytes,
        ) { checkActive(); session.checkActive() }
        // Checked again after copying, so a job cancelled during the copy never returns a hash.
        checkActive()
        session.checkActive()
        return session.snapshot!!.sha256
      }
    } catch (error: Throwable) {
      // Removes the entry only if it still maps to this session, so a later job that reuses the id
      // is not dropped.
      jobs.remove(jobId, session)
      session.cancelled.set(true)
      synchronized(this) { session.snapshot?.close(); session.snapshot = null }
      throw error
    }
  }
  @Throws(IOException::class)
  fun renderJob(
    context: Context,
    jobId: String,
    pageNumber: Int,
    checkActive: () -> Unit = {},
  ): PageInput = synchronized(this) {
    // A missing session means endJob or invalidateSource has already removed it.
    val session = jobs[jobId] ?: throw IllegalStateException("AI page job is closed.")
    session.checkActive()
    val snapshot = session.snapshot ?: throw IllegalStateException("AI page job is not ready.")
    renderFile(context, snapshot.file, snapshot.fingerprint, pageNumber) {
      checkActive()
      session.checkActive()
    }.also { session.checkActive() }
  }
  /**
   * Cancels before taking the lock, so a render holding the lock fails at its next check. Closing
   * the snapshot then waits for that render to release the lock.
   */
  fun endJob(jobId: String) {
    val session = jobs.remove(jobId) ?: return
    session.cancelled.set(true)
    synchronized(this) { session.snapshot?.close(); session.snapshot = null }
  }
  fun closeJobs() {
    jobs.keys.toList().forEach(::endJob)
  }
  @Throws(IOException::class)
  fun invalidateSource(uri: String) {
    // Compared with Session.sourcePath, which is also canonical because it comes from
    // importedSource.
    val path = File(Uri.parse(uri).path.orEmpty()).canonicalPath
    jobs.filterValues { it.sourcePath == path }.keys.toList().forEach(::endJob)
  }
  /**
   * Fingerprint "ab" and page 3 give "ab-ai-png-2048-v1-p3.png".
   */
  internal fun cacheKey(fingerprint: String, page: Int, version: String = RENDER_VERSION): String {
    require(page > 0) { "Invalid PDF page number." }
    return "$fingerprint-$version-p$page.png"
  }
  internal fun renderSize(width: Int, height: Int): Pair<Int, Int> {
    require(width > 0 && height > 0) { "Invalid PDF page dimensions." }
    // Upscaling stops at 2x. A 612x792 page gives min(2.0, 2.58) = 2.0, so 1224x1584. A 4096x1000
    // page gives 0.5, so 2048x500.
    val scale = min(2.0, MAX_LONG_SIDE.toDouble() / maxOf(width, height).toDouble())
    return max(1, (width * scale).toInt()) to max(1, (height * scale).toInt())
  }
  @Throws(IOException::class)
  fun render(context: Context, uri: String, pageNumber: Int, expectedSha256: String? = null): PageInput = synchronized(this) {
    val source = importedSource(context, uri)
    if (expectedSha256 != null) check(rawSha256(source) == expectedSha256.lowercase()) { "Source PDF revision changed." }
    val fingerprint = sourceFingerprint(source)
    renderFile(context, source, fingerprint, pageNumber) {
      // Re-hashes the whole file each time it is called, which catches edits made while the page
      // renders.
      check(sourceFingerprint(source) == fingerprint) { "Source PDF changed during rendering." }
      if (expectedSha256 != null) check(rawSha256(source) == expectedSha256.lowercase()) { "Source PDF revision changed." }
    }
  }
  @Throws(IOException::class)
  private fun renderFile(
    context: Context,
    source: File,
    fingerprint: String,
    pageNumber: Int,
    checkActive: () -> Unit,
  ): PageInput {
    require(pageNumber > 0) { "Invalid PDF page number." }
    checkActive()
    val png = AiPageImageCache(File(context.cacheDir, "ai-pages"))
      .readOrRender(cacheKey(fingerprint, pageNumber)) { out ->
        checkActive()
        // The cache supplies the output stream, and this block must write a complete PNG to it.
        ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor -> PdfRenderer(descriptor).use { renderer ->
          require(pageNumber <= renderer.pageCount) { "Invalid PDF page number." }
          // PdfRenderer page indexes start at zero, while pageNumber starts at one.
          renderer.openPage(pageNumber - 1).use { pageRenderer ->
            val (width, height) = renderSize(pageRenderer.width, pageRenderer.height)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            try {
              // PdfRenderer draws no page background, so without this fill, unpainted areas would
              // be transparent in the PNG.
              bitmap.eraseColor(Color.WHITE)
              val transform = Matrix().apply {
                // Scales x and y separately because renderSize truncates each side to whole
                // pixels.
                postScale(width.toFloat() / pageRenderer.width, height.toFloat() / pageRenderer.height)
              }
              pageRenderer.render(bitmap, null, transform, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
              checkActive()
              check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) { "Could not encode AI page." }
            } finally {
              // Frees the pixel memory even when rendering, the cancellation check or encoding
              // throws.
              bitmap.recycle()
            }
          }
        } }
        checkActive()
      }
    checkActive()
    return PageInput(pageNumber, png!!)
  }
  private fun importedSource(context: Context, uri: String): File {
    // The path is made canonical before the prefix test, so ".." segments cannot lead outside
    // documents. The trailing separator rejects sibling folders whose names only begin with
    // "documents".
    val source = File(Uri.parse(uri).path.orEmpty()).canonicalFile
    require(
      source.isFile &&
        source.path.startsWith(File(context.filesDir, "documents").canonicalPath + File.separator),
    ) {
      "Use an imported local PDF."
    }
    return source
  }
  internal fun rawSha256(source: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    source.inputStream().use { input ->
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Lowercase hex, so it can be compared directly with the lowercased expectedSha256.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }
  // Hash of the canonical path, a zero separator and the file contents.
  internal fun sourceFingerprint(source: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Includes the path, so identical bytes stored at two different paths get separate cache
    // entries.
    digest.update(source.canonicalPath.toByteArray())
    digest.update(0)
    source.inputStream().use { input ->
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
  }
}
