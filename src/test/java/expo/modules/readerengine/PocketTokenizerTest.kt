package expo.modules.readerengine

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** The text rules the Pocket pipelines cut and count passages with. */
class PocketTokenizerTest {
  private val tokenizer = PocketTokenizer(
    File(Files.createTempDirectory("pocket").toFile(), "pt_tokenizer.tsv").apply {
      writeText("<unk>\t0\n▁\t-3\n▁de\t-1\n▁d\t-4\ne\t-4\n.\t-2\n<0xC3>\t-9\n<0xA9>\t-9\n\n\n")
    },
  )

  @Test
  fun segmentsByBestScoreAndFallsBackToBytes() {
    // "▁de" (-1) beats "▁d" + "e" (-8); "é" alone has no piece, so it goes as its two UTF-8 bytes.
    assertArrayEquals(intArrayOf(2, 1, 6, 7, 5), tokenizer.encode("de é."))
    assertEquals("de é.", tokenizer.decode(listOf(2, 1, 6, 7, 5)))
    assertEquals(" de", tokenizer.decode(listOf(1, 2)))
    // Half a character decodes as U+FFFD, which PocketFrenchText reads as a character split across tokens.
    assertEquals("\uFFFD", tokenizer.decode(listOf(6)))
  }

  @Test
  fun splitsOverBudgetTextAtWords() {
    val words: (String) -> Int = { it.split(' ').size }
    assertEquals(listOf("un deux trois"), PocketTextChunks.split("un deux trois", 3, words))
    assertEquals(listOf("un deux", "trois quatre", "cinq"), PocketTextChunks.split("un deux trois quatre cinq", 2, words))
  }
}
