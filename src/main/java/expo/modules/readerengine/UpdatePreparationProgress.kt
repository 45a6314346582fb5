/*
 * Forwards positional document id, preparation id, phase, completed and total counts to the active
 * PaperPreparationService; with none active, the update is dropped.
 */
package expo.modules.readerengine

class UpdatePreparationProgress : Function1<Array<Any?>, Any?> {
  override fun invoke(array: Array<Any?>): Any? {
    val total = (array[4] as Number).toInt()
    val completed = (array[3] as Number).toInt()
    val phase = array[2] as String
    val preparationId = array[1] as String
    val documentId = array[0] as String
    PaperPreparationService.active?.progress(documentId, preparationId, phase, completed, total)
    return Unit
  }
}
