/*
 * Reorders and splits a page's text lines, given as JSON objects with x, y, width, height and
 * text, where two columns share the same rows. find groups lines into rows by baseline, gathers
 * candidate vertical edges from wide gaps and recorded word starts, and keeps runs of rows that
 * read like two columns of prose as Blocks. order then puts each block's left column before its
 * right one, while split only cuts lines that straddle a block's edge into two. Both look blocks
 * up by the line objects themselves, so their blocks must come from find over the same objects.
 */
package expo.modules.readerengine

import org.json.JSONArray
import org.json.JSONObject
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.max

/**
 * Detects two-column regions among a page's text lines and restores their reading
 * order: the left column first, then the right one.
 */
internal object PdfColumns {
  /** Key of a line's recorded word starts, each an `[offset, x, gap]` array. */
  const val STARTS = "starts"

  /**
   * Tolerance, in page units, for how close a line edge or word start must be to a column edge.
   */
  private const val EDGE = 0.75
  /**
   * Fraction of the font size that the gap between neighbouring lines in a row must reach for the
   * second one to count as a possible column start.
   */
  const val START_GAP = 0.5

  /**
   * Lines whose baselines lie close together, sorted by x once grouping ends; the baseline is that
   * of the row's first line.
   */
  private class Row(
    val baseline: Double,
    val lines: MutableList<JSONObject>,
  )

  /**
   * Where the right column starts inside one line: the text offset, the x of that word and the
   * width of the gap before it.
   */
  class Split(
    val line: JSONObject,
    val offset: Int,
    val x: Double,
    val gap: Double,
  )

  /**
   * How a row relates to an edge: lines on both sides, only at the edge, only elsewhere, or a
   * straddling line with no usable split.
   */
  private enum class Kind {
    PAIRED,
    RIGHT_ONLY,
    SIDE,
    CROSSING,
  }

  class Block(
    internal val edge: Double,
    internal val lines: List<JSONObject>,
  )

  /**
   * A block is emitted once, where its first member appears in lines, and later members are
   * skipped. Example: lines A, B1, C, B2 with B1 and B2 in one block give A, then B regrouped,
   * then C.
   */
  fun order(
    lines: List<JSONObject>,
    blocks: List<Block>,
  ): List<JSONObject> {
    val targets: MutableMap<JSONObject, Int> = HashMap()
    for ((index, block) in blocks.withIndex()) {
      for (line in block.lines) targets[line] = index
    }
    val result: MutableList<JSONObject> = ArrayList(lines.size)
    val emitted: MutableSet<Int> = HashSet()
    for (line in lines) {
      val index = targets[line]
      if (index == null) {
        result.add(line)
        continue
      }
      if (!emitted.add(index)) continue
      result.addAll(regroup(blocks[index].lines, blocks[index].edge))
    }
    return result
  }

  /**
   * Lines outside blocks, and block lines with no split at the edge, pass through unchanged.
   */
  fun split(
    lines: List<JSONObject>,
    blocks: List<Block>,
  ): List<JSONObject> {
    val edges: MutableMap<JSONObject, Double> = HashMap()
    for (block in blocks) {
      for (line in block.lines) edges[line] = block.edge
    }
    val result: MutableList<JSONObject> = ArrayList(lines.size)
    for (line in lines) {
      val edge = edges[line]
      if (edge != null) {
        val split = split(line, edge)
        if (split != null) {
          val divided = divide(line, split)
          result.addAll(listOf(divided.first, divided.second))
        } else {
          result.add(line)
        }
      } else {
        result.add(line)
      }
    }
    return result
  }

  fun find(
    lines: List<JSONObject>,
    width: Double,
  ): List<Block> {
    val rows = rows(lines)
    // A single row cannot show two columns.
    if (rows.size < 2) return emptyList()
    val claimed: MutableSet<JSONObject> = HashSet()
    val result: MutableList<Block> = ArrayList()
    // Edges arrive ordered by how many starts support them, so the best-supported edge claims its
    // lines first.
    for (edge in edges(rows, width)) {
      for (member in blocks(rows, edge)) {
        // A block overlapping one found at an earlier edge is skipped.
        if (member.any { it in claimed }) continue
        claimed.addAll(member)
        result.add(Block(edge, member))
      }
    }
    return result
  }

