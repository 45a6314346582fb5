/*
 * Turns a PDF into a JSON string of pages, each holding positioned text spans, after first keeping
 * a copy of the source under the app's documents directory. extract always retains the source
 * first and then parses that copy, either through Android's PdfRenderer or through PDFBox. On the
 * PDFBox path, a text stripper collects glyphs for each written string. splitPositionedText and
 * span cut those glyphs into fragments carrying superscript ranges and word starts,
 * coalesceLineFragments joins fragments that share a line, and the page's blocks are put into
 * column order. extractOutline flattens the bookmark tree into linked entries, and render
 * rasterizes one page into a small cache of PNG files.
 */
package expo.modules.readerengine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.font.PDSimpleFont
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionGoTo
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition

import java.io.File
import java.text.Normalizer
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

import org.json.JSONArray
import org.json.JSONObject

object PdfExtractor
{
    // Written as parserVersion into the retained source record, every progress snapshot and the
    // final PDFBox result; extractSystem writes its own label instead.
    const val PARSER_VERSION = "pdfbox-android-2.0.27.0-layout-7"

    // x, y, width and height are measured in the text's reading direction, with y at the glyph's
    // top, and drive gap and line tests. The page* fields hold the upright box from
    // physicalGlyphBounds and drive span geometry. By default they equal the reading values.
    internal data class Glyph(
                val text: String,
                val x: Double,
                val y: Double,
                val width: Double,
                val height: Double,
                val fontSize: Double,
                val rotation: Int = 0,
                val pageX: Double = x,
                val pageY: Double = y,
                val pageWidth: Double = width,
                val pageHeight: Double = height
    )

