/*
 * Parses RIFF/WAVE headers and trims long silent runs from both ends of 16-bit mono PCM audio,
 * rewriting the file in place. inspect walks the chunk list with bounds checks and returns an
 * AudioInfo; any inconsistency throws InvalidWav through valid. sampleRate, duration and
 * trimTransport all build on that result. trimTransport loads the whole file and scans samples
 * against a fixed amplitude threshold. It then copies the header, the kept samples and any
 * trailing chunks into a new array, patches the two size fields, and replaces the file through a
 * temporary sibling.
 */
package expo.modules.readerengine

import unnamed.FileUtils
import unnamed.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

internal object WavSilence {
  data class Result(
    val sampleRate: Int,
    val leadingFrames: Int,
    val durationMs: Long,
  )

  class InvalidWav : IllegalArgumentException("Invalid generated audio.")

  fun sampleRate(file: File): Int = inspect(file).sampleRate

  fun duration(file: File): Long {
    return try {
      inspect(file).durationMs
    } catch (_: Exception) {
      0L
    }
  }

  fun trimTransport(file: File): Result? {
    val info = inspect(file)
    val rate = info.sampleRate
    // Only 16-bit mono integer PCM is trimmed; any other layout returns the unchanged duration
    // with zero leading frames.
    if (info.bits != 16 || info.channels != 1 || info.format != 1 || info.blockAlign != 2) {
      return Result(rate, 0, info.durationMs)
    }
    if (file.length() > 256 * 1024 * 1024) {
      Logger.warn("Generated audio exceeds the processing limit.")
      return null
    }

    val bytes = FileUtils.readBytes(file)
    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    // Samples start right after the 8-byte "data" chunk header.
    val samplesOffset = info.dataOffset.toInt() + 8
    val count = (info.dataBytes / 2).toInt()
    val threshold = 48
    var first = 0
    // first stops at the first sample whose magnitude reaches 48, or at count if every sample is
    // quieter.
    while (first < count && abs(buffer.getShort(samplesOffset + first * 2).toInt()) < threshold) {
      first += 1
    }
    var last = count
    // last ends one past the final loud sample and stops at first, so the two scans never cross.
    while (last > first &&
      abs(buffer.getShort(samplesOffset + (last - 1) * 2).toInt()) < threshold
    ) {
      last -= 1
    }
    if (first == count) {
      return Result(rate, 0, info.durationMs)
    }
    // 40 ms of padding is kept; only silent runs longer than 120 ms are trimmed.
    val tolerance = rate * 40 / 1000
    val minimumRun = rate * 120 / 1000
    val start = if (first > minimumRun) {
      maxOf(
        0,
        first - tolerance,
      )
    } else {
      0
    }
    val end = if (count - last > minimumRun) {
      minOf(
        count,
        last + tolerance,
      )
    } else {
      count
    }
    if (start == 0 && end == count) {
      return Result(rate, 0, info.durationMs)
    }

    val keptFrames = end - start
    // Each removed frame is two bytes, covering both trimmed ends together.
    val removedBytes = (count - keptFrames) * 2
    val next = ByteArray(bytes.size - removedBytes)
    System.arraycopy(bytes, 0, next, 0, samplesOffset)
    System.arraycopy(
      bytes,
      samplesOffset + start * 2,
      next,
      samplesOffset,
      keptFrames * 2,
    )
    // Chunks after the data chunk are appended unchanged behind the kept samples.
    System.arraycopy(
      bytes,
      samplesOffset + count * 2,
      next,
      samplesOffset + keptFrames * 2,
      bytes.size - samplesOffset - count * 2,
    )

    // Patch the RIFF size and the data chunk size.
    val output = ByteBuffer.wrap(next).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size field excludes its own 8-byte header, so it becomes riffEnd minus 8 minus the
    // removed bytes.
    output.putInt(4, (info.riffEnd - 8L - removedBytes).toInt())
    output.putInt(info.dataOffset.toInt() + 4, (keptFrames * 2L).toInt())

    val temporary = File(file.parentFile, file.name + ".tmp")
    try {
      FileOutputStream(temporary).use { it.write(next) }
      // A failed rename throws through check; finally removes the temporary file in either case.
      check(temporary.renameTo(file))
    } finally {
      temporary.delete()
    }
    // Leading frames equal start. For example, 48000 kept frames at 24000 Hz give 2000 ms.
    return Result(rate, start, keptFrames * 1000L / rate)
  }