  private fun kind(
    row: Row,
    edge: Double,
  ): Kind {
    var left = false
    var right = false
    for (line in row.lines) {
      // A line ending left of the edge counts as left. One starting within the tolerance of the
      // edge counts as right. One starting further right is ignored.
      if (end(line) <= edge - EDGE) {
        left = true
        continue
      }
      if (abs(x(line) - edge) <= EDGE) {
        right = true
        continue
      }
      if (x(line) >= edge - EDGE) {
        continue
      }
      // Anything else starts left and reaches the edge, so without a split the whole row crosses
      // the column gap.
      val split = split(line, edge) ?: return Kind.CROSSING
      if (abs(split.x - edge) <= EDGE) {
        right = true
      }
      left = true
    }
    return when {
      left && right -> Kind.PAIRED
      right -> Kind.RIGHT_ONLY
      else -> Kind.SIDE
    }
  }

  /**
   * A run opens on a paired or right-only row and grows until a crossing row. Side rows after the
   * last matching row are trimmed, then rejoin only while they keep the usual line spacing.
   */
  private fun blocks(
    rows: List<Row>,
    edge: Double,
  ): List<List<JSONObject>> {
    val result: MutableList<List<JSONObject>> = ArrayList()
    var index = 0
    while (index < rows.size) {
      val initial = kind(rows[index], edge)
      if (initial != Kind.PAIRED && initial != Kind.RIGHT_ONLY) {
        index++
        continue
      }
      val indexes = mutableListOf(index)
      var lastMatch = index
      var cursor = index + 1
      while (cursor < rows.size) {
        val kind = kind(rows[cursor], edge)
        if (kind == Kind.CROSSING) break
        indexes.add(cursor)
        if (kind != Kind.SIDE) lastMatch = cursor
        cursor++
      }
      val candidate = indexes.filter { it <= lastMatch }
      val gaps = ArrayList<Double>()
      for (position in 1 until candidate.size) {
        gaps.add(rows[candidate[position]].baseline - rows[candidate[position - 1]].baseline)
      }
      gaps.sort()
      // The upper median of the baseline gaps, or 1.2 times the first line's font size when there
      // is one candidate row. Example: gaps 15, 14, 14 sort to 14, 14, 15, giving 14, so a
      // trailing row joins only within 18.9.
      val gap = gaps.getOrNull(gaps.size / 2) ?: (size(rows[index].lines.first()) * 1.2)
      val block = ArrayList(candidate)
      // Trailing side rows join while each stays within the typical line gap.
      for (next in indexes.filter { it > lastMatch }) {
        if (rows[next].baseline - rows[block.last()].baseline > gap * 1.35) break
        block.add(next)
      }
      val kinds = block.map { kind(rows[it], edge) }
      val members = ArrayList<JSONObject>()
      for (row in block) members.addAll(rows[row].lines)
      val left = members.minOf(::x)
      val right = members.maxOf { end(it) }
      // Counts rows where each side's text covers at least 60% of that side's span in the block
      // and both sides read as words. Straddling lines with no split are left out of the sums.
      val prose =
        block.count { row ->
          var leftWidth = 0.0
          var rightWidth = 0.0
          val leftText = StringBuilder()
          val rightText = StringBuilder()
          for (line in rows[row].lines) {
            if (end(line) <= edge - EDGE) {
              leftWidth += line.getDouble("width")
              leftText.append(line.getString("text"))
            } else if (x(line) >= edge - EDGE) {
              rightWidth += line.getDouble("width")
              rightText.append(line.getString("text"))
            } else {
              val split = split(line, edge) ?: continue
              val visibleLeft = split.x - split.gap - x(line)
              val visibleRight = end(line) - split.x
              leftWidth += visibleLeft
              rightWidth += visibleRight
              val text = line.getString("text")
              leftText.append(text.take(split.offset))
              rightText.append(text.drop(split.offset))
            }
          }
          leftWidth >= (edge - left) * 0.6 &&
            rightWidth >= (right - edge) * 0.6 &&
            wordy(leftText) && wordy(rightText)
        }
      // A block needs two or more paired rows, three or more non-side rows, a line starting at the
      // edge, two or more prose rows, and prose rows making up at least half of the paired rows.
      if (
        kinds.count { it == Kind.PAIRED } >= 2 &&
        kinds.count { it != Kind.SIDE } >= 3 &&
        block.any { row -> rows[row].lines.any { abs(x(it) - edge) <= EDGE } } &&
        prose >= 2 &&
        prose * 2 >= kinds.count { it == Kind.PAIRED }
      ) {
        result.add(members)
      }
      // Scanning resumes at the row that stopped the run, which is a crossing row and is skipped.
      index = max(cursor, index + 1)
    }
    return result
  }

