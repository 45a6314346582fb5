/*
 * Installs the files of one offline voice under filesDir/voices/<model> and returns a JSON summary
 * once every asset has the expected size and SHA-256 hash. The transfer runs inside
 * NeuralDownloadCoordinator.withTransfer, which supplies the check callback. That callback is
 * invoked between steps and inside every read loop, and each rename into place goes through
 * NeuralDownloadCoordinator.publish. For each asset the code tries, in order, the existing file, a
 * complete leftover .part file, a verified copy from a sibling voice, and finally an HTTP download
 * that can resume. A "verified" marker holding the manifest revision, plus reset preferences, is
 * written only after all assets pass.
 */
package expo.modules.readerengine

import android.content.Context
import android.system.ErrnoException
import android.system.Os
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import unnamed.Assertions
import okhttp3.OkHttpClient
import okhttp3.Request
import unnamed.Errors
import unnamed.TransferErrors

object NeuralAssetDownloader {
    /** The folder that holds the files of voice [model]. */
    @JvmStatic
    fun voiceDirectory(context: Context, model: String): File = File(context.filesDir, "voices/$model")

    /**
     * One client is shared by every transfer. callTimeout bounds the whole call, body read
     * included. A call that times out leaves its .part file on disk, so the next transfer resumes
     * it with a Range request.
     */
    private val client = OkHttpClient.Builder().apply {
        callTimeout(90L, TimeUnit.SECONDS)
    }.build()

    /**
     * Looks up the manifest for the model name and returns transfer's JSON summary as a string.
     */
    internal fun download(
        context: Context,
        model: String,
        attempt: DownloadAttempt,
        progress: (NeuralDownloadProgress) -> Unit = {},
    ): String = transfer(
        context = context,
        manifest = NeuralModelAssets.forModel(model),
        attempt = attempt,
        progress = progress,
    ).toString()

