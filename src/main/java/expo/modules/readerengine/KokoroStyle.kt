package expo.modules.readerengine

import unnamed.Checker

/** Slices a Kokoro speaker pack of 510 rows of 256 floats at the phoneme token count. */
object KokoroStyle {
    const val VERSION = 1

    fun select(pack: FloatArray, phonemeCount: Int): FloatArray? {
        val styleLength = 256
        if (pack.size != 510 * styleLength) {
            Checker.report("Invalid Kokoro speaker style.")
            return null
        }
        // Row 0 is never selected, and counts of 510 or more have no row.
        if (phonemeCount !in 1 until 510) {
            Checker.report("Unsupported Kokoro style length.")
            return null
        }
        // The row index equals the phoneme count: 3 phonemes selects floats 768 until 1024.
        return pack.copyOfRange(phonemeCount * styleLength, (phonemeCount + 1) * styleLength)
    }
}