  /**
   * Candidates are starts of lines set apart from their row neighbour and every recorded word
   * start, kept between 25% and 85% of the width.
   */
  private fun edges(
    rows: List<Row>,
    width: Double,
  ): List<Double> {
    val positions: MutableList<Double> = ArrayList()
    for (row in rows) {
      for ((index, line) in row.lines.withIndex()) {
        if (index > 0 && x(line) - end(row.lines[index - 1]) >= size(line) * START_GAP) positions.add(x(line))
        for (start in starts(line)) positions.add(start.second)
      }
    }
    val filtered = positions.filter { it > width * 0.25 && it < width * 0.85 }.sorted()
    val bins: MutableList<MutableList<Double>> = ArrayList()
    for (start in filtered) {
      val last = bins.lastOrNull()
      // Bins grow while within 1.5 of their first value. Example: 300, 300.8, 301.4, 302 bin as
      // the first three plus a lone 302, which is dropped; the kept bin yields its upper median,
      // 300.8.
      if (last != null && start - last.first() <= 1.5) {
        last.add(start)
      } else {
        bins.add(mutableListOf(start))
      }
    }
    return bins.filter { it.size >= 2 }
      .sortedByDescending { it.size }
      .map { bin -> bin.sorted()[bin.size / 2] }
  }

  private fun wordy(text: CharSequence): Boolean {
    @Suppress("RegExpSimplifiable")
    val whitespace = Pattern.compile("\\s+")
    val stripped = StringBuilder()
    for (ch in text) if (!ch.isWhitespace()) stripped.append(ch)
    // Needs 12 or more non-blank characters, at least three quarters of them letters, plus three
    // or more tokens holding at least two letters each.
    if (stripped.length < 12 || stripped.count { it.isLetter() } < stripped.length * 0.75) return false
    return text.split(whitespace).count { it.count(Char::isLetter) >= 2 } >= 3
  }

  private fun rows(lines: List<JSONObject>): List<Row> {
    val rows: MutableList<Row> = ArrayList()
    for (line in lines.sortedBy(::baseline)) {
      val last = rows.lastOrNull()
      // Tolerance is a quarter of the font size, but at least 2; at size 12 that is 3. Rows sort
      // by baseline, so each line is compared only with the latest row.
      if (last != null && abs(baseline(line) - last.baseline) <= max(2.0, size(line) * 0.25)) {
        last.lines.add(line)
      } else {
        rows.add(Row(baseline(line), mutableListOf(line)))
      }
    }
    for (row in rows) if (row.lines.size > 1) row.lines.sortBy(::x)
    return rows
  }

