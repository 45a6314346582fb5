/*
 * Checks that a generated audio file and its JSON timing sidecar are usable, and deletes both.
 * inspect reads the audio info through WavSilence.inspect, then checks the sidecar's sample rate,
 * leading frames and ranges against that audio and the given text length. A missing audio file, a
 * JSON error or a failed check gives null. A missing sidecar gives an Entry with no timings. I/O
 * and security failures are thrown as GeneratedAudioStorageException. invalidate finds the sidecar
 * by the same name rule as inspect.
 */
package expo.modules.readerengine

import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object GeneratedAudioCache {
    data class Timing(
        val start: Int,
        val end: Int,
        val frame: Int,
    )

    data class Entry(
        val audio: WavSilence.AudioInfo,
        val leadingFrames: Int,
        val timings: List<Timing>,
    )

    private const val MaxSidecarBytes: Long = 1048576L
    private const val MaxTimings = 4096

    fun inspect(file: File, textLength: Int): Entry? {
        return try {
            if (!file.exists()) {
                null
            } else {
                val audio = WavSilence.inspect(file)
                val sidecar = File(file.parentFile, "${file.nameWithoutExtension}.json")
                if (!sidecar.exists()) {
                    Entry(audio, 0, emptyList())
                } else {
                    // The sidecar is capped at 1 MiB (1048576 bytes) before its whole text is read
                    // into memory.
                    require(sidecar.length() <= MaxSidecarBytes)
                    val json = JSONObject(sidecar.readText())
                    // A sidecar without sampleRate defaults to the audio's own rate and passes; a
                    // present value must match it exactly.
                    require(json.integerField("sampleRate", audio.sampleRate) == audio.sampleRate)
                    val leadingFrames = json.integerField("leadingFrames", 0)
                    require(leadingFrames >= 0)
                    val rawRanges = if (json.has("ranges")) json.getJSONArray("ranges") else JSONArray()
                    require(rawRanges.length() <= MaxTimings)
                    // Each range must have start, end and frame keys; a missing key throws
                    // JSONException, so the whole entry becomes null.
                    var timings = (0 until rawRanges.length()).map { index ->
                        val range = rawRanges.getJSONObject(index)
                        Timing(
                            range.numberField("start"),
                            range.numberField("end"),
                            range.numberField("frame"),
                        ).also {
                            // Offsets must lie within the text: with textLength 100, start 10 and
                            // end 100 pass, while end 101 or end below start is rejected.
                            require(it.start >= 0 && it.end >= it.start && it.end <= textLength)
                            // The allowed frame ceiling includes the leading frames: with 48000
                            // audio frames and 2400 leading frames, frame 50400 passes and 50401
                            // fails.
                            require(it.frame in 0..(audio.frames + leadingFrames))
                        }
                    }
                    // Frames must not decrease from one timing to the next.
                    timings.zipWithNext().forEach { (current, next) ->
                        require(current.frame <= next.frame)
                    }
                    Entry(audio, leadingFrames, timings)
                }
            }
        } catch (_: JSONException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        } catch (error: IOException) {
            // Storage failures are reported rather than treated as a missing entry.
            throw GeneratedAudioStorageException(error)
        } catch (error: SecurityException) {
            throw GeneratedAudioStorageException(error)
        }
    }

    @Throws(GeneratedAudioStorageException::class)
    fun invalidate(file: File, delete: (File) -> Boolean = { it.delete() }) {
        // Targets are the audio file and its sibling sidecar, e.g. clip.wav and clip.json in the
        // same folder.
        listOf(file, File(file.parentFile, "${file.nameWithoutExtension}.json")).forEach { target ->
            try {
                // A target that exists but is not a regular file is never passed to delete, and it
                // counts as a failure if it is still there.
                if (target.exists() && !(target.isFile && delete(target))) {
                    // A failed delete only counts if the file is still there.
                    if (target.exists()) throw GeneratedAudioStorageException()
                }
            } catch (error: IOException) {
                // GeneratedAudioStorageException is itself an IOException, so it is rethrown as is
                // rather than wrapped a second time.
                if (error is GeneratedAudioStorageException) throw error
                throw GeneratedAudioStorageException(error)
            } catch (error: SecurityException) {
                throw GeneratedAudioStorageException(error)
            }
        }
    }

    /**
     * Missing keys take the default. Values must be finite numbers equal to their Int conversion:
     * 3.0 gives 3, but 3.5, NaN and 3e10 fail, since 3e10 clamps to Int.MAX_VALUE.
     */
    private fun JSONObject.integerField(name: String, default: Int): Int {
        if (!has(name)) return default
        val value = get(name)
        require(value is Number && kotlin.math.abs(value.toDouble()) <= Double.MAX_VALUE &&
            value.toDouble() == value.toInt().toDouble())
        return value.toInt()
    }

    /**
     * The same rules as integerField, but there is no default: a missing key makes get throw
     * JSONException.
     */
    private fun JSONObject.numberField(name: String): Int {
        val value = get(name)
        require(value is Number && kotlin.math.abs(value.toDouble()) <= Double.MAX_VALUE &&
            value.toDouble() == value.toInt().toDouble())
        return value.toInt()
    }
}
