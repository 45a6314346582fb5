package expo.modules.readerengine

/** Reports the native PDF engine and layout version tag. */
class PdfParserVersion : Function1<Array<Any?>, String?> {
  /**
   * The arguments are ignored; every call returns the same constant tag.
   */
  override fun invoke(args: Array<Any?>) = "pdfbox-android-2.0.27.0-layout-7"
}
