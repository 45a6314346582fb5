// Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer), which runs on the
// platform's native PDF library and does not load under Robolectric. Registered for every run and
// test in src/test/resources/robolectric.properties. It opens the file with pdfbox-android for the
// page count, page sizes and the text layer; it rasterises nothing, so a rendered page keeps what
// the caller painted (the code fills it white).
package examples

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.graphics.pdf.content.PdfPageTextContent
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
  @RealObject lateinit var renderer: PdfRenderer
  private lateinit var input: ParcelFileDescriptor
  lateinit var document: PDDocument

  @Implementation
  fun __constructor__(input: ParcelFileDescriptor) {
    this.input = input
    document = PDDocument.load(FileInputStream(input.fileDescriptor))
  }

  @Implementation
  fun getPageCount(): Int = document.numberOfPages

  @Implementation
  fun openPage(index: Int): PdfRenderer.Page {
    require(index in 0 until document.numberOfPages) { "Invalid page index" }
    return ReflectionHelpers.callConstructor(
      PdfRenderer.Page::class.java,
      ClassParameter.from(PdfRenderer::class.java, renderer),
      ClassParameter.from(Int::class.javaPrimitiveType, index),
    )
  }

  @Implementation
  fun close() {
    document.close()
    input.close()
  }

  @Implementation
  protected fun finalize() = Unit
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
  private lateinit var document: PDDocument
  private var index = 0

  @Implementation
  fun __constructor__(renderer: PdfRenderer, index: Int) {
    document = Shadow.extract<ShadowPdfRenderer>(renderer).document
    this.index = index
  }

  @Implementation
  fun getWidth(): Int = document.getPage(index).cropBox.width.toInt()

  @Implementation
  fun getHeight(): Int = document.getPage(index).cropBox.height.toInt()

  @Implementation
  fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, renderMode: Int) = Unit

  /** One text item per run of text, with its box in page points, as the platform reports them. */
  @Implementation(minSdk = 35)
  fun getTextContents(): List<PdfPageTextContent> {
    val contents = mutableListOf<PdfPageTextContent>()
    object : PDFTextStripper() {
      init {
        startPage = index + 1
        endPage = index + 1
      }

      override fun writeString(text: String, positions: MutableList<TextPosition>) {
        if (positions.isEmpty()) return
        val bounds = RectF(
          positions.minOf { it.xDirAdj }, positions.minOf { it.yDirAdj - it.heightDir },
          positions.maxOf { it.xDirAdj + it.widthDirAdj }, positions.maxOf { it.yDirAdj },
        )
        contents += PdfPageTextContent(text, listOf(bounds))
      }
    }.getText(document)
    return contents
  }

  @Implementation
  fun close() = Unit

  @Implementation
  protected fun finalize() = Unit
}