    // Uses PdfRenderer's text contents and emits one span per content block, sized by the union of
    // its rectangles. Font size is fixed at 12, and spans carry no reading coordinates, rotation,
    // superscripts or starts. The outline is still read with PDFBox.
    private fun extractSystem(file: File, title: String): String
    {
        // The version check runs before the file is opened, so older devices fail without touching
        // the PDF.
        if (Build.VERSION.SDK_INT < 35)
        {
            throw IllegalArgumentException("The Android PDF parser requires Android 15 or later.")
        }
        val pages = JSONArray()
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor -> PdfRenderer(descriptor).use {
            for(i in 0 until it.pageCount)
            {
                it.openPage(i).use {
                    page ->

                    val spans = JSONArray()
                    for (content in page.textContents)
                    {
                        // Starting from an empty RectF lets union adopt the first rectangle whole;
                        // a block with no rectangles keeps an all-zero box.
                        val bounds = RectF()
                        content.bounds.forEach { bounds.union(it) }
                        if (content.text.isNotBlank())
                        {
                            spans.put(JSONObject()
                                        .put("text", content.text).put("x", bounds.left)
                                        .put("y", bounds.top).put("width", bounds.width())
                                        .put("height", bounds.height()).put("fontSize", 12)
                            )
                        }
                    }
                    pages.put(JSONObject().put("number", i + 1).put("width", page.width)
                                .put("height", page.height).put("spans", spans)
                    )
                }
            }
        } }
        // A document whose pages produced no span is treated as image-only; the retained copy
        // stays in place.
        val hasText = (0 until pages.length()).any { pages.getJSONObject(it).getJSONArray("spans").length() != 0 }
        if (!hasText)
        {
            throw IllegalStateException("Scanned/image PDF not yet supported. The source has been preserved.")
        }
        // The outline is best effort: any failure loading or walking it yields an empty array, and
        // the key is then left out of the result.
        val pdfOutline = runCatching {
            PDDocument.load(file).use { extractOutline(it) }
        }.getOrDefault(JSONArray())
        return JSONObject().put("sourceUri", Uri.fromFile(file).toString()).put("title", title)
                    .put("parserVersion", "android-pdfrenderer-35").put("pages", pages)
                    .apply { if (pdfOutline.length() > 0) put("pdfOutline", pdfOutline) }.toString()
    }

    // Maps each non-blank glyph index to its [start, end) range in text, searching forward from
    // the end of the previous match so repeated characters map in order. Example: "ab c" with
    // glyphs a, b, space, c gives 0→(0,1), 1→(1,2), 3→(3,4); blank glyphs get no entry. If the
    // literal glyph text is missing, its NFKC form is tried, so a ligature glyph such as "ﬁ" can
    // match "fi".
    private fun glyphOffsets(text: String, glyphs: List<Glyph>): Map<Int, Pair<Int, Int>>?
    {
        val positions = LinkedHashMap<Int, Pair<Int, Int>>()
        var cursor = 0
        glyphs.forEachIndexed { index, glyph ->
            if (glyph.text.isBlank()) return@forEachIndexed
            var glyphText = glyph.text
            var start = text.indexOf(glyphText, cursor)
            if (start < 0)
            {
                glyphText = Normalizer.normalize(glyphText, Normalizer.Form.NFKC)
                start = text.indexOf(glyphText, cursor)
            }
            // forEachIndexed is inline, so this return leaves glyphOffsets itself: a single
            // unmatched glyph makes the whole mapping null, which callers take as having no
            // character offsets.
            if (start < 0) return null
            positions[index] = start to (start + glyphText.length)
            cursor = start + glyphText.length
        }
        return positions
    }

    // For 90 and 270 degree rotations the viewed width is the crop box height.
    private fun pageWidth(page: PDPage): Double
    {
        return if (page.rotation % 180 != 0) page.cropBox.height.toDouble() else page.cropBox.width.toDouble()
    }

    // Copies the PDF at uri to documents/<id>.pdf through a .partial file and returns a source
    // record with an empty pages array. If uri already names a file inside documents, that file is
    // reused and nothing is copied. The id pattern keeps it usable as a file name. With journal
    // set, the record is passed to PendingImports before copying.
    private fun retainSource(context: Context, uri: String, title: String, id: String, journal: Boolean): String
    {
        if (!Regex("[A-Za-z0-9_-]{1,100}").matches(id))
        {
            throw IllegalArgumentException("Invalid import identity.")
        }
        val dir = File(context.filesDir, "documents").apply { mkdirs() }
        // A uri without a path becomes File(""), which is not a file, so the source counts as not
        // retained.
        val existing = File(Uri.parse(uri).path ?: "")
        // Adding the separator stops a sibling directory whose name merely starts with "documents"
        // from matching; canonicalPath resolves ".." and symlinks first.
        val retained = existing.isFile && existing.canonicalPath.startsWith(dir.canonicalPath + File.separator)
        val target = if (retained) existing else File(dir, "$id.pdf")
        val partial = File(dir, "$id.pdf.partial")
        // A leftover target or partial file means the id is already taken, so an id is never
        // copied over.
        if (!retained && (target.exists() || partial.exists()))
        {
            throw IllegalArgumentException("An import with this identity already exists.")
        }
        val resolvedTitle = ImportTitle.resolve(context, Uri.parse(uri), title)
        val source = JSONObject()
                    .put("sourceUri", Uri.fromFile(target).toString()).put("title", resolvedTitle)
                    .put("parserVersion", PARSER_VERSION).put("pages", JSONArray())
        if (journal) PendingImports.record(context, id, source)
        // Copy into a partial file first, then rename it onto the target.
        if (!retained) try
        {
            context.contentResolver.openInputStream(Uri.parse(uri))?.use { input ->
                partial.outputStream().use { output ->
                    input.copyTo(output)
                    // Flushing and syncing before the rename ensures the target name only ever
                    // appears with complete content on disk.
                    output.flush()
                    output.fd.sync()
                }
            } ?: throw IllegalStateException("The document is no longer accessible.")
            // The header is checked on the partial copy, so a non-PDF never receives the final
            // name.
            if (!IncomingPdfIntent.hasPdfHeader(partial)) throw IllegalArgumentException("This file is not a PDF.")
            if (!partial.renameTo(target)) throw IllegalArgumentException("Could not retain the imported PDF.")
        }
        catch (error: Exception)
        {
            // Every failure removes the partial copy and rethrows the original error.
            partial.delete()
            // The journal entry is acknowledged only when no target file came into being.
            if (journal && !target.exists()) PendingImports.acknowledge(context, id, source.getString("sourceUri"))
            throw error
        }
        return source.toString()
    }

    // Lets split spans be compared with the original string while ignoring how spaces were
    // distributed.
    private fun stripWhitespace(value: String): String
    {
        return value.replace(Regex("\\s+"), "")
    }

    // Builds one span from the glyph run source, which begins at index start in glyphs. value is
    // the text, and offset is where that text begins in the full string. The box comes from the
    // page* fields of the non-blank glyphs, or of all glyphs if every glyph is blank.
    // readingX/readingY come from the reading coordinates, rotation from the first glyph, and
    // fontSize is the mean.
    private fun span(
                superscripts: List<IntArray>,
                offsets: Map<Int, Pair<Int, Int>>?,
                glyphs: List<Glyph>,
                value: String,
                source: List<Glyph>,
                offset: Int = 0,
                start: Int = 0
    ): JSONObject
    {
        val items = source.filter { it.text.isNotBlank() }.ifEmpty { source }
        val x = items.minOf { it.pageX }
        val y = items.minOf { it.pageY }
        // Only superscript ranges lying wholly inside the span are kept and rebased. For example,
        // [10,12] with offset 8 and a length of 6 becomes [2,4].
        val localRanges = superscripts
                    .filter { it[0] >= offset && it[1] <= offset + value.length }
        return JSONObject().put("text", value).put("x", x).put("y", y)
                    .put("width", items.maxOf { it.pageX + it.pageWidth } - x)
                    .put("height", items.maxOf { it.pageY + it.pageHeight } - y)
                    .put("readingX", items.minOf { it.x })
                    .put("readingY", items.minOf { it.y })
                    .put("rotation", items.first().rotation)
                    .put("fontSize", items.map { it.fontSize }.average())
                    .apply {
                        if (localRanges.isNotEmpty()) put("superscripts", JSONArray(localRanges.map { JSONArray(listOf(it[0] - offset, it[1] - offset)) }))
                    }
                    .apply {
                        // source is glyphs.subList(start, end) or the whole list with start 0, so
                        // start + source.size is the index just past its last glyph.
                        val array = starts(offsets, glyphs, start, start + source.size, offset, value.length)
                        if (array.length() > 0) put("starts", array)
                    }
    }

    // Records word starts inside a span as [charOffset, pageX, gap]. For each non-blank glyph
    // after the first one, the gap is measured from the previous glyph's right edge in reading
    // coordinates. Example: with size-10 fonts, a previous glyph at x=100 with width 5 and a glyph
    // at x=110 give a gap of 5, which meets half of 10. The start is recorded if its offset falls
    // strictly inside the span.
    private fun starts(
                offsets: Map<Int, Pair<Int, Int>>?,
                glyphs: List<Glyph>,
                startIndex: Int,
                endIndex: Int,
                offset: Int,
                length: Int
    ): JSONArray
    {
        val values = JSONArray()
        if (offsets == null) return values
        var previous: Glyph? = null
        for (i in startIndex until endIndex)
        {
            val glyph = glyphs[i]
            if (glyph.text.isBlank()) continue
            previous?.let {
                val gap = glyph.x - it.x - it.width
                // A glyph with no offset only skips recording; it still becomes previous for the
                // next gap.
                val start = offsets[i]?.first?.minus(offset) ?: return@let
                if (start in 1..<length && gap >= min(it.fontSize, glyph.fontSize) * 0.5)
                {
                    values.put(JSONArray(listOf(start, glyph.pageX, gap)))
                }
            }
            previous = glyph
        }
        return values
    }

    // Walks fragments in order and merges each one into the last line when both are unrotated and
    // their bottoms lie within max(1.5, 0.2 × the smaller font) of each other. The fragment must
    // also start between 1 unit left of the line's right edge and 1.5 × the smaller font to the
    // right. Example: size-10 fonts with the line ending at x=150 and a fragment at x=160 give an
    // offset of 10, at most 15, so they merge.
    internal fun coalesceLineFragments(fragments: List<JSONObject>): List<JSONObject>
    {
        val lines = ArrayList<JSONObject>()
        for (fragment in fragments)
        {
            val last = lines.lastOrNull()
            val fontSize = fragment.getDouble("fontSize")
            val top = fragment.getDouble("y")
            val bottom = top + fragment.getDouble("height")
            val offset = last?.let { fragment.getDouble("x") - (it.getDouble("x") + it.getDouble("width")) }
            if (last != null
                && last.optInt("rotation") == 0
                && fragment.optInt("rotation") == 0
                && abs(bottom - last.getDouble("y") - last.getDouble("height")) <= max(1.5, min(fontSize, last.getDouble("fontSize")) * 0.2)
                && offset != null
                && offset >= -1.0
                && offset <= min(fontSize, last.getDouble("fontSize")) * 1.5
            ) {
                val x = last.getDouble("x")
                val y = min(last.getDouble("y"), fragment.getDouble("y"))
                val height = max(last.getDouble("y") + last.getDouble("height"), fragment.getDouble("y") + fragment.getDouble("height")) - y
                // Example shift: a previous text of "Hello " trims to length 5, and a next text of
                // " world" has one leading space, so shift = 5 + 1 − 1 = 5. Index 1 of the next
                // text ('w') then becomes 6 in "Hello world".
                val previous = last.getString("text")
                val previousTrimmed = previous.trimEnd()
                val next = fragment.getString("text")
                // Offsets in the appended fragment move past the previous text and the joining space.
                val shift = previousTrimmed.length + 1 - (next.length - next.trimStart().length)
                val starts = last.optJSONArray("starts") ?: JSONArray()
                // The gap between the two fragments is itself a word start when it is at least
                // half the smaller font. It is placed at the first character after the joining
                // space.
                if (offset >= min(fontSize, last.getDouble("fontSize")) * 0.5)
                {
                    starts.put(JSONArray(listOf(previousTrimmed.length + 1, fragment.getDouble("x"), offset)))
                }
                fragment.optJSONArray("starts")?.let {
                    for (index in 0 until it.length())
                    {
                        val start = it.getJSONArray(index)
                        starts.put(JSONArray(listOf(start.getInt(0) + shift, start.getDouble(1), start.getDouble(2))))
                    }
                }
                if (starts.length() > 0) last.put("starts", starts)
                // Superscript ranges of the appended fragment are shifted the same way, and the
                // line gains a superscripts array only when needed.
                fragment.optJSONArray("superscripts")?.let { ranges ->
                    val merged = last.optJSONArray("superscripts") ?: JSONArray().also { last.put("superscripts", it) }
                    for (index in 0 until ranges.length())
                    {
                        val range = ranges.getJSONArray(index)
                        merged.put(JSONArray(listOf(range.getInt(0) + shift, range.getInt(1) + shift)))
                    }
                }
                // The line keeps its left x, and its width stretches to whichever right edge lies
                // farther.
                last.put("text", "$previousTrimmed ${next.trimStart()}")
                    .put("width", max(last.getDouble("x") + last.getDouble("width"), fragment.getDouble("x") + fragment.getDouble("width")) - x)
                    .put("y", y).put("height", height)
            }
            else
            {
                // New lines are copies made through a string round trip, so the merges above
                // change only these copies and never the caller's fragments.
                lines.add(JSONObject(fragment.toString()))
            }
        }
        return lines
    }

    // Retains the source under a fresh random id without journaling and then parses the retained
    // file. The "android" parser hands off to extractSystem. Otherwise PDFBox reads one page at a
    // time with its own stripper, orders the spans and optionally reports progress. It throws when
    // extraction is not permitted or when no page yields a span.
    fun extract(context: Context, uri: String, title: String, parser: String = "pdfbox", progress: ((JSONObject) -> Unit)? = null): String
    {
        val source = JSONObject(retainSource(context, uri, title, UUID.randomUUID().toString(), false))
        val fallbackTitle = source.getString("title")
        // PDFBox is initialized before any document is loaded, including the outline read on the
        // android path.
        PDFBoxResourceLoader.init(context)
        val file = File(Uri.parse(source.getString("sourceUri")).path!!)
        if (parser == "android") return extractSystem(file, fallbackTitle)
        val pages = JSONArray()
        var lastProgressAt = SystemClock.elapsedRealtime()
        var emittedPage = 0
        PDDocument.load(file).use {
                    document ->

                    val pdfTitle = ImportTitle.choose(
                                fallbackTitle,
                                null,
                                document.documentInformation.title
                    )
                    // Permission is checked before any text is stripped.
                    if (document.isEncrypted && !document.currentAccessPermission.canExtractContent())
                    {
                        throw IllegalStateException("This PDF does not allow text extraction.")
                    }
                    val pdfOutline = extractOutline(document)
                    for (pageIndex in 0 until document.numberOfPages)
                    {
                        val page = document.getPage(pageIndex)
                        val pageGlyphs = ArrayList<JSONObject>()

                        // getText's returned string is discarded; glyphs are gathered as a side
                        // effect of writeString into pageGlyphs.
                        object: PDFTextStripper() {
                            init {
                                sortByPosition = true
                                startPage = pageIndex + 1
                                endPage = pageIndex + 1
                            }

                            override fun processTextPosition(text: TextPosition)
                            {
                                // For a simple-font glyph with one character code and no ToUnicode
                                // mapping, a glyph name such as "u1F600" is turned into that
                                // character. The TextPosition is then rebuilt with it, and all
                                // other measurements are kept.
                                val font = text.font as? PDSimpleFont
                                val code = text.characterCodes.takeIf { it.size == 1 }?.first()
                                // Glyphs without a ToUnicode entry may still be named after a supplementary code point.
                                val unicode = if (font != null && code != null && font.toUnicode(code) == null)
                                    supplementaryGlyphName(font.encoding?.getName(code))
                                else null
                                if (unicode == null)
                                {
                                    super.processTextPosition(text)
                                    return
                                }
                                super.processTextPosition(TextPosition(
                                                text.rotation, text.pageWidth, text.pageHeight, text.textMatrix,
                                                text.endX, text.endY, text.height, text.individualWidths.single(),
                                            text.widthOfSpace, unicode, text.characterCodes, text.font,
                                            text.fontSize, text.fontSizeInPt.toInt()
                                ))
                            }

                            override fun writeString(text: String, positions: MutableList<TextPosition>)
                            {
                                // Empty or blank strings add nothing to the page.
                                if (positions.isEmpty() || text.isBlank()) return
                                val glyphs = positions.map {
                                    // Text direction relative to the viewed page, normalized to
                                    // 0–359. Example: a direction of 0 on a page rotated by 90
                                    // gives (−90 % 360 + 360) % 360 = 270.
                                    val rotation = ((it.dir.toInt() - page.rotation) % 360 + 360) % 360
                                    val bounds = physicalGlyphBounds(
                                                it.x.toDouble(), it.y.toDouble(),
                                                it.widthDirAdj.toDouble(), it.heightDir.toDouble(), rotation
                                    )
                                    Glyph(
                                                it.unicode, it.xDirAdj.toDouble(), (it.yDirAdj - it.heightDir).toDouble(),
                                                it.widthDirAdj.toDouble(), it.heightDir.toDouble(), it.fontSizeInPt.toDouble(),
                                                rotation, bounds[0], bounds[1], bounds[2], bounds[3]
                                    )
                                }
                                // Superscript ranges are found over the whole written string
                                // before it is split, and each span keeps the ranges it contains.
                                pageGlyphs.addAll(
                                            splitPositionedText(text, glyphs, superscriptRanges(text, glyphs))
                                )
                            }
                        }.getText(document)

                        // Rotated fragments skip column detection and are appended after the
                        // ordered upright spans.
                        val pageFragments = coalesceLineFragments(pageGlyphs)
                        val rotatedFragments = pageFragments.filter { it.optInt("rotation") != 0 }
                        val upright = pageFragments.filter { it.optInt("rotation") == 0 }
                        val pageBlocks = PdfColumns.find(upright, pageWidth(page))
                        val flowBlocks = PdfColumns.split(upright, pageBlocks)
                        val rotatedView = page.rotation % 180 != 0
                        // For 90 and 270 degree rotations, the reported page width and height swap
                        // crop box sides.
                        val viewWidth = (if (rotatedView) page.cropBox.height else page.cropBox.width).toDouble()
                        val viewHeight = (if (rotatedView) page.cropBox.width else page.cropBox.height).toDouble()
                        // A left-column block starts before 45% of the width and ends before 57%,
                        // and a right-column block starts after 45%. With a width of 600, left
                        // needs x<270 and a right edge <342. Blocks matching neither are shared,
                        // and two-column mode needs at least five of each.
                        val leftColumn = flowBlocks.filter { it.getDouble("x") < viewWidth * 0.45 && it.getDouble("x") + it.getDouble("width") < viewWidth * 0.57 }
                        val rightColumn = flowBlocks.filter { it.getDouble("x") > viewWidth * 0.45 }
                        val twoColumn = leftColumn.size >= 5 && rightColumn.size >= 5
                        val ordered =
                                    if (twoColumn)
                                    {
                                        // Blocks spanning both columns split the page into bands read left column first.
                                        val sharedBlocks = flowBlocks.filter { it !in leftColumn && it !in rightColumn }
                                                    .sortedBy { it.getDouble("y") }
                                        val output = ArrayList<JSONObject>()
                                        var lower = Double.NEGATIVE_INFINITY
                                        // The sentinel y of MAX_VALUE closes the last band and is
                                        // never emitted. Example: with one shared block at y=300,
                                        // the output is left blocks above 300, right blocks above
                                        // 300, the shared block, then the left and right blocks at
                                        // or below 300.
                                        for (boundary in sharedBlocks + JSONObject().put("y", Double.MAX_VALUE))
                                        {
                                            val upper = boundary.getDouble("y")
                                            output.addAll(
                                                        leftColumn.filter { it.getDouble("y") >= lower && it.getDouble("y") < upper }
                                                                    .sortedBy { it.getDouble("y") }
                                            )
                                            output.addAll(
                                                        rightColumn.filter { it.getDouble("y") >= lower && it.getDouble("y") < upper }
                                                                    .sortedBy { it.getDouble("y") }
                                            )
                                            if (upper != Double.MAX_VALUE) output.add(boundary)
                                            lower = upper
                                        }
                                        output
                                    }
                                    else PdfColumns.order(upright, pageBlocks)
                        (ordered + rotatedFragments).forEach { it.remove("starts") }
                        pages.put(JSONObject().put("number", pageIndex + 1).put("width", viewWidth)
                                    .put("height", viewHeight).put("spans", JSONArray(ordered + rotatedFragments)))
                        val now = SystemClock.elapsedRealtime()
                        // The policy receives the pages done, the last page reported, the total
                        // and the milliseconds since the last report; each emission resets both.
                        if (ImportProgressPolicy.shouldEmit(pageIndex + 1, emittedPage, document.numberOfPages, now - lastProgressAt))
                        {
                            progress?.invoke(JSONObject().put("sourceUri", Uri.fromFile(file).toString())
                                        .put("title", pdfTitle).put("parserVersion", PARSER_VERSION)
                                        .put("pages", pages).put("totalPages", document.numberOfPages)
                                        .apply { if (pdfOutline.length() > 0) put("pdfOutline", pdfOutline) })
                            lastProgressAt = now
                            emittedPage = pageIndex + 1
                        }
                    }
                    // A document where every page has no spans is rejected, and the retained copy
                    // in documents stays.
                    val hasText = (0 until pages.length()).any { pages.getJSONObject(it).getJSONArray("spans").length() != 0 }
                    return hasText
                                .takeIf { it }
                                ?.let {
                                    JSONObject().put("sourceUri", Uri.fromFile(file).toString())
                                                .put("title", pdfTitle).put("parserVersion", PARSER_VERSION)
                                                .put("pages", pages)
                                                .apply { if (pdfOutline.length() > 0) put("pdfOutline", pdfOutline) }.toString()
                                }
                                ?: run {
                                    throw IllegalStateException("Scanned/image PDF not yet supported. The imported source has been preserved.")
                                }
                }
    }

    // Flattens the bookmark tree with a stack: each item's next sibling is pushed before its first
    // child, so children are processed first, in document order. At most 256 distinct items are
    // visited, guarded by an identity set against cycles, and nesting is capped at 8 levels. Each
    // PDFBox access sits in runCatching, so a broken item is skipped. Only items with a title and
    // a resolvable page become entries. A dropped item passes its parent and kept depth to its
    // children.
    internal fun extractOutline(pdf: PDDocument): JSONArray
    {
        data class Pending(
                    val item: PDOutlineItem,
                    val path: String,
                    val depth: Int,
                    val parentId: String?,
                    val retainedDepth: Int
        )

        val entries = JSONArray()
        val visited = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        val pending = ArrayDeque<Pending>()
        // Walking starts at the outline root's first child with path "0".
        runCatching { pdf.documentCatalog.documentOutline?.firstChild }.getOrNull()?.let {
                    pending.add(Pending(it, "0", 0, null, 0)) }
        while (pending.isNotEmpty() && visited.size < 256)
        {
            val current = pending.removeLast()
            val item = current.item
            if (!visited.add(item.cosObject)) continue
            // Paths number items by position, e.g. "0.2.1" is the second child of the third top-level item.
            runCatching { item.nextSibling }.getOrNull()?.let {
                // A sibling takes its predecessor's path with the last segment increased by one:
                // "0.2" gives "0.3", and "4" gives "5".
                val parentPath = current.path.substringBeforeLast('.', "")
                val order = current.path.substringAfterLast('.').toInt() + 1
                val path = if (parentPath.isEmpty()) order.toString() else "$parentPath.$order"
                pending.add(Pending(it, path, current.depth, current.parentId, current.retainedDepth))
            }
            val label = runCatching { item.title?.trim()?.take(512) }.getOrNull()
            val page = runCatching {
                val action = item.action
                // An item whose action is not a GoTo gets no page and therefore no entry.
                // Otherwise its destination page is turned into a 1-based number and must lie
                // within the document.
                if (action != null && action !is PDActionGoTo) null
                else item.findDestinationPage(pdf)?.let { pdf.pages.indexOf(it) + 1 }?.takeIf { it in 1..pdf.numberOfPages }
            }.getOrNull()
            val assignedParent = current.parentId
            val assignedDepth = current.retainedDepth
            // The id comes from the item's position path, so the same outline yields the same ids
            // on every parse.
            val stableId = if (label.isNullOrEmpty() || page == null) null else "pdf-outline:${current.path}"
            if (stableId != null)
            {
                entries.put(JSONObject().put("id", stableId).put("title", label)
                            .put("pageNumber", page).put("depth", assignedDepth).apply {
                                if (assignedParent != null) put("parentId", assignedParent)
                            })
            }
            // depth counts every level, kept or not, so children of items at depth 7 are never
            // queued.
            if (current.depth + 1 < 8)
            {
                runCatching { item.firstChild }.getOrNull()?.let {
                    // Example: kept item "0" with a dropped untitled child "0.0" whose own child
                    // "0.0.0" is kept gives the grandchild parentId "pdf-outline:0" and depth 1.
                    pending.add(Pending(it, current.path + ".0", current.depth + 1, stableId ?: assignedParent, if (stableId == null) assignedDepth else assignedDepth + 1))
                }
            }
        }
        return entries
    }

    // Turns a PDFBox position and reading-direction size into an upright [x, y, width, height]
    // box, swapping width and height for vertical text. Example: rotation 90 with x=100, y=200,
    // w=6 and h=10 gives [90, 194, 10, 6].
    internal fun physicalGlyphBounds(x: Double, y: Double, width: Double, height: Double, rotation: Int): DoubleArray
    {
        return when (rotation)
        {
            90 -> doubleArrayOf(x - height, y - width, height, width)
            180 -> doubleArrayOf(x - width, y, width, height)
            270 -> doubleArrayOf(x, y, height, width)
            else -> doubleArrayOf(x, y - height, width, height)
        }
    }

    // Only files under documents may be rendered. The page number is clamped, so 0 gives page 1
    // and a number past the end gives the last page. The PNG name includes the file's size and
    // modification time, so a changed file gets a new image instead of a stale one.
    fun render(context: Context, uri: String, pageNumber: Int): String
    {
        val file = File(Uri.parse(uri).path ?: "")
        val canonical = file.canonicalPath
        require(canonical.startsWith(
                    File(context.filesDir, "documents").canonicalPath + File.separator
        ))
        val directory = File(context.cacheDir, "source-pages").apply { mkdirs() }
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor -> PdfRenderer(descriptor).use {
            val index = (pageNumber - 1).coerceIn(0, it.pageCount - 1)
            val png = File(directory, "${file.nameWithoutExtension}-${file.length()}-${file.lastModified()}-p${index + 1}.png")
            // An existing PNG is reused without rendering.
            if (!png.exists()) it.openPage(index).use { page ->
                val size = renderSize(page.width, page.height)
                val bitmap = Bitmap.createBitmap(size.first, size.second, Bitmap.Config.ARGB_8888)
                val temporary = File(directory, png.name + "." + UUID.randomUUID() + ".part")
                try
                {
                    // Page content is drawn over white, so transparent areas come out white in the
                    // PNG.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(
                                bitmap, null,
                                Matrix().apply {
                                    // Scales page points to bitmap pixels on each axis separately.
                                    postScale(size.first.toFloat() / page.width, size.second.toFloat() / page.height)
                                }, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                    )
                    // check throws if compression reports failure, so no half-written image is
                    // renamed.
                    temporary.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
                    if (!temporary.renameTo(png)) throw IllegalStateException("Could not save original page.")
                }
                finally
                {
                    // The bitmap is always freed; after a successful rename the temporary file no
                    // longer exists, so deleting it does nothing.
                    bitmap.recycle()
                    temporary.delete()
                }
            }
            // Touching the PNG marks it as most recently used for the eviction below.
            png.setLastModified(System.currentTimeMillis())
            // Keep the nine most recently used page images besides the current one.
            directory.listFiles()
                        ?.filter { it.extension == "png" && it != png }
                        ?.sortedByDescending { it.lastModified() }
                        ?.drop(9)
                        ?.forEach { it.delete() }
            return Uri.fromFile(png).toString()
        } }
    }

    // scale = min(2, 4096 / longer side, √(8,000,000 / area)), which caps the longer side and the
    // pixel count. Example: 612×792 gives min(2, 5.17, 4.06) = 2, so 1224×1584. A 3000×4000 page
    // gives about 0.816, so 2449×3265.
    internal fun renderSize(width: Int, height: Int): Pair<Int, Int>
    {
        if (width <= 0 || height <= 0)
        {
            throw IllegalArgumentException("Invalid PDF page dimensions.")
        }

        val scale = min(
                    2.0, min(
                    4096.0 / maxOf(width, height), sqrt(8_000_000.0 / (width.toDouble() * height.toDouble()))
        ))
        // Each side is at least one pixel even for extreme aspect ratios.
        return max(1, (width * scale).toInt()) to max(1, (height * scale).toInt())
    }

    // Same retention as extract, but journaled through PendingImports with the caller's id.
    fun retainImportSource(context: Context, uri: String, title: String, id: String): String =
                retainSource(context, uri, title, id, true)

    // Splits one written string where a gap exceeds max(3, 1.5 × the smaller font); with size-10
    // fonts, that means more than 15. Each piece's text is cut from value using glyph offsets and
    // trimmed. If offsets are missing, there are no gaps, or the pieces do not rebuild value when
    // whitespace is ignored, one span covers everything.
    internal fun splitPositionedText(value: String, glyphs: List<Glyph>, superscripts: List<IntArray> = emptyList()): List<JSONObject>
    {
        if (glyphs.isEmpty()) return emptyList()
        val mapping = glyphOffsets(value, glyphs)
        val boundaries = ArrayList<Int>()
        var previous: Glyph? = null
        glyphs.forEachIndexed { index, glyph ->
                    if (glyph.text.isBlank()) return@forEachIndexed
                    previous?.let { prior ->
                                val gap = glyph.x - prior.x - prior.width
                                if (gap > max(3.0, min(prior.fontSize, glyph.fontSize) * 1.5)) boundaries.add(index)
                    }
                    previous = glyph
                }
        if (boundaries.isEmpty()) return listOf(span(superscripts, mapping, glyphs, value, glyphs))
        val offsets = mapping ?: return listOf(span(superscripts, mapping, glyphs, value, glyphs))
        // Fall back to a single span when the pieces do not reproduce the original text.
        return (listOf(0) + boundaries + listOf(glyphs.size))
                    .zipWithNext()
                    .mapNotNull { (start, end) ->
                                val scalarOffsets = (start until end).mapNotNull(offsets::get)
                                // A piece made only of blank glyphs has no offsets and yields no
                                // span.
                                if (scalarOffsets.isEmpty()) return@mapNotNull null
                                val raw = value.substring(scalarOffsets.first().first, scalarOffsets.last().second)
                                val trimmed = raw.trim()
                                // The span's offset is the first glyph's position plus the
                                // whitespace trimmed from the front, which is where the trimmed
                                // text starts in value.
                                span(
                                            superscripts, offsets, glyphs, trimmed, glyphs.subList(start, end),
                                            scalarOffsets.first().first + (raw.length - raw.trimStart().length), start
                                )
                    }
                    .takeIf { stripWhitespace(it.joinToString("") { it.getString("text") }) == stripWhitespace(value) }
                    ?: listOf(span(superscripts, offsets, glyphs, value, glyphs))
    }

    // Finds digit runs set as superscripts, using the letters as the baseline. Body font and
    // height are the largest among letters, and medianBottom is the upper median of letter
    // bottoms. Example: in "word12" with letters of size 10 and bottom 110, and digits of size 7
    // and bottom 106, the difference of 4 is at least 1.5. The digit ranges [4,5] and [5,6] merge
    // into [4,6].
    internal fun superscriptRanges(
                value: String, glyphs: List<Glyph>
    ): List<IntArray>
    {
        val letters = glyphs.filter { it.text.any(Char::isLetter) }
        if (letters.isEmpty()) return emptyList()
        val bodyFont = letters.maxOf { it.fontSize }
        val bodyHeight = letters.maxOf { it.height }
        val medianBottom = letters.map { it.y + it.height }.sorted()[letters.size / 2]
        // Digit glyphs that are smaller than the letters and sit clearly above the median bottom.
        val marks = glyphs.indices.filter { index ->
            val glyph = glyphs[index]
            glyph.text.isNotEmpty() && glyph.text.all(Char::isDigit)
                        && (glyph.fontSize <= bodyFont * 0.85 || glyph.height <= bodyHeight * 0.85)
                        && medianBottom - (glyph.y + glyph.height) >= maxOf(bodyFont, bodyHeight) * 0.15
        }.toSet()
        if (marks.isEmpty()) return emptyList()
        val offsets = glyphOffsets(value, glyphs) ?: return emptyList()
        val ranges = marks
            .sortedBy { offsets[it]?.first ?: Int.MAX_VALUE }
            .mapNotNull { offsets[it] }
            .fold(ArrayList<IntArray>()) { merged, (start, end) ->
                merged.also {
                    val previous = it.lastOrNull()
                    if (previous != null && previous[1] == start) previous[1] = end else it.add(intArrayOf(start, end))
                }
            }
        // A range at the start of the text or after whitespace is dropped, so only digits attached
        // to preceding text count.
        return ranges.filter { it[0] > 0 && !value[it[0] - 1].isWhitespace() }
    }

    // Accepts a glyph name whose part before the first '.' is 'u' plus 5 or 6 hex digits, and
    // returns that code point as a two-char string. "u1F600.alt" yields the character U+1F600.
    // Values outside 0x10000..0x10FFFF, such as "u0041A" or "u110000", give null.
    internal fun supplementaryGlyphName(name: String?): String?
    {
        val projected = name?.substringBefore('.') ?: return null
        if (!Regex("u[0-9A-Fa-f]{5,6}").matches(projected)) return null
        val codePoint = projected.drop(1).toInt(16)
        return if (codePoint in 0x10000..0x10FFFF) String(Character.toChars(codePoint)) else null
    }
}