  private fun regroup(
    block: List<JSONObject>,
    edge: Double,
  ): List<JSONObject> {
    val left: MutableList<JSONObject> = ArrayList()
    val right: MutableList<JSONObject> = ArrayList()
    for (line in block) {
      if (end(line) <= edge - EDGE) {
        left.add(line)
      } else if (x(line) >= edge - EDGE) {
        right.add(line)
      } else {
        // Blocks keep no crossing row, so each straddling line of a block from find has a split at
        // that block's edge.
        val split = split(line, edge)!!
        val divided = divide(line, split)
        left.add(divided.first)
        right.add(divided.second)
      }
    }
    // Each column is read top to bottom, and the whole left column precedes the right.
    left.sortBy(::baseline)
    right.sortBy(::baseline)
    return left + right
  }

  private fun split(
    line: JSONObject,
    edge: Double,
  ): Split? {
    // The line must start left of the edge tolerance and end past it on the right.
    if (x(line) >= edge - EDGE || end(line) <= edge + EDGE) return null
    // Picks the first word start at or past edge - EDGE whose preceding gap begins at or before
    // it. Example: edge 300, start x 301 with gap 5 reaches back to 296, which qualifies.
    val start =
      starts(line).firstOrNull { item ->
        item.second >= edge - EDGE &&
          item.second - item.third <= edge - EDGE
      } ?: return null
    return Split(line, start.first, start.second, start.third)
  }

  private fun starts(line: JSONObject): List<Triple<Int, Double, Double>> {
    // Lines without recorded starts yield none, so they can never be split.
    val array = line.optJSONArray(STARTS) ?: return emptyList()
    val result: MutableList<Triple<Int, Double, Double>> = ArrayList(array.length())
    for (index in 0 until array.length()) {
      val value = array.getJSONArray(index)
      result.add(Triple(value.getInt(0), value.getDouble(1), value.getDouble(2)))
    }
    return result
  }

  private fun divide(
    line: JSONObject,
    split: Split,
  ): Pair<JSONObject, JSONObject> {
    val text = line.getString("text")
    // The left part is trimmed and ends where the gap begins; the right part starts at the split
    // word and keeps the original end.
    val leftText = text.substring(0, split.offset).trim()
    val rightText = text.substring(split.offset)
    val left =
      JSONObject(line.toString())
        .put("text", leftText)
        .put("width", split.x - split.gap - x(line))
    val shift = split.x - x(line)
    val right =
      JSONObject(line.toString())
        .put("text", rightText)
        .put("x", split.x)
        .put("width", end(line) - split.x)
    // readingX moves by the same shift as x.
    if (line.has("readingX")) right.put("readingX", line.getDouble("readingX") + shift)
    left.remove("superscripts")
    right.remove("superscripts")
    val superscripts = line.optJSONArray("superscripts")
    if (superscripts != null) {
      val leftArray = JSONArray()
      val rightArray = JSONArray()
      for (index in 0 until superscripts.length()) {
        val value = superscripts.getJSONArray(index)
        // Superscript ranges are [start, end] offsets. One ending within the trimmed left text
        // stays left, one starting at or after the offset moves right, shifted by the offset, and
        // one crossing the offset is dropped.
        if (value.getInt(1) <= leftText.length) {
          leftArray.put(value)
        } else if (value.getInt(0) >= split.offset) {
          rightArray.put(
            JSONArray(listOf(value.getInt(0) - split.offset, value.getInt(1) - split.offset)),
          )
        }
      }
      if (leftArray.length() > 0) left.put("superscripts", leftArray)
      if (rightArray.length() > 0) right.put("superscripts", rightArray)
    }
    // Dropping the starts keeps the halves from being split again.
    left.remove(STARTS)
    right.remove(STARTS)
    return left to right
  }

  private fun x(line: JSONObject): Double = line.getDouble("x")

  private fun end(line: JSONObject): Double = x(line) + line.getDouble("width")

  /**
   * The baseline is taken as the bottom of the line box.
   */
  private fun baseline(line: JSONObject): Double = line.getDouble("y") + line.getDouble("height")

  private fun size(line: JSONObject): Double {
    // Falls back to 12 when fontSize is missing, not finite or not positive.
    val value = line.optDouble("fontSize", 12.0)
    return if (value.isFinite() && value > 0) value else 12.0
  }
}