    /**
     * Downloads or reuses every manifest asset, checks byte size and SHA-256, and then records
     * the manifest revision in the "verified" marker. Partial transfers stay on disk for resuming.
     */
    internal fun transfer(
        context: Context,
        manifest: NeuralModelAssets.Manifest,
        attempt: DownloadAttempt,
        generation: String? = null,
        progress: (NeuralDownloadProgress) -> Unit = {},
        http: OkHttpClient = client,
    ): JSONObject = NeuralDownloadCoordinator.withTransfer(
        context = context,
        model = manifest.model,
        attempt = attempt,
        generation = generation,
    ) { check ->
        val directory = File(context.filesDir, "voices/${manifest.model}")
        check.invoke()
        // mkdirs returns false when the folder already exists, so the isDirectory check is needed
        // to tell that case apart from a real failure.
        if (!directory.mkdirs() && !directory.isDirectory) {
            Errors.fail("Could not create offline voice directory.")
        }
        // The flag is true when the marker is missing or unreadable (runCatching falls back to
        // true) or holds another revision. Replacing any asset below also sets it.
        var needsVerification = runCatching {
            File(directory, "verified").readText() != manifest.revision
        }.getOrDefault(true)
        for (asset in manifest.assets) {
            check.invoke()
            val destination = File(directory, asset.local)
            val partial = File(directory, "${asset.local}.part")
            reportProgress(check, progress, manifest, directory, "verifying")
            // The cheap length test runs first, so a file of the wrong size is never hashed. Even
            // when the marker matches, every asset is hashed again on every transfer.
            if (destination.length() != asset.bytes || digest(destination, check) != asset.sha256) {
                // The marker is removed before anything on disk changes, so an interrupted run
                // cannot leave a marker beside a missing or stale asset.
                File(directory, "verified").delete()
                needsVerification = true
                if (destination.exists() && !destination.delete()) {
                    throw NeuralDownloadFailure(
                        "Could not replace invalid offline voice asset.",
                    )
                }
                // A .part file longer than the asset can never become valid. After the delete its
                // length reads as 0, so the next test fails and the download starts from the
                // beginning.
                if (partial.length() > asset.bytes) partial.delete()
                if (partial.length() == asset.bytes) {
                    // A full-size .part file left by an earlier run is promoted without any
                    // network access if its hash matches. Otherwise it is deleted and fetched
                    // again.
                    if (digest(partial, check) == asset.sha256) {
                        NeuralDownloadCoordinator.publish(
                            context = context,
                            model = manifest.model,
                            attempt = attempt,
                            generation = generation,
                        ) {
                            if (!partial.renameTo(destination)) {
                                throw NeuralDownloadFailure("Could not save offline voice asset.")
                            }
                        }
                        continue
                    }
                    partial.delete()
                }

                // Kokoro voices share only model.onnx among all Kokoro presets. Supertonic voices
                // share every asset except style.json among all Supertonic presets. Any other
                // model or asset gets an empty list and skips reuse.
                val compatibleModels = when {
                    KokoroVoicePresets.all.any { it.model == manifest.model } &&
                        asset.local == "model.onnx" -> KokoroVoicePresets.all.map { it.model }

                    SupertonicVoicePresets.all.any { it.model == manifest.model } &&
                        asset.local != "style.json" -> SupertonicVoicePresets.all.map { it.model }

                    else -> emptyList()
                }
                if (compatibleModels.isNotEmpty()) {
                    // Reuse an identical copy of this asset from a sibling voice when one exists.
                    val source = compatibleModels.asSequence()
                        .filter { it != manifest.model }
                        .map { File(context.filesDir, "voices/$it") }
                        .filter { sibling ->
                            !SupertonicVoicePresets.all.any { it.model == manifest.model } ||
                                runCatching {
                                    File(sibling, "verified").readText() == manifest.revision
                                }.getOrDefault(false)
                        }
                        .map { File(it, asset.local) }
                        .firstOrNull {
                            // The sequence is lazy, so siblings are hashed one by one and the
                            // search stops at the first match.
                            it.length() == asset.bytes &&
                                digest(it, check) == asset.sha256
                        }
                    if (source != null) {
                        // link(2) fails with EEXIST when the target exists, so any stale .part
                        // file must go first.
                        partial.delete()
                        check.invoke()
                        try {
                            Os.link(source.path, partial.path)
                        } catch (ignored: ErrnoException) {
                            // Hard links may be unsupported; the copy below covers that case.
                        }
                        // A failed link leaves the .part file absent, so its length of 0 differs
                        // from asset.bytes and the streamed copy runs instead.
                        if (partial.length() != asset.bytes) {
                            partial.delete()
                            source.inputStream().use { input ->
                                partial.outputStream().use { output ->
                                    val copied = ByteArray(64 * 1024)
                                    while (true) {
                                        check.invoke()
                                        val bytes = input.read(copied)
                                        if (bytes < 0) break
                                        output.write(copied, 0, bytes)
                                    }
                                    output.fd.sync()
                                }
                            }
                        }
                        check.invoke()
                        // The result is hashed again whether it came from the link or the copy, so
                        // only bytes that match the manifest are renamed into place.
                        if (partial.length() != asset.bytes ||
                            digest(partial, check) != asset.sha256
                        ) {
                            partial.delete()
                            throw NeuralDownloadFailure("Reused voice asset integrity check failed.")
                        }
                        NeuralDownloadCoordinator.publish(
                            context = context,
                            model = manifest.model,
                            attempt = attempt,
                            generation = generation,
                        ) {
                            if (!partial.renameTo(destination)) {
                                throw NeuralDownloadFailure("Could not save shared voice weights.")
                            }
                        }
                        continue
                    }
                }
                // Keep 1 MiB of headroom beyond the bytes still missing from the partial file.
                val requiredBytes = (asset.bytes - partial.length()) + (1024L * 1024L)
                // For example, a 100 MiB asset with 40 MiB already in the .part file needs 61 MiB
                // of usable space.
                if (directory.usableSpace < requiredBytes) {
                    throw NeuralDownloadFailure("Not enough free storage for offline voice.")
                }
                // The length is read once, so the Range header, the append decision and the
                // Content-Range check all use the same value.
                val existingBytes = partial.length()
                val request = Request.Builder().apply {
                    // The model host; the audioreading.modelUrl setting points it at another server.
                    val host = System.getProperty("audioreading.modelUrl") ?: "https://huggingface.co"
                    // replaceFirst leaves a base URL that does not contain the default host
                    // unchanged.
                    url("${manifest.baseUrl.replaceFirst("https://huggingface.co", host)}/${asset.remote}")
                    if (existingBytes > 0L) addHeader("Range", "bytes=$existingBytes-")
                }.build()
                val call = http.newCall(request)
                check.invoke()
                // While bound, the attempt can cancel this in-flight call. The finally block
                // always unbinds it, on success or failure.
                attempt.bind { call.cancel() }
                try {
                    reportProgress(check, progress, manifest, directory, "downloading")
                    call.execute().use { result ->
                        val status = result.code
                        if (!result.isSuccessful) {
                            // 408, 429 and 5xx responses become IOException, which keeps the .part
                            // file. Any other failure status becomes NeuralDownloadFailure.
                            throw if (status == 408 || status == 429 || status >= 500) {
                                IOException("Voice download temporarily unavailable ($status).")
                            } else NeuralDownloadFailure(
                                "Voice download failed ($status); retry explicitly.",
                            )
                        }
                        // If the server answers 200 to a Range request, append is false and the
                        // whole body overwrites the .part file from byte 0. A 206 reply to a
                        // request without Range must then cover the whole asset.
                        val append = status == 206 && existingBytes > 0L
                        if (status == 206) {
                            // A partial response must cover exactly the missing tail of the asset.
                            val rangeStart = if (append) existingBytes else 0L
                            // For example, with a 1000-byte asset and 400 bytes on disk, only
                            // "bytes 400-999/1000" is accepted.
                            val match = Regex("bytes (\\d+)-(\\d+)/(\\d+)")
                                .matchEntire(result.headers.get("Content-Range").orEmpty())
                            if (match == null ||
                                match.groupValues[1].toLongOrNull() != rangeStart ||
                                match.groupValues[2].toLongOrNull() != asset.bytes - 1L ||
                                match.groupValues[3].toLongOrNull() != asset.bytes
                            ) {
                                throw NeuralDownloadFailure("Invalid resumed voice download.")
                            }
                        }
                        val body = result.body ?: throw IOException("Empty voice download response.")
                        val buffer = ByteArray(64 * 1024)
                        // The count starts at the bytes kept on disk, so for that 1000-byte asset
                        // a resumed body may add at most 600 bytes.
                        var effectiveBytes = if (append) existingBytes else 0L
                        body.byteStream().use { input ->
                            FileOutputStream(partial, append).use { output ->
                                while (true) {
                                    check.invoke()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    check.invoke()
                                    // Count bytes actually received so an oversized body is rejected.
                                    effectiveBytes += read
                                    if (effectiveBytes > asset.bytes) {
                                        partial.delete()
                                        throw NeuralDownloadFailure("Unexpected offline voice asset size.")
                                    }
                                    output.write(buffer, 0, read)
                                    // Progress is recomputed from file lengths after each chunk of
                                    // up to 64 KiB. FileOutputStream does not buffer, so the
                                    // written bytes already show in the .part file's length.
                                    reportProgress(
                                        check,
                                        progress,
                                        manifest,
                                        directory,
                                        "downloading",
                                    )
                                }
                                output.fd.sync()
                            }
                        }
                    }
                } finally {
                    attempt.unbind()
                }
                check.invoke()
                // A short file is not deleted: the call ended before the full length arrived, and
                // the next run resumes from this length.
                if (partial.length() != asset.bytes) {
                    TransferErrors.fail("Voice download incomplete; waiting to resume.")
                }
                reportProgress(check, progress, manifest, directory, "verifying")
                val observed = digest(partial, check)
                // A full-length file with the wrong hash is deleted whole, because there is no way
                // to tell which bytes are bad.
                if (observed != asset.sha256) {
                    partial.delete()
                    throw NeuralDownloadFailure("Offline voice integrity check failed; retry explicitly.")
                }
                NeuralDownloadCoordinator.publish(context, manifest.model, attempt, generation) {
                    if (!partial.renameTo(destination)) {
                        throw NeuralDownloadFailure("Could not save offline voice asset.")
                    }
                }
            }
        }
        check.invoke()
        // For Kitten voices the voice table is read back for this preset's key before the marker
        // is written. Its result is not used.
        if (KittenVoicePresets.all.any { it.model == manifest.model }) {
            KittenVoiceTable.read(
                File(directory, "voices.npz"),
                KittenVoicePresets.forModel(manifest.model).voiceKey,
            )
        }
        check.invoke()
        // Nothing is written when every asset already matched and the marker already held this
        // revision.
        if (needsVerification) {
            // AtomicFile writes to a new file. finishWrite renames it over "verified", and
            // failWrite discards it, so readers see either the old marker or the complete new one.
            val marker = AtomicFile(File(directory, "verified"))
            var stream: FileOutputStream? = null
            try {
                val output = marker.startWrite()
                // The stream is kept outside the try so the catch block can hand it to failWrite.
                stream = output
                output.write(manifest.revision.toByteArray(Charsets.UTF_8))
                NeuralDownloadCoordinator.publish(
                    context = context,
                    model = manifest.model,
                    attempt = attempt,
                    generation = generation,
                ) {
                    // Each engine family maps to its own preferences file. Models that match no
                    // branch skip the preferences update and only get the marker.
                    val preferenceName = when {
                        manifest.model == "pocket-litert-alba" ->
                            "pocket-litert:${manifest.model}"

                        manifest.model == "pocket-onnx-fr-estelle" ->
                            "pocket-onnx:${manifest.model}"

                        KittenVoicePresets.all.any { it.model == manifest.model } ->
                            KittenVoicePresets.forModel(manifest.model).preferenceName

                        SupertonicVoicePresets.all.any { it.model == manifest.model } ->
                            "supertonic-onnx:${manifest.model}"

                        KokoroVoicePresets.all.any { it.model == manifest.model } ->
                            (
                                KokoroVoicePresets.find(manifest.model)
                                    ?: Assertions.fail("Required value was null.")
                                ).preferencesName

                        else -> null
                    }
                    output.fd.sync()
                    // commit is synchronous and returns false on failure. Clearing "benchmark" and
                    // "acceptance" and storing a fresh random "assetsGeneration" marks the
                    // installed files as new.
                    if (preferenceName != null && !context
                            .getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
                            .edit()
                            .remove("benchmark")
                            .remove("acceptance")
                            .putString("assetsGeneration", UUID.randomUUID().toString())
                            .commit()
                    ) {
                        throw NeuralDownloadFailure("Could not save offline voice installation metadata.")
                    }
                    // The marker is finished only after the preferences are saved. If the commit
                    // fails, the exception reaches the catch block, and the new marker is
                    // discarded.
                    marker.finishWrite(output)
                }
            } catch (error: Throwable) {
                // stream is still null if startWrite itself threw, and then there is nothing to
                // discard.
                stream?.let(marker::failWrite)
                throw error
            }
        }
        reportProgress(check, progress, manifest, directory, "complete")
        // Both byte fields report the manifest total, since every asset is complete at this point.
        JSONObject()
            .put("model", manifest.model)
            .put("revision", manifest.revision)
            .put("installed", true)
            .put("downloadedBytes", manifest.bytes)
            .put("downloadBytes", manifest.bytes)
    }

    /**
     * Runs check before calling the progress callback, so no progress is reported for an aborted
     * transfer.
     */
    private fun reportProgress(
        check: () -> Unit,
        progress: (NeuralDownloadProgress) -> Unit,
        manifest: NeuralModelAssets.Manifest,
        directory: File,
        phase: String,
    ) {
        check.invoke()
        progress(
            NeuralDownloadProgress(
                phase,
                downloadedBytes(manifest, directory),
                manifest.bytes,
            ),
        )
    }

    /**
     * Counts, for each asset, the larger of the final file and the .part file, capped at the asset
     * size. For example, a 100-byte asset with no final file and a 40-byte .part file counts as
     * 40. A 120-byte .part file would count as 100.
     */
    private fun downloadedBytes(
        manifest: NeuralModelAssets.Manifest,
        directory: File,
    ): Long = manifest.assets.sumOf { asset ->
        maxOf(
            File(directory, asset.local).length(),
            File(directory, "${asset.local}.part").length(),
        ).coerceAtMost(asset.bytes)
    }

    /**
     * Returns the hash as 64 lowercase hex characters. Formatting a Byte with %02x prints negative
     * values as two unsigned digits, such as ff. Callers compare this string exactly, so manifest
     * hashes must also be lowercase hex.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    internal fun digest(file: File, check: () -> Unit): String {
        check.invoke()
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                check.invoke()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        check.invoke()
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }
}
