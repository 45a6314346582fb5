package expo.modules.readerengine

class UpdatePreparationProgress : Function1<Array<Any?>, Any?> {
  override fun invoke(array: Array<Any?>): Any? {
    // Any Number is accepted and truncated toward zero, so 2.9 becomes 2.
    val second = (array[4] as Number).toInt()
    val first = (array[3] as Number).toInt()
    val third = array[2] as String
    val secondKey = array[1] as String
    val firstKey = array[0] as String
    // With no active service nothing happens, and Unit is still returned.
    PaperPreparationService.active?.progress(firstKey, secondKey, third, first, second)
    return Unit
  }
}