  internal fun inspect(file: File): AudioInfo {
    RandomAccessFile(file, "r").use { input ->
      val header = readBlock(input, 12)
      val riff = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
      valid(
        String(header, 0, 4) == "RIFF" &&
          String(header, 8, 4) == "WAVE",
      )
      // The size field is read as unsigned 32-bit; riffEnd is the absolute end offset of the RIFF
      // payload.
      val riffEnd = 8L + (riff.getInt(4).toLong() and 0xFFFF_FFFFL)
      valid(riffEnd >= 12L && riffEnd <= input.length())
      var offset = 12L
      var fmt: IntArray? = null
      var data = -1L
      var dataSize = 0L
      var chunks = 0
      while (offset + 8 <= riffEnd) {
        // Caps the walk at 4096 chunks.
        valid(++chunks <= 4096)
        input.seek(offset)
        val chunk = readBlock(input, 8)
        val size = ByteBuffer.wrap(chunk)
          .order(ByteOrder.LITTLE_ENDIAN)
          .getInt(4)
          .toLong() and 0xFFFF_FFFFL
        // Each chunk body must fit before riffEnd.
        valid(size <= riffEnd - offset - 8L)
        val id = String(chunk, 0, 4)
        if (id == "fmt ") {
          valid(fmt == null && size >= 16L)
          // Only the first 16 fmt bytes are read; offset advances by the full size, which skips
          // any extension.
          val data = ByteBuffer.wrap(readBlock(input, 16)).order(ByteOrder.LITTLE_ENDIAN)
          fmt = intArrayOf(
            data.getShort(0).toInt() and 0xFFFF,
            data.getShort(2).toInt() and 0xFFFF,
            data.getInt(4),
            data.getInt(8),
            data.getShort(12).toInt() and 0xFFFF,
            data.getShort(14).toInt() and 0xFFFF,
          )
        } else if (id == "data") {
          valid(data < 0L)
          data = offset
          dataSize = size
        }
        offset += 8 + size
        // Odd-sized chunks are followed by a pad byte.
        if (size % 2L == 1L && offset < riffEnd) offset += 1
      }
      // The walk must land exactly on riffEnd, with one fmt chunk and a non-empty data chunk
      // found.
      valid(offset == riffEnd && fmt != null && data >= 0L && dataSize > 0L)
      val format = fmt!![0]
      val channels = fmt[1]
      val rate = fmt[2]
      val bytesPerSecond = fmt[3]
      val blockAlign = fmt[4]
      val bits = fmt[5]
      valid(format > 0 && channels > 0 && rate > 0 && bytesPerSecond > 0 && blockAlign > 0)
      // Block-size and byte-rate consistency is enforced only for formats 1, 3 and 65534; other
      // formats need only positive fields.
      if (format == 1 || format == 3 || format == 65534) {
        valid(
          bits > 0 &&
            bits % 8 == 0 &&
            blockAlign.toLong() == channels.toLong() * (bits / 8),
        )
        valid(
          bytesPerSecond.toLong() == rate.toLong() * blockAlign && dataSize % blockAlign == 0L,
        )
      }
      val result = AudioInfo(
        rate,
        bytesPerSecond,
        channels,
        format,
        bits,
        blockAlign,
        data,
        dataSize,
        riffEnd,
      )
      // Rejects data shorter than one millisecond, since durationMs truncates it to 0.
      valid(result.durationMs > 0L)
      return result
    }
  }

  internal data class AudioInfo(
    val sampleRate: Int,
    val byteRate: Int,
    val channels: Int,
    val format: Int,
    val bits: Int,
    val blockAlign: Int,
    val dataOffset: Long,
    val dataBytes: Long,
    val riffEnd: Long,
  ) {
    /**
     * For example, 48000 data bytes at a byteRate of 48000 give 1000 ms.
     */
    val durationMs: Long get() = dataBytes * 1000L / byteRate
    val frames: Long get() = dataBytes / blockAlign
  }

  private fun valid(condition: Boolean) {
    if (!condition) throw InvalidWav()
  }

  private fun readBlock(input: RandomAccessFile, count: Int): ByteArray {
    // A short read becomes InvalidWav rather than an EOF error.
    valid(input.filePointer + count <= input.length())
    return ByteArray(count).also(input::readFully)
  }
}
